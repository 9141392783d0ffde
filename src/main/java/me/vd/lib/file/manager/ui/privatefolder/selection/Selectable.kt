/*
 * Lets a screen toggle selection mode and select or clear all items.
 */
package me.vd.lib.file.manager.ui.privatefolder.selection

interface Selectable {
  /**
   * 是否处于选择模式
   */
  var selectModel: Boolean

  /**
   * 全选
   */
  fun selectAll()

  /**
   * 取消选择
   */
  fun unSelectAll()
}
