/*
 * Builders are reusable: build copies the highlights and actions, so later additions change only
 * guides built afterwards.
 */
package me.vd.lib.newbieguide.guide.builder

import android.content.Context
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import me.vd.lib.newbieguide.component.Component
import me.vd.lib.newbieguide.guide.Guide

/**
 * Collects what a newbie guide shows: highlighted views, the guide layout ([layoutId]) and
 * actions for views of that layout.
 */
class GuideBuilder(private val context: Context?) {
    private val highlights = ArrayList<Pair<View, Component>>()
    private val clickActions = LinkedHashMap<Int, Runnable>()

    @LayoutRes
    var layoutId: Int = 0

    fun addHighlight(view: View, component: Component): GuideBuilder {
        highlights.add(view to component)
        return this
    }

    /** A click on this view of the guide layout closes the guide, then runs the action. */
    fun addClickAction(@IdRes viewId: Int, action: Runnable): GuideBuilder {
        // Registering an id again replaces its action; the map keeps the order in which ids were
        // first added.
        clickActions[viewId] = action
        return this
    }

    fun build(): Guide = Guide(context, ArrayList(highlights), layoutId, LinkedHashMap(clickActions))
}
