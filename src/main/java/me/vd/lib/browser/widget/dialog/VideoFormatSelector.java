/*
 * Callbacks a format row uses to report a tap or the preselected default, and to read the current
 * choice.
 */
package me.vd.lib.browser.widget.dialog;

import android.view.View;

import me.vd.lib.browser.model.video.MultiVideoInfo;

interface VideoFormatSelector {

    void select(MultiVideoInfo.MediaFileFormats format, View selectedView);

    void selectDefault(MultiVideoInfo.MediaFileFormats format, View selectedView);

    MultiVideoInfo.MediaFileFormats getSelect();

}
