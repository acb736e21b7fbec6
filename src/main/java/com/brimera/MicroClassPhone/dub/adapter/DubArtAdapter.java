/*
 * Binds a list of VideoDraft items to rows that show the chapter and video name, a relative
 * creation time, and either a progress percentage or a cover image. Rows are recycled through an
 * ArtHolder kept as the view's tag, so every branch that hides one view shows the other. Covers
 * are read from files under the folder given to the constructor, with a bundled drawable as
 * fallback.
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

import java.io.File;
import java.util.List;

public class DubArtAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<VideoDraft> items;
    /**
     * Base folder for cover files; getView joins it with the chapter and video ids.
     */
    private String cacheDir;

    public DubArtAdapter(Context context, List<VideoDraft> items, String cacheDir) {
        this.items = items;
        this.cacheDir = cacheDir;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public VideoDraft getItemAt(int i) {
        // Returns null only when the list itself is null; an out-of-range index still throws from
        // List.get.
        return items != null ? items.get(i) : null;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ArtHolder holder;
        if (view == null) {
            // A fresh row is inflated only when no recycled view is offered; its child views are
            // looked up once and kept in the holder stored as the view's tag.
            view = inflater.inflate(R.layout.dub_art_item, null);
            holder = new ArtHolder();
            holder.coverImage = (ImageView) view.findViewById(R.id.coverImageView);
            holder.nameText = (TextView) view.findViewById(R.id.nameTextView);
            holder.scoreText = (TextView) view.findViewById(R.id.scoreTextView);
            holder.timeText = (TextView) view.findViewById(R.id.timeTextView);
            holder.progressText = (TextView) view.findViewById(R.id.progressTextView);
            view.setTag(holder);
        } else
            holder = (ArtHolder) view.getTag();

        if (items != null) {
            VideoDraft draft = items.get(i);
            if (draft != null) {
                // The name is the chapter name and the video name joined by one space, so "Unit 1"
                // and "Greetings" give "Unit 1 Greetings".
                holder.nameText.setText(draft.getChapterName() + " " + draft.getVideoName());
                String timeAgo = DateUtils.getTimeAgo(DateUtils.parseDate(draft.getCreateTime()));
                holder.timeText.setText(timeAgo);
                // Status 2 replaces the cover with a percent label, so progress 45 shows "45%".
                // Each branch sets both visibilities because a recycled row may still carry the
                // other state.
                if (draft.getStatus() == 2) {
                    holder.coverImage.setVisibility(View.GONE);
                    holder.progressText.setVisibility(View.VISIBLE);
                    holder.progressText.setText(draft.getProgress() + "%");
                } else {
                    holder.progressText.setVisibility(View.GONE);
                    holder.coverImage.setVisibility(View.VISIBLE);
                    // The cover path is <cacheDir>/<chapterId>/.<videoId>/cover.jpg, where cacheDir is
                    // the book's folder, so chapterId 12 and videoId 34 give
                    // "<cacheDir>/12/.34/cover.jpg". DubDraftAdapter builds the same layout.
                    String coverFilePath = cacheDir + File.separator + draft.getChapterID()
                            + File.separator
                            + "." + draft.getVideoID() + File.separator + DubConstants.COVER_FILE_NAME;
                    // A missing cover file falls back to the bundled placeholder, so a recycled
                    // row never keeps another draft's bitmap.
                    if (new File(coverFilePath).exists()) {
                        Bitmap bitmap = BitmapUtils.decodeFile(coverFilePath, 0);
                        holder.coverImage.setImageBitmap(bitmap);
                    } else {
                        holder.coverImage.setImageResource(R.drawable.dub_video_bg);
                    }
                }
            }
        }
        return view;
    }

    private static class ArtHolder {
        private ImageView coverImage;
        private TextView timeText;
        private TextView scoreText;
        private TextView nameText;
        private TextView progressText;
    }
}
