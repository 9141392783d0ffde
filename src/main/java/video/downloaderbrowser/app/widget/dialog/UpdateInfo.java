package video.downloaderbrowser.app.widget.dialog;

/**
 * What the update dialog shows; UpdateDialogHelper fills it from the server's version info.
 */
public interface UpdateInfo {
    String getTitle();

    String getSubTitle();

    String getContent();

    String getIcon();

    String getButtonText();

    /** The router URL the button runs. */
    String getButtonTask();

    boolean isCancelable();
}
