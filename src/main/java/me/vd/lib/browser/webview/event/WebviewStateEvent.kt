/*
 * Event value reporting, as a single flag, whether a webview exists.
 */
package me.vd.lib.browser.webview.event

data class WebviewStateEvent(val isExists: Boolean)
