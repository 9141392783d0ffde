/*
 * Activities get a main-thread coroutine scope that onDestroy cancels, result forwarding to their
 * fragments, and a delete confirmation shared with BaseFragment through the top-level
 * showDeleteConfirm.
 */
package me.vd.lib.file.manager.ui

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import me.vd.lib.file.manager.R
import kotlin.coroutines.CoroutineContext

/**
 * Base of the file manager's screens: each is a coroutine scope on the main thread, cancelled in
 * onDestroy, and successful activity results are handed on to the attached fragments.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope {

    /**
     * CoroutineScope() adds a Job when the context has none; that Job is what cancel() stops,
     * ending every coroutine launched from this activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        // Only RESULT_OK is forwarded, to every top-level fragment whatever the requestCode, so
        // each fragment must check requestCode itself; child fragments get nothing from here.
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    fun showDeleteDialog(onDelete: Runnable, message: String) {
        showDeleteConfirm(this, onDelete, message)
    }
}

/** Confirm dialog shared by the activities and fragments: "Delete" runs [onDelete]. */
internal fun showDeleteConfirm(activity: android.content.Context, onDelete: Runnable, message: String) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.title_dialog_warning)
        .setMessage(message)
        .setPositiveButton(R.string.delete) { dialog, _ ->
            onDelete.run()
            dialog.dismiss()
        }
        .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        .show()
}
