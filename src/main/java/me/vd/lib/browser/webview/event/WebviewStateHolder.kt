/*
 * Declares an empty class with no members, state or behaviour.
 */
package me.vd.lib.browser.webview.event

class WebviewStateHolder
