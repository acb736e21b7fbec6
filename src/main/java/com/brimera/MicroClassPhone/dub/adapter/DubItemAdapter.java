/*
 * Shows each SubtitleLine of a dubbing session as a row with its index, both text lines, duration,
 * a playback progress bar and an evaluation badge. Only rows whose line is selected get enabled
 * record and play buttons and a live progress value; other rows show disabled icons and zero
 * progress. One adapter instance is the click listener for every row's buttons and dispatches by
 * view id. It hands play and record to the owning DubEditActivity and opens an explanation dialog
 * for the badge. Scores are stored as weights and shown multiplied by 20.
 */
package com.brimera.MicroClassPhone.dub.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.dub.DubEditActivity;
import com.brimera.MicroClassPhone.dub.subtitle.SubtitleLine;

import java.text.DecimalFormat;
import java.util.List;

public class DubItemAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private List<SubtitleLine> items;
    /**
     * Receives play and record clicks. onClick gets no row position, so these calls carry no line
     * argument.
     */
    private DubEditActivity activity;
    private int selectedTextColor;
    private int normalTextColor;

    public DubItemAdapter(DubEditActivity activity, List<SubtitleLine> items) {
        this.items = items;
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        selectedTextColor = activity.getResources().getColor(R.color.list_text_color_selected);
        normalTextColor = activity.getResources().getColor(R.color.darkGray);
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public SubtitleLine getItemAt(int i) {
        return items != null ? items.get(i) : null;
    }

    public View getView(final int i, View view, ViewGroup viewGroup) {
        DubItemHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.dub_item, null);
            holder = new DubItemHolder();
            holder.indexText = (TextView) view.findViewById(R.id.indexText);
            holder.evaluatorImage = (ImageView) view.findViewById(R.id.evaluatorImage);
            holder.durationText = (TextView) view.findViewById(R.id.durationText);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            holder.chineseText = (TextView) view.findViewById(R.id.chineseText);
            holder.englishText = (TextView) view.findViewById(R.id.englishText);
            holder.scoreText = (TextView) view.findViewById(R.id.scoreText);
            holder.playButton = (ImageView) view.findViewById(R.id.playButton);
            holder.recordButton = (ImageView) view.findViewById(R.id.recordButton);
            view.setTag(holder);
        } else
            holder = (DubItemHolder) view.getTag();

        if (items != null) {
            SubtitleLine line = items.get(i);
            if (line != null) {
                // The index is one-based over the list size, so the third of ten lines shows
                // "3/10".
                holder.indexText.setText((i + 1) + "/" + items.size());
                holder.chineseText.setText(line.secondaryText);
                holder.englishText.setText(line.text);
                // The bar's range is the line's duration, and the selected row's progress is the
                // line's current position within it.
                holder.progressBar.setMax(line.duration);
                // All three buttons share this adapter as their listener; rebinding a recycled row
                // just sets it again.
                holder.playButton.setOnClickListener(this);
                holder.recordButton.setOnClickListener(this);
                holder.evaluatorImage.setOnClickListener(this);
                // Each branch sets progress, color, enabled state and icons, so a recycled row
                // never keeps the previous line's selected look.
                if (line.selected) {
                    holder.progressBar.setProgress(line.position);
                    holder.indexText.setTextColor(selectedTextColor);
                    holder.recordButton.setEnabled(true);
                    holder.playButton.setEnabled(true);
                    holder.recordButton.setImageResource(R.drawable.btn_record_audio_normal);
                    holder.playButton.setImageResource(R.drawable.btn_play_audio_normal);
                } else {
                    holder.progressBar.setProgress(0);
                    holder.indexText.setTextColor(normalTextColor);
                    holder.recordButton.setEnabled(false);
                    holder.playButton.setEnabled(false);
                    holder.recordButton.setImageResource(R.drawable.btn_record_audio_unenable);
                    holder.playButton.setImageResource(R.drawable.btn_play_audio_unenable);
                }
                // Integer division truncates, so a duration of 2500 shows "2s" and anything under
                // 1000 shows "0s".
                holder.durationText.setText((line.duration / 1000) + "s");
                // checked controls whether play is shown at all, independent of selected, so a
                // checked but unselected line shows a disabled play icon.
                if (line.checked)
                    holder.playButton.setVisibility(View.VISIBLE);
                else
                    holder.playButton.setVisibility(View.INVISIBLE);

                // A weight of zero or below hides both the badge and the score.
                if (line.weight > 0) {
                    holder.evaluatorImage.setVisibility(View.VISIBLE);
                    DecimalFormat decimalFormat = new DecimalFormat(".00");
                    // The shown score is the weight times 20 with two decimals, so weight 4.75
                    // gives "95.00".
                    String score = decimalFormat.format(line.weight * 20);
                    // The bands are strict: above 4.9 is excellent, above 4.5 great and above 3.9
                    // good, each with the score shown. 4.75 lands in great, while 3.9 itself falls
                    // to the last badge with the score hidden.
                    if (line.weight > 4.9f) {
                        holder.evaluatorImage.setImageResource(R.drawable.dubbing_img_excellent);
                        holder.scoreText.setVisibility(View.VISIBLE);
                        holder.scoreText.setText(score);
                    } else if (line.weight > 4.5f) {
                        holder.evaluatorImage.setImageResource(R.drawable.dubbing_img_great);
                        holder.scoreText.setVisibility(View.VISIBLE);
                        holder.scoreText.setText(score);
                    } else if (line.weight > 3.9f) {
                        holder.evaluatorImage.setImageResource(R.drawable.dubbing_img_good);
                        holder.scoreText.setVisibility(View.VISIBLE);
                        holder.scoreText.setText(score);
                    } else {
                        holder.evaluatorImage.setImageResource(R.drawable.dubbing_img_fighting);
                        holder.scoreText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.evaluatorImage.setVisibility(View.INVISIBLE);
                    holder.scoreText.setVisibility(View.INVISIBLE);
                }
            }
        }
        return view;
    }

    private static class DubItemHolder {
        private TextView indexText;
        private ImageView evaluatorImage;
        private TextView durationText;
        private ProgressBar progressBar;
        private TextView chineseText;
        private TextView englishText;
        private TextView scoreText;
        private ImageView playButton;
        private ImageView recordButton;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, which matches the ids looked up in getView; clicks
        // from any other id fall through and do nothing.
        switch (v.getId()) {
            case R.id.playButton:
                activity.playRecording();
                break;
            case R.id.recordButton:
                activity.startRecording();
                break;
            case R.id.evaluatorImage:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The dialog says that scores range from 0 to 100, that a higher score means more
                // standard pronunciation, and that repeated practice improves accuracy.
                builder.setMessage("1.分值范围：0~100分；\n"
                        + "2.分值越高，发音越标准；\n3.重复训练可提高准确性。");
                builder.setTitle("测评结果说明");
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
        }

    }
}
