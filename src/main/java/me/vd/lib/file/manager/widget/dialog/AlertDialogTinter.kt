/*
 * Sets the text color of an AlertDialog's message view and its positive and negative buttons
 * through reflection. Each setter repeats the whole lookup, first the dialog's mAlert field and
 * then a field on that object's class, so any one can be called alone. setAlertDialogColor runs
 * all three in turn. A missing field or an access failure is caught inside each setter, so the
 * other setters still run.
 */
package me.vd.lib.file.manager.widget.dialog

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import me.vd.lib.log.glog.GLog

class AlertDialogTinter {
    // Recolors dialog views by reaching into AlertDialog's private AlertController fields.
    companion object {
        @JvmStatic
        fun setAlertDialogColor(alertDialog: AlertDialog, contentColor: Int, positiveButtonColor: Int, negativeButtonColor: Int) {
            setAlertDialogContentColor(alertDialog, contentColor)
            setAlertDialogPositiveColor(alertDialog, positiveButtonColor)
            setAlertDialogNegativeColor(alertDialog, negativeButtonColor)
        }

        @JvmStatic
        fun setAlertDialogContentColor(alertDialog: AlertDialog, color: Int) {
            try {
                // The field is looked up on AlertDialog itself, so this still works when
                // alertDialog is an instance of a subclass.
                val mAlert = AlertDialog::class.java.getDeclaredField("mAlert")
                mAlert.isAccessible = true
                val mAlertInstance = mAlert.get(alertDialog)
                // getDeclaredField does not search superclasses, so each view field must be
                // declared on the controller's exact runtime class.
                val mAlertClass: Class<*> = mAlertInstance.javaClass
                val mMessageView = mAlertClass.getDeclaredField("mMessageView")
                mMessageView.isAccessible = true
                // The field must already hold a TextView when this runs. A null or other value
                // makes the cast below throw, and that exception is not caught here.
                val mMessageViewInstance = mMessageView.get(mAlertInstance)
                (mMessageViewInstance as TextView).setTextColor(color)
            } catch (e: IllegalAccessException) {
                // The failure is only logged. The message color stays unchanged and the caller
                // gets no error.
                GLog.e(e.message)
            } catch (e: NoSuchFieldException) {
                GLog.e(e.message)
            }
        }

        @JvmStatic
        fun setAlertDialogPositiveColor(alertDialog: AlertDialog, color: Int) {
            try {
                val mAlert = AlertDialog::class.java.getDeclaredField("mAlert")
                mAlert.isAccessible = true
                val mAlertInstance = mAlert.get(alertDialog)
                val mAlertClass = mAlertInstance.javaClass
                // Same lookup as the message view, but for the positive button field.
                val mButtonPositive = mAlertClass.getDeclaredField("mButtonPositive")
                mButtonPositive.isAccessible = true
                val mButtonPositiveInstance = mButtonPositive.get(mAlertInstance)
                (mButtonPositiveInstance as TextView).setTextColor(color)
            } catch (e: IllegalAccessException) {
                GLog.e(e.message)
            } catch (e: NoSuchFieldException) {
                GLog.e(e.message)
            }
        }

        @JvmStatic
        fun setAlertDialogNegativeColor(alertDialog: AlertDialog, color: Int) {
            try {
                val mAlert = AlertDialog::class.java.getDeclaredField("mAlert")
                mAlert.isAccessible = true
                val mAlertInstance = mAlert.get(alertDialog)
                val mAlertClass = mAlertInstance.javaClass
                // Same lookup as the message view, but for the negative button field.
                val mButtonNegative = mAlertClass.getDeclaredField("mButtonNegative")
                mButtonNegative.isAccessible = true
                val mButtonNegativeInstance = mButtonNegative.get(mAlertInstance)
                (mButtonNegativeInstance as TextView).setTextColor(color)
            } catch (e: IllegalAccessException) {
                GLog.e(e.message)
            } catch (e: NoSuchFieldException) {
                GLog.e(e.message)
            }
        }
    }
}
