/*
 * Tests BaseMultiItemAdapter through DatedAdapter, a small subclass, and tests GroupDecoration on
 * a list built the same way. laidOut builds a RecyclerView with a LinearLayoutManager and an
 * optional decoration. relayout measures and lays the list out at 1080 by 1920 so that
 * findViewHolderForAdapterPosition finds holders. Each view's text records both its view type and
 * its item, so one string check covers both.
 */
package me.vd.lib.ui.widget.adapter

import android.app.Application
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.ui.widget.group.callback.GroupNameProvider
import me.vd.lib.ui.widget.recycler.decoration.group.GroupDecoration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseMultiItemAdapterTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Like the file lists: date headers (String) and file rows (Int here), each with its own view type. */
    private class DatedAdapter(items: List<Any>) : BaseMultiItemAdapter<Any>(items) {
        // Gives String items view type 0 and everything else type 1. createItemView tags each view
        // with the name of its type.
        override fun getMultiItemViewType(position: Int, item: Any?): Int = if (item is String) 0 else 1

        override fun createItemView(parent: ViewGroup, viewType: Int): View =
            TextView(parent.context).apply { tag = if (viewType == 0) "header" else "row" }

        // Writes tag:item, for example header:Today or row:1.
        override fun onBindData(holder: BaseViewHolder<*>?, item: Any?) {
            (holder!!.convertView as TextView).text = "${holder.convertView.tag}:$item"
        }
    }

    private fun laidOut(adapter: RecyclerView.Adapter<*>, decoration: RecyclerView.ItemDecoration? = null): RecyclerView {
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        decoration?.let { list.addItemDecoration(it) }
        list.adapter = adapter
        // Lays the list out at once so the holders exist before the test looks them up.
        return relayout(list)
    }

    /**
     * This has to be called again after the data changes, because the views show the new items
     * only after the next layout.
     */
    private fun relayout(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    private fun textAt(list: RecyclerView, position: Int) =
        (list.findViewHolderForAdapterPosition(position)!!.itemView as TextView).text.toString()

    @Test
    fun bindsEachItemToAHolderOfItsViewType() {
        val adapter = DatedAdapter(listOf("Today", 1, 2))
        val list = laidOut(adapter)
        assertEquals(listOf("header:Today", "row:1", "row:2"), (0..2).map { textAt(list, it) })

        // The new list has a different mix, so it is bound by the new types: position 0 is now a
        // row and position 1 a header.
        adapter.replaceAll(listOf(3, "Yesterday"))
        relayout(list)
        assertEquals(listOf("row:3", "header:Yesterday"), (0..1).map { textAt(list, it) })
    }

    @Test
    fun groupDecorationMakesRoomAboveTheFirstItemOfEachGroup() {
        val days = listOf("Mon", "Mon", "Tue")
        // Positions 0 and 1 share the group Mon, and position 2 starts the group Tue.
        val decoration = GroupDecoration.Builder.init(object : GroupNameProvider {
            override fun getGroupName(position: Int): String = days[position]
        }).setGroupHeight(31).build()
        val list = laidOut(DatedAdapter(listOf(1, 2, 3)), decoration)
        // For each item, the gap between its top and the top of its decorated bounds is the space
        // the decoration added above it.
        val tops = (0..2).map { position ->
            Rect().also { list.getDecoratedBoundsWithMargins(list.findViewHolderForAdapterPosition(position)!!.itemView, it) }
                .let { list.findViewHolderForAdapterPosition(position)!!.itemView.top - it.top }
        }
        // Position 0 (the first Mon) and position 2 (the first Tue) each get 31 above them.
        // Position 1 gets nothing, because its group matches the one before it.
        assertEquals(listOf(31, 0, 31), tops)
    }
}
