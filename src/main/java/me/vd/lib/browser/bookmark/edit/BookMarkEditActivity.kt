/*
 * Shows one bookmark passed in as a serialized extra, and on save rebuilds it from the trimmed
 * fields while keeping its uid, picture and time. The database work runs in a coroutine on the
 * activity's scope, and the screen closes only after that work finishes.
 */
package me.vd.lib.browser.bookmark.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.launch
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BaseActivity
import me.vd.lib.browser.bookmark.model.BookMark
import me.vd.lib.browser.model.repository.WebBrowserRepository

/**
 * Edits the name and url of one bookmark; a changed url replaces the old bookmark.
 */
class BookMarkEditActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark_edit)
        // Throws if started without the extra; startActivity below always supplies it.
        val bookMark = intent.getSerializableExtra(KEY_BOOK_MARK) as BookMark
        findViewById<TextView>(R.id.tv_title).setText(R.string.edit)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { finish() }
        val etName = findViewById<EditText>(R.id.etName)
        val etUrl = findViewById<EditText>(R.id.etUrl)
        etName.setText(bookMark.name)
        etUrl.setText(bookMark.url)
        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            val url = etUrl.text.toString().trim()
            // An empty url saves nothing and keeps the screen open.
            if (url.isEmpty()) return@setOnClickListener
            val edited = BookMark().apply {
                uid = bookMark.uid
                // A blank name falls back to the url: name "" with url "a.com" is saved as
                // "a.com".
                name = etName.text.toString().trim().ifEmpty { url }
                this.url = url
                picUrl = bookMark.picUrl
                time = bookMark.time
            }
            launch {
                // Rows are keyed by (uid, url), so a new url means a different row; the old one is
                // deleted first.
                if (url != bookMark.url) WebBrowserRepository.instance.deleteBookMark(bookMark)
                WebBrowserRepository.instance.updateBookMark(edited)
                finish()
            }
        }
    }

    companion object {
        private const val KEY_BOOK_MARK = "BookMarkEditActivity.extra_book_mark"

        fun startActivity(context: Context, bookMark: BookMark) {
            context.startActivity(Intent(context, BookMarkEditActivity::class.java).putExtra(KEY_BOOK_MARK, bookMark))
        }
    }
}
