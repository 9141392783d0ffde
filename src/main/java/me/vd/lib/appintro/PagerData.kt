/*
 * Holds the resource ids for one intro page: title, background image, raw animation and
 * action-button label.
 */
package me.vd.lib.appintro

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes

data class PagerData(
    @StringRes val titleRes: Int,
    @DrawableRes val backgroundRes: Int,
    @RawRes val animationRaw: Int,
    @StringRes val actionRes: Int
)
