package me.vd.lib.ui.widget.list.adapter.item;

/**
 * Base of the items shown in the widget lists (e.g. the download tasks).
 */
public abstract class BaseItem {
}
