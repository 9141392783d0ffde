package me.vd.lib.ui.widget.list.adapter.item;

/**
 * Base of the items the widget list adapters show.
 */
public abstract class BaseItem {
}
