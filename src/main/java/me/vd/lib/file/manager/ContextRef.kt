package me.vd.lib.file.manager

/**
 * The context holder is one object: ContextRef is the name callers use for [AppInfo].
 */
typealias ContextRef = AppInfo
