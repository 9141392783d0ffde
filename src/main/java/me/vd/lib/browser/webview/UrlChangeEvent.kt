/*
 * Event carrying a nullable, mutable search text for a URL change.
 */
package me.vd.lib.browser.webview

data class UrlChangeEvent(var searchText: String?)
