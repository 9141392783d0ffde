/*
 * Lists language codes as checkable rows. A tap goes through the companion's setSelectedLanguage,
 * which stores the code, notifies the listener and redraws all rows so only the matching row stays
 * checked. Until a row is tapped or selectedLanguage is set, LanguageManager's saved language
 * decides the check mark.
 */
package video.downloaderbrowser.app.language

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import video.downloaderbrowser.app.R

class LanguageAdapter(private val context: Context) : BaseItemAdapter<String>(null) {
    var selectedLanguage: String? = null
    var listener: SelectionListener? = null

    override fun onBindData(holder: ItemViewHolder, item: Any, position: Int) {
        val languageCode = item as String
        // A null selectedLanguage falls back to the stored code, which is "en" when nothing was
        // saved.
        var selected = selectedLanguage
        if (selected == null) {
            selected = LanguageManager.instance.getSelectedLanguage()
        }
        holder.itemView.findViewById<CheckBox>(R.id.cb).setChecked(selected == languageCode)
        val nameResId = LanguageManager.getLanguageResId(languageCode)
        // A code with no entry in LanguageManager's resource map keeps the label text already in
        // the view.
        if (nameResId != null) {
            holder.itemView.findViewById<TextView>(R.id.tv_language).setText(nameResId)
        }

        holder.itemView.findViewById<TextView>(R.id.tv_language_native).setText(LanguageManager.getLanguageName(languageCode))
        holder.itemView.setOnClickListener { setSelectedLanguage(this, languageCode) }
    }

    override fun createItemView(parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_language, parent, false)
    }

    interface SelectionListener {
        fun onSelectionChanged()
    }

    companion object {
        fun setSelectedLanguage(adapter: LanguageAdapter, language: String?) {
            // Tapping the row that is already selected does nothing: there is no listener call and
            // no redraw.
            if (adapter.selectedLanguage != language) {
                adapter.selectedLanguage = language
                if (adapter.listener != null) {
                    adapter.listener!!.onSelectionChanged()
                }
                adapter.notifyDataSetChanged()
            }
        }
    }
}
