package me.vd.lib.audio.player.service.config

data class ShuffleConfig(var shuffle:Int, var icon:Int){
    /**
     * The no-argument constructor is private and sets both fields to 0.
     */
    private constructor() : this(0, 0)
}
