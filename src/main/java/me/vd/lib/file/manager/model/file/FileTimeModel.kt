/*
 * Mutable data-class holder for a single date string, empty unless it is set.
 */
package me.vd.lib.file.manager.model.file

data class FileTimeModel(
	var date: String? = ""
)
