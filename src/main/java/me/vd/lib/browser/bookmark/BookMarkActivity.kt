/*
 * Screen that hosts a single BookMarkFragment in its container; other code opens it through the
 * static startActivity helper.
 */
package me.vd.lib.browser.bookmark

import android.content.Context
import android.content.Intent
import android.os.Bundle
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BaseActivity

class BookMarkActivity : BaseActivity() {

    companion object {

        fun startActivity(context: Context) {
            context.startActivity(Intent(context, BookMarkActivity::class.java))
        }
    }

    private var fragment: BookMarkFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark)
        // After the activity is recreated, the fragment manager has already restored the tagged
        // fragment, so it is reused instead of adding a second copy.
        fragment = supportFragmentManager.findFragmentByTag("TAG_BOOK_MARK") as? BookMarkFragment
        if (fragment != null) return
        fragment = BookMarkFragment()
        // Committing with state loss allowed keeps a late commit from throwing.
        supportFragmentManager.beginTransaction().apply {
            add(R.id.vgContainer, fragment!!, "TAG_BOOK_MARK")
        }.commitAllowingStateLoss()
    }
}
