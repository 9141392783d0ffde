/*
 * Bottom-sheet dialog that lists a video's downloadable formats in two grids: video sorted by
 * resolution, audio by bitrate. It tracks the single format the user picks. It is the
 * VideoFormatSelector for both DownloadFormatAdapter instances. A tap calls select, which stores
 * the format, saves its quality label under the DEAFULT_SELECTED key and re-binds both grids so
 * only that row stays highlighted. On opening, the saved label preselects a row through
 * selectDefault. The download button stays disabled until one of these paths sets a format, and
 * button presses are passed to DialogButtonListener.
 */
package me.vd.lib.browser.widget.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.dt.imageloader.ImageLoadOptions;
import me.dt.imageloader.ImageLoader;
import me.dt.libbase.mmkv.MmkvHelper;
import me.vd.lib.browser.R;
import me.vd.lib.browser.download.BrowserDownloadHelper.OnStartDownloadListener;
import me.vd.lib.browser.model.video.MultiVideoInfo;
import me.vd.lib.browser.model.video.MultiVideoInfo.MediaFileFormats;
import me.vd.lib.browser.util.VideoResolutionUtils;
import me.vd.lib.log.glog.GLog;
import me.vd.lib.ui.widget.PointView;
import me.vd.lib.ui.widget.dialog.BottomFragmentDailog;

public class DownloadFormatDialog extends BottomFragmentDailog implements View.OnClickListener, VideoFormatSelector {
    private TextView titleView;
    private TextView errorTipView;
    private TextView videoTipView;
    private RecyclerView videoList;
    private TextView audioTipView;
    private RecyclerView audioList;
    private TextView cancelView;
    private TextView downloadView;
    private TextView urlView;
    private ImageView thumbnailView;
    private LinearLayout headerLayout;
    private PointView pointView;
    private ScrollView scrollView;
    private TextView videoCoinTipView;
    private View videoCoinView;

    private DownloadFormatAdapter audioAdapter;
    private DownloadFormatAdapter videoAdapter;
    private MultiVideoInfo videoInfo;

    private Context context;

    private DialogButtonListener buttonListener;
    private VideoSelectListener videoSelectListener;
    private TextView audioCoinTipView;
    private View audioCoinView;
    private TextView coinBalanceView;
    private View selectedView;
    private ImageView kindIcon;
    /**
     * Shared by both adapters through getSelect(). Rows compare against this object by identity,
     * so it is always an element of the sorted lists handed to the adapters.
     */
    private MediaFileFormats selectedFormat;
    private final OnStartDownloadListener downloadService;
    public volatile boolean isDownloading;
    private String defaultTitle = "";
    private String defaultUrl = "";
    /**
     * Set true only after createContentView has wired every view and adapter.
     */
    private volatile boolean contentReady = false;
    private TextView durationView;

    /**
     * videoInfo must be non-null before createContentView runs, because that method reads its
     * formats, title and thumbnail directly. context is used by updateVideoInfo's image load.
     */
    public DownloadFormatDialog(Context context, MultiVideoInfo videoInfo, OnStartDownloadListener downloadService) {
        super();
        this.context = context;
        this.videoInfo = videoInfo;
        this.downloadService = downloadService;
    }

    /**
     * Used by the system to re-create the dialog after a rotation. That copy has no video or
     * listener, so it closes at once (onCreate).
     */
    public DownloadFormatDialog() {
        this(null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the system restored this fragment without a video.
        // setShowsDialog(false) keeps the framework from building a dialog window for it before
        // dismiss takes effect.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    public void setOnDialogButtonClickListener(DialogButtonListener listener) {
        buttonListener = listener;
    }

    public void setOnVideoSelectChangeListener(VideoSelectListener listener) {
        videoSelectListener = listener;
    }

    @Override
    public View createContentView() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_yb_dowlaod_format, null);
        thumbnailView = contentView.findViewById(R.id.ivVideoThumb);

        headerLayout = contentView.findViewById(R.id.llHeader);
        titleView = contentView.findViewById(R.id.tvTitle);
        urlView = contentView.findViewById(R.id.tvUrl);
        videoTipView = contentView.findViewById(R.id.tvVideoTip);
        videoList = contentView.findViewById(R.id.rvVideo);
        audioTipView = contentView.findViewById(R.id.tvAudioTip);
        audioList = contentView.findViewById(R.id.rvAudio);
        cancelView = contentView.findViewById(R.id.tvCancel);
        downloadView = contentView.findViewById(R.id.tvDownload);
        errorTipView = contentView.findViewById(R.id.tvErrorTip);
        pointView = contentView.findViewById(R.id.pointView);
        scrollView = contentView.findViewById(R.id.slTop);
        videoCoinTipView = contentView.findViewById(R.id.tvVideoCoinTip);
        videoCoinView = contentView.findViewById(R.id.ivVideoCoin);
        audioCoinTipView = contentView.findViewById(R.id.tvAudioCoinTip);
        audioCoinView = contentView.findViewById(R.id.ivAudioCoin);
        durationView = contentView.findViewById(R.id.tvVideoDurationTxt);
        coinBalanceView = contentView.findViewById(R.id.tvCoinBalanceNum);
        kindIcon = contentView.findViewById(R.id.ivKind);
        // A tap on the root layout that no child consumes closes the dialog.
        contentView.setOnClickListener(v -> dismiss());

