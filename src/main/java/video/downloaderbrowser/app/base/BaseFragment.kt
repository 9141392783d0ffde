/*
 * Empty abstract Fragment subclass that adds no members of its own.
 */
package video.downloaderbrowser.app.base

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment()
