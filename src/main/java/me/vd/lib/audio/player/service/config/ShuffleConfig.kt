/*
 * Mutable mode and icon pair; the private no-argument constructor sets both to zero.
 */
package me.vd.lib.audio.player.service.config

data class ShuffleConfig(@JvmField var mode:Int, @JvmField var icon:Int){
    private constructor() : this(0, 0)
}
