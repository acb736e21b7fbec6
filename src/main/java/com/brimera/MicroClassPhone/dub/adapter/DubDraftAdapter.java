/*
 * Binds VideoDraft items to rows showing the video name, a relative creation time, a cover image
 * from the draft folder, and a progress label that counts scored lines. The progress label is
 * built from the draft's "|"-separated score detail string.
 */
package com.brimera.MicroClassPhone.dub.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.dubbing.VideoDraft;
import com.brimera.MicroClassPhone.dub.DubConstants;
import com.util.BitmapUtils;
import com.util.DateUtils;
import com.util.StringUtils;

import java.io.File;
import java.util.List;

public class DubDraftAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<VideoDraft> items;
    /**
     * Base folder for draft covers; getView joins it with the chapter and video ids.
     */
    private String draftDir;

    public DubDraftAdapter(Context context, List<VideoDraft> items, String draftDir) {
        this.items = items;
        this.draftDir = draftDir;
        inflater = LayoutInflater.from(context);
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

    public VideoDraft getItemAt(int i) {
        return items != null ? items.get(i) : null;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        DraftHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.dub_draft_item, null);
            holder = new DraftHolder();
            holder.coverImage = (ImageView) view.findViewById(R.id.coverImageView);
            holder.timeText = (TextView) view.findViewById(R.id.timeTextView);
            holder.nameText = (TextView) view.findViewById(R.id.nameTextView);
            holder.completeText = (TextView) view.findViewById(R.id.completeTextView);
            view.setTag(holder);
        } else
            holder = (DraftHolder) view.getTag();
        if (items != null) {
            VideoDraft draft = items.get(i);
            if (draft != null) {
                holder.nameText.setText(draft.getVideoName());
                String timeAgo = DateUtils.getTimeAgo(DateUtils.parseDate(draft.getCreateTime()));
                holder.timeText.setText(timeAgo);
                // Uses the same <dir>/<chapterId>/.<videoId>/cover.jpg layout as DubArtAdapter.
                String coverFilePath = draftDir + File.separator + draft.getChapterID() + File.separator + "." + draft.getVideoID() + File.separator + DubConstants.COVER_FILE_NAME;
                // A missing cover falls back to the placeholder, so a recycled row does not keep
                // another draft's image.
                if (new File(coverFilePath).exists()) {
                    Bitmap bitmap = BitmapUtils.decodeFile(coverFilePath, 0);
                    holder.coverImage.setImageBitmap(bitmap);
                } else {
                    holder.coverImage.setImageResource(R.drawable.dub_video_bg);
                }

                // scoreDetail must not be null. String.split drops trailing empty entries, so
                // "80|0|" gives two records, while an empty string gives one empty record.
                String[] records = draft.getScoreDetail().split("\\|");
                int count = 0;
                if (records != null && records.length > 0) {
                    for (String str : records) {
                        // An entry counts only when it is non-empty and parses above zero. A
                        // non-numeric entry makes Float.parseFloat throw NumberFormatException and
                        // aborts the bind.
                        if (StringUtils.isNotEmpty(str) && Float.parseFloat(str) > 0)
                            count++;
                    }
                }
                // The label shows counted entries over all entries. "80|0||92.5" has four records,
                // two of them above zero, and shows "进度：2/4" (progress 2/4); an empty string shows
                // "进度：0/1".
                String schedule = "进度：" + count + "/" + records.length;
                holder.completeText.setText(schedule);

            }
        }
        return view;
    }

    private static class DraftHolder {
        private ImageView coverImage;
        private TextView timeText;
        private TextView nameText;
        private TextView completeText;
    }
}
