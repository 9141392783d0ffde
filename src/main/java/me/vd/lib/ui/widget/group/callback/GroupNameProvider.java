/*
 * A null name from getGroupName gives that item no header and no header space.
 */
package me.vd.lib.ui.widget.group.callback;

/**
 * Names the group of the item at an adapter position; neighbouring items with equal names share
 * one header.
 */
public interface GroupNameProvider {
    String getGroupName(int position);
}
