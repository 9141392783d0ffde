/*
 * Abstract activity base that adds nothing to AppCompatActivity beyond a shared supertype.
 */
package me.vd.lib.site.center.view

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity()
