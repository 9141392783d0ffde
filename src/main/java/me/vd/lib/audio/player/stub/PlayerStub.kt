/*
 * Declares PlayerStub, an empty class with no members or behaviour.
 */
package me.vd.lib.audio.player.stub

class PlayerStub
