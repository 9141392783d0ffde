/*
 * Binds SettingItem rows for the settings list and handles taps on them. Each row shows its title
 * resource and an optional content resource; the download-directory row instead shows the current
 * path from StorageManager. Tapping that row opens a dialog that repeats the path shown on the
 * row. Tapping the privacy row opens SimpleWebViewActivity with a fixed page and a localized
 * title.
 */
package video.downloaderbrowser.app.setting

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import me.vd.lib.vdutils.store.StorageManager

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.model.setting.SettingItem

class SettingAdapter(private val context: Context) : BaseItemAdapter<SettingItem>(null) {

    override fun onBindData(holder: ItemViewHolder, item: Any,
                            position: Int) {
        // The item arrives as Any; the cast throws ClassCastException if anything other than a
        // SettingItem is in the list.
        item as SettingItem
        holder.itemView.run {
            findViewById<TextView>(R.id.tv_title).setText(item.itemTitle)
            // An itemContent of 0 means the row has no content resource, so tv_content is not set
            // from a resource.
            if ( item.itemContent != 0 ) {
                findViewById<TextView>(R.id.tv_content).setText(item.itemContent)
            }
            // This runs after the resource text, so for this row the live path replaces any
            // content resource.
            if ( item.itemType == SettingItem.SETTING_ITEM_TYPE_DOWNLOAD_DIR ) {
                findViewById<TextView>(R.id.tv_content).text = StorageManager.getInstance().downloadDirPath
            }
        }
        // A new listener is attached on every bind and replaces the one left from the view's
        // previous item.
        holder.itemView.setOnClickListener(SettingItemClickListener(item, holder))
    }

    override fun createItemView(group: ViewGroup): View {
        return LayoutInflater.from(context).inflate(
                R.layout.holder_setting, group, false)
    }

    /**
     * Holds the holder so the dialog can read the path currently shown on the row instead of
     * asking StorageManager again.
     */
    inner class SettingItemClickListener(private val item: SettingItem, private val holder: ItemViewHolder): View.OnClickListener {
        override fun onClick(v: View) {
            // Item types not listed here do nothing when tapped.
            when ( item.itemType ) {
                SettingItem.SETTING_ITEM_TYPE_PRIVACY_POLICY -> {
                    SimpleWebViewActivity.WebLauncher.start(
                        context, "https://app-docs.example/guide/PrivacyPolicy",
                        context.getString(R.string.title_privacy_policy))
                }
                SettingItem.SETTING_ITEM_TYPE_DOWNLOAD_DIR -> {
                    showDownloadDirDialog(holder.itemView.
                        findViewById<TextView>(R.id.tv_content).text.toString())
                }
            }
        }

    }

    /**
     * Shows the path as read-only text with a single OK button.
     */
    private fun showDownloadDirDialog( path: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.setting_download_location))
        builder.setMessage(path)
        builder.setPositiveButton(context.getString(R.string.ok), DismissClickListener)
        builder.create().show()
    }

    /**
     * Has no state, so one instance serves every dialog; it dismisses whichever dialog calls it.
     */
    private object DismissClickListener: DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            di?.dismiss()
        }
    }

}
