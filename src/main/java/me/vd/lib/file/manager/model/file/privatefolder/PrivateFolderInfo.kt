/*
 * Holder with one mutable field, password, which stays null until assigned.
 */
package me.vd.lib.file.manager.model.file.privatefolder

/**
 * The `data` of privateFolder/info: the folder's stored (encoded) password, empty when none was
 * created.
 */
class PrivateFolderInfo {
    var password: String? = null
}
