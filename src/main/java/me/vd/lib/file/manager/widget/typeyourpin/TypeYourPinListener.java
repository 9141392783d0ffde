/*
 * Callbacks for PIN entry: a full PIN typed, or the text changed without growing.
 */
package me.vd.lib.file.manager.widget.typeyourpin;

public interface TypeYourPinListener {

    public void onPinTyped(String pin);

    public void onPinUnTyped();
}
