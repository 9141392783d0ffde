/*
 * Declares the loading contract: five overloads put a path, file, uri, bitmap or resource id into
 * a view, and one delivers a Bitmap to a callback instead. Every parameter is nullable.
 */
package me.dt.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import java.io.File

interface ImageLoader2 {

    fun load(context: Context?, path: String?, view: View?, options: ImageLoadOptions?)

    fun load(context: Context?, file: File?, view: View?, options: ImageLoadOptions?)

    fun load(context: Context?, uri: Uri?, view: View?, options: ImageLoadOptions?)

    fun load(context: Context?, bitmap: Bitmap?, view: View?, options: ImageLoadOptions?)

    fun load(context: Context?, resource: Int?, view: View?, options: ImageLoadOptions?)

    fun load(context: Context?, data: Any?, callback: ImageLoadCallback<Bitmap>?, options: ImageLoadOptions?)
}
