/*
 * A modal dialog that shows the dialog_analyze layout while an analysis runs and stays open when
 * the user taps outside it.
 */
package me.vd.lib.browser.widget.dialog

import android.view.LayoutInflater
import android.view.View
import me.vd.lib.browser.R
import me.vd.lib.ui.widget.dialog.BaseFragmentDialog

/**
 * 解析中弹窗
 */
class AnalyzeDialog : BaseFragmentDialog() {



    override fun createContentView(): View {
        return LayoutInflater.from(context).inflate(R.layout.dialog_analyze, null)
    }


    /**
     * Returning false means a tap outside the dialog does not close it.
     */
    override fun getCanceledOnTouchOutside(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