        // Both adapters report to this dialog, so a choice in either grid replaces the one shared
        // selectedFormat.
        audioAdapter = new DownloadFormatAdapter(getContext(), sortByBitrate(videoInfo.getAudioFormats()), DownloadFormatDialog.this);
        videoAdapter = new DownloadFormatAdapter(getContext(), sortByResolution(videoInfo.getVideoFormats()), this);

        // Quality label of the last format the user tapped, as written by select().
        String deafult = MmkvHelper.getInstance().getString("DEAFULT_SELECTED", "");
        GLog.d("DEAFULT_SELETEE  " + deafult);
        // Sorted the same way as the lists given to the adapters; used here only to check which
        // labels still exist.
        List<MediaFileFormats> video = sortByResolution(videoInfo.getVideoFormats());
        List<MediaFileFormats> audio = sortByBitrate(videoInfo.getAudioFormats());

        // Keep the stored label if any format still offers it, otherwise fall back to the first one
        boolean found = false;
        for (MediaFileFormats mediaFileFormats : video) {
            if (deafult.equals(mediaFileFormats.getQualityLabel())) {
                found = true;
                break;
            }
        }
        if (!found) {
            for (MediaFileFormats mediaFileFormats : audio) {
                if (deafult.equals(mediaFileFormats.getQualityLabel())) {
                    found = true;
                    break;
                }
            }
        }

        // Fallback order is the first video label, then the first audio label, then an empty label
        // that matches no row. For example, a saved "720p" with video labels sorted as ["1080p",
        // "480p"] becomes "1080p".
        if (!found) {
            if (video.size() > 0) {
                deafult = video.get(0).getQualityLabel();
            } else if (audio.size() > 0) {
                deafult = audio.get(0).getQualityLabel();
            } else {
                deafult = "";
            }
        }
        GLog.d("Suit  " + deafult);
        // Both grids get the same label, and each adapter clears only its own copy. If the label
        // occurs in both grids, each grid can report a default through selectDefault, and the last
        // report wins.
        audioAdapter.setDefaultSelect(deafult);

        videoAdapter.setDefaultSelect(deafult);


        titleView.setText(videoInfo.getTitle());
        durationView.setText(videoInfo.getDurationText());
        urlView.setText(videoInfo.webName);

