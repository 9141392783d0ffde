/*
 * Shows a two-item menu anchored to a view for the private folder: one item opens the password
 * change screen, the other switches to edit mode. Any tap runs the matching action and then
 * dismisses the popup. show() places it with the same rule as the private file menu, based on the
 * measured content height.
 */
package me.vd.lib.file.manager.widget.popupWindow

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.eventbus.event.PrivateFolderEditState
import me.vd.lib.file.manager.ui.activity.ModifyPrivateFolderActivity
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.DensityUtils
import me.dt.util.screen.ScreenUtils

class PrivateFolderMenuPopup(context: Context) : PopupWindow(context) {


    private val hostContext: Context = context

    /**
     * Measured wrap height of the content, used only by show(); the window itself is fixed at
     * 120dp tall.
     */
    private var contentHeight: Int = 0

    private val clickListener = View.OnClickListener { view ->

        when(view.id) {
            R.id.fl_change_password -> {
                gotoChangePrivateFolderPassword()
            }
            R.id.fl_edit -> {
                changeEditState()
            }
        }
        dismiss()
    }

    init {
        contentView = LayoutInflater.from(hostContext).inflate(R.layout.lib_file_manager_popup_window_private_folder_menu,null)
        contentView.measure(0,0)
        contentHeight = contentView.measuredHeight
        contentView.findViewById<View>(R.id.fl_change_password).setOnClickListener(clickListener)
        contentView.findViewById<View>(R.id.fl_edit).setOnClickListener(clickListener)
        width = WindowManager.LayoutParams.WRAP_CONTENT
        // Fixed height regardless of content; show() still positions by contentHeight, so the two
        // can differ.
        height = DensityUtils.dip2px(hostContext,120F)
        setOutsideTouchable(true)
        isFocusable = true
        setBackgroundDrawable(null)
    }

    fun getContext(): Context {
        return this.hostContext
    }

    fun show(view: View) {
        //获取需要在其上方显示的控件的位置信息 (左上角坐标)
        val locations = intArrayOf(0,0)
        //获取在整个屏幕内的绝对坐标
        view.getLocationOnScreen(locations)
        val screenHeight = ScreenUtils.getScreenHeight(hostContext)
        GLog.d("location[0] = ${locations[0]}  location[1] =${ locations[1]}")
        // With too little room below the anchor's top, the menu is shifted up so y is two anchor
        // heights below that top minus the menu height; otherwise it sits one anchor height above
        // it.
        if(screenHeight - locations[1] < contentHeight) {
            showAtLocation(view,Gravity.NO_GRAVITY,locations[0],locations[1] + 2*view.height - contentHeight)
        } else {
            showAtLocation(view,Gravity.NO_GRAVITY,locations[0],locations[1] - view.height)
        }
    }

    private fun gotoChangePrivateFolderPassword() {
        ModifyPrivateFolderActivity.start(hostContext)
    }

    private fun changeEditState() {
        // The tracker is optional; if ServiceLoader returns no implementation, logging is skipped
        // and the event is still posted.
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("privatefile_edit",null)
        // Posted on the default EventBus; subscribers to PrivateFolderEditState do the switch, and
        // this popup keeps no edit state.
        org.greenrobot.eventbus.EventBus.getDefault().post(PrivateFolderEditState())
    }
}
