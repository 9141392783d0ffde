package me.vd.lib.browser.base

import androidx.fragment.app.Fragment

/**
 * Shared fragment base; onDestroyView only calls through to Fragment.
 */
open abstract class BaseFragment : Fragment() {
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
