/*
 * Supplies the update dialog's texts, icon, button action and dismiss rule. Implementers provide
 * only the seven abstract getters; the default methods forward to getIcon, getButtonTask and
 * isCancelable.
 */
package video.downloaderbrowser.app.widget.dialog;

/**
 * What the update dialog shows. The dialog reads the icon as logoUrl, the button's router task as
 * url and isCancelable as cancelable.
 */
public interface UpdateInfo {
    String getTitle();

    String getSubTitle();

    String getContent();

    String getIcon();

    String getButtonText();

    String getButtonTask();

    boolean isCancelable();

    default String getLogoUrl() {
        return getIcon();
    }

    default String getUrl() {
        return getButtonTask();
    }

    default boolean getCancelable() {
        return isCancelable();
    }
}