        // A missing or empty thumbnail URL gets a flat placeholder colour instead of a load
        // request.
        if (videoInfo.getThumbnail() != null && !videoInfo.getThumbnail().isEmpty()) {
            ImageLoadOptions.Builder options = new ImageLoadOptions.Builder();
            options.errorResId = R.color.color_eeeeee;
            options.placeholderResId = R.color.color_eeeeee;
            ImageLoader.INSTANCE.load(getContext(), videoInfo.getThumbnail(), thumbnailView, options.build());
        } else {
            thumbnailView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.color_eeeeee)));
        }

        // Video formats are shown in a two-column grid with 16 px gaps between columns and between
        // rows, but none on the outer edges. The coin tip ends up empty and its icon hidden.
        if (videoInfo.getVideoFormats().size() > 0) {
            videoList.setVisibility(View.VISIBLE);
            videoList.setVisibility(View.VISIBLE);
            videoCoinTipView.setVisibility(View.VISIBLE);
            videoCoinView.setVisibility(View.VISIBLE);
            videoList.setLayoutManager(new GridLayoutManager(getContext(), 2));
            videoList.addItemDecoration(new GridSpacingItemDecoration(2, 16, 16, false));
            videoList.setAdapter(videoAdapter);

            videoCoinTipView.setBackgroundResource(0);
            videoCoinTipView.setText("");
            videoCoinView.setVisibility(View.GONE);
        } else {
            // With no video formats, the whole video section, tip label included, is hidden.
            videoList.setVisibility(View.GONE);
            videoTipView.setVisibility(View.GONE);
            videoCoinTipView.setVisibility(View.GONE);
            videoCoinView.setVisibility(View.GONE);
        }
        // The audio section follows the same layout and visibility rules as the video one.
        if (videoInfo.getAudioFormats().size() > 0) {
            audioList.setVisibility(View.VISIBLE);
            audioTipView.setVisibility(View.VISIBLE);
            audioCoinTipView.setVisibility(View.VISIBLE);
            audioCoinView.setVisibility(View.VISIBLE);
            audioList.addItemDecoration(new GridSpacingItemDecoration(2, 16, 16, false));
            audioList.setLayoutManager(new GridLayoutManager(getContext(), 2));
            audioList.setAdapter(audioAdapter);

            audioCoinTipView.setText("");
            audioCoinTipView.setBackgroundResource(0);
            audioCoinView.setVisibility(View.GONE);
        } else {
            audioList.setVisibility(View.GONE);
            audioTipView.setVisibility(View.GONE);
            audioCoinTipView.setVisibility(View.GONE);
            audioCoinView.setVisibility(View.GONE);

        }

        cancelView.setOnClickListener(this);
        downloadView.setOnClickListener(this);
        // Disabled until select or selectDefault records a format, so it cannot be pressed before
        // a choice exists.
        downloadView.setEnabled(false);
        coinBalanceView.setText("");
        coinBalanceView.setVisibility(View.GONE);
        contentReady = true;
        return contentView;
    }

    /**
     * Highest averageBitrate first. It sorts a copy, so the list from videoInfo keeps its own
     * order.
     */
    private List<MediaFileFormats> sortByBitrate(List<MediaFileFormats> mediaList) {
        List<MediaFileFormats> sorted = new ArrayList<>(mediaList);
        Collections.sort(sorted, (m1, m2) -> m2.averageBitrate - m1.averageBitrate);
        return sorted;
    }

    /**
     * The primary key is VideoResolutionUtils.compareVideoResolution on the quality labels. On a
     * tie the higher averageBitrate comes first, so two "720p" entries at 600 and 900 come out as
     * 900, 600.
     */
    private List<MediaFileFormats> sortByResolution(List<MediaFileFormats> mediaList) {
        List<MediaFileFormats> sorted = new ArrayList<>(mediaList);
        Collections.sort(sorted, (m1, m2) -> {
            int resolutionCompare = VideoResolutionUtils.compareVideoResolution(m1.getQualityLabel(), m2.getQualityLabel());
            if (resolutionCompare == 0) {
                return m2.averageBitrate - m1.averageBitrate;
            }
            return resolutionCompare;
        });
        return sorted;
    }


    @Override
    public int getScreenHeight() {
        return -1;
    }

    @Override
    public void onClick(View v) {
        // Cancel always dismisses after notifying. Download dismisses only when no listener is
        // set; otherwise the listener decides whether to close.
        if (v.getId() == R.id.tvCancel) {
            if (buttonListener != null) {
                buttonListener.onMultiVideoCancelClick();
            }
            dismiss();
        } else if (v.getId() == R.id.tvDownload) {
            if (buttonListener != null) {
                buttonListener.onMultiVideoDownloadClick();
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void select(MediaFileFormats select, View selectedView) {
        // Called on a user tap. Unlike selectDefault, it saves the label for the next opening. It
        // also refreshes both grids, so the previously highlighted row, possibly in the other
        // grid, is re-bound without its highlight.
        downloadView.setEnabled(true);
        this.selectedFormat = select;
        this.selectedView = selectedView;
        // The kind icon marks a video choice; resource 0 clears it for audio.
        if (selectedFormat.isVideo()) {
            kindIcon.setImageResource(R.mipmap.icon_next_play_video_icon_24);
        } else {
            kindIcon.setImageResource(0);
        }
        MmkvHelper.getInstance().put("DEAFULT_SELECTED", select.getQualityLabel());
        audioAdapter.notifyDataSetChanged();
        videoAdapter.notifyDataSetChanged();
        if (videoSelectListener != null) {
            videoSelectListener.onVideoSelectChange(select);
        }
    }

    @Override
    public void selectDefault(MediaFileFormats select, View selectedView) {
        // Called from onBindData while a row binds, so it neither saves the label nor notifies the
        // adapters; it only records the choice and enables download.
        this.selectedFormat = select;
        this.selectedView = selectedView;
        if (selectedFormat.isVideo()) {
            kindIcon.setImageResource(R.mipmap.icon_next_play_video_icon_24);
        } else {
            kindIcon.setImageResource(0);
        }
        downloadView.setEnabled(true);
        if (videoSelectListener != null) {
            videoSelectListener.onVideoSelectChange(select);
        }
    }

    @Override
    public MediaFileFormats getSelect() {
        return selectedFormat;
    }

    /**
     * Told about every change of the chosen format, whether from a tap or from the preselected
     * default.
     */
    public interface VideoSelectListener {
        void onVideoSelectChange(MediaFileFormats video);
    }

    /**
     * Receives the cancel and download presses; the download handler is responsible for closing
     * the dialog.
     */
    public interface DialogButtonListener {

        void onMultiVideoCancelClick();

        void onMultiVideoDownloadClick();
    }

    /**
     * Re-binds both grids and reloads the thumbnail of this.videoInfo, the one held since
     * construction. Before createContentView runs the adapters are null, so the refresh steps are
     * skipped.
     */
    public void updateVideoInfo(MultiVideoInfo videoInfo) {

        if (videoAdapter != null) {
            audioAdapter.notifyDataSetChanged();
        }

        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }


        ImageLoadOptions.Builder options = new ImageLoadOptions.Builder();
        options.errorResId = R.color.color_eeeeee;
        options.placeholderResId = R.color.color_eeeeee;
        ImageLoader.INSTANCE.load(context, this.videoInfo.getThumbnail(), thumbnailView, options.build());

    }
}
