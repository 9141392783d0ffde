/*
 * Binds each media format of one list, video or audio, into a grid row that shows its quality
 * label and size, and reports taps to a VideoFormatSelector host. The highlight is worked out
 * again on every bind. If the row's format object is the host's current selection, the row is
 * highlighted. Otherwise, the first bound row whose label equals the pending default label reports
 * itself through selectDefault and uses up that label. After a tap, the host re-binds rows by
 * notifying the adapter.
 */
package me.vd.lib.browser.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.dt.libbase.base.view.recycler.adapter.BaseItemAdapter;
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder;
import me.vd.lib.browser.R;
import me.vd.lib.browser.model.video.MultiVideoInfo;
import me.vd.lib.vdutils.utils.FileSizeUtil;

public final class DownloadFormatAdapter extends BaseItemAdapter {
    // Default selected quality label
    private String defaultSelect = "";
    private Context context;
    /**
     * Host that owns the selection; onBindData compares each row's format against its getSelect()
     * by object identity.
     */
    final VideoFormatSelector selectListener;

    public DownloadFormatAdapter(Context context, List<MultiVideoInfo.MediaFileFormats> list, VideoFormatSelector selectListener) {
        super(list);
        this.context = context;
        this.selectListener = selectListener;
    }

    /**
     * Only affects rows bound after this call, and the first matching row clears it again, so set
     * it before the list first binds.
     */
    public void setDefaultSelect(String defaultSelect) {
        this.defaultSelect = defaultSelect;
    }

    @Override
    public View createItemView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_download_format, parent, false);
    }

    @Override
    public void onBindData(final ItemViewHolder itemViewHolder, Object item, int position) {

        final MultiVideoInfo.MediaFileFormats videoStreamOption = (MultiVideoInfo.MediaFileFormats) item;
        View split = itemViewHolder.itemView.findViewById(R.id.gap);


        // A missing or unparseable size leaves contentLength at 0, which is shown as " --" instead
        // of a formatted size.
        long contentLength = 0;
        try {
            contentLength = Long.parseLong(videoStreamOption.contentLength);
        } catch (Exception ex) {

        }
        final TextView qualityTv = itemViewHolder.itemView.findViewById(R.id.qualityTv);
        final TextView sizeTv = itemViewHolder.itemView.findViewById(R.id.sizeTv);


        if (contentLength == 0) {
            qualityTv.setText(videoStreamOption.getQualityLabel());
            sizeTv.setText(" --");
        } else {
            // A video-only stream with a separate audio track shows the combined size: 40000000
            // video bytes plus 3000000 audio bytes are formatted as 43000000. An unparseable audio
            // size adds nothing.
            if (videoStreamOption.isVideo() && videoStreamOption.isVideoOnly && videoStreamOption.extraAudio != null) {
                try {
                    contentLength += Long.parseLong(videoStreamOption.extraAudio.contentLength);
                } catch (Exception e) {
                }
            }
            qualityTv.setText(videoStreamOption.getQualityLabel());
            sizeTv.setText(FileSizeUtil.formatFileSizeForMOneLeft(contentLength));
        }
        itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flip is only immediate feedback; DownloadFormatDialog.select then calls
                // notifyDataSetChanged, and the re-bind below sets the final state.
                v.setSelected(!v.isSelected());
                DownloadFormatAdapter.this.selectListener.select(videoStreamOption, itemViewHolder.itemView);
            }
        });
        // Identity comparison, so only the exact object the host holds counts, not an
        // equal-looking format from the other list.
        if (videoStreamOption == DownloadFormatAdapter.this.selectListener.getSelect()) {
            itemViewHolder.itemView.setSelected(true);
            split.setBackgroundResource(R.color.gap_yellow);
        } else {

            if (defaultSelect.equals(videoStreamOption.getQualityLabel())) {
                // Cleared before reporting, so later binds of this row or of others with the same
                // label in this adapter do not report the default again.
                defaultSelect = "";
                itemViewHolder.itemView.setSelected(!itemViewHolder.itemView.isSelected());
                DownloadFormatAdapter.this.selectListener.selectDefault(videoStreamOption, itemViewHolder.itemView);

                split.setBackgroundResource(R.color.gap_yellow);
                // Returns early so the selected state and yellow gap set here are not reset by the
                // lines below.
                return;
            }
            itemViewHolder.itemView.setSelected(false);
            split.setBackgroundResource(R.color.color_DDDDDD);
        }
    }
}
