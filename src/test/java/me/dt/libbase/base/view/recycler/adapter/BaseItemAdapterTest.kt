/*
 * Checks that a BaseItemAdapter subclass binds each row with its current adapter position after
 * items are added and one is removed. It lays out a RecyclerView large enough for every row and
 * reads the bound text back from each holder.
 */
package me.dt.libbase.base.view.recycler.adapter

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseItemAdapterTest {

    /** Like the history list: each row shows its item and position. */
    private class NamesAdapter : BaseItemAdapter<String>(null) {
        override fun createItemView(parent: ViewGroup): View = TextView(parent.context)

        /**
         * Writes position and item as "0:a", so the text shows whether binding used the shifted
         * position.
         */
        override fun onBindData(holder: ItemViewHolder, data: Any, position: Int) {
            (holder.convertView as TextView).text = "$position:$data"
        }
    }

    @Test
    fun bindsItemsWithTheirPositionsAndFollowsChanges() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = NamesAdapter()
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        adapter.addAll(listOf("a", "b", "c"))
        // Removing the middle item must shift c from position 2 to 1, which the expected "1:c"
        // checks.
        adapter.remove("b")
        // Measuring and laying out at a fixed 1080 x 1920 makes the RecyclerView create and bind
        // holders, since binding happens in the layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val texts = (0 until adapter.itemCount).map {
            (list.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString()
        }
        assertEquals(listOf("0:a", "1:c"), texts)
    }
}
