/*
 * Base class for this module's fragments, adding no behaviour beyond Fragment.
 */
package me.vd.lib.site.center.view

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
