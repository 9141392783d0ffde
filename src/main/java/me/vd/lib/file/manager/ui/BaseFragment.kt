/*
 * Gives fragments BaseActivity's delete confirmation; requireContext throws IllegalStateException
 * when the fragment is not attached.
 */
package me.vd.lib.file.manager.ui

import androidx.fragment.app.Fragment

/**
 * Base of the file manager's fragments.
 */
abstract class BaseFragment : Fragment() {

    fun showDeleteDialog(onDelete: Runnable, message: String) {
        showDeleteConfirm(requireContext(), onDelete, message)
    }
}
