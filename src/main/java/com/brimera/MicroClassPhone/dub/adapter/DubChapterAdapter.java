/*
 * Feeds an expandable list in which each Chapter is a group row showing its name and each of the
 * chapter's VideoItems is a child row. A child row shows the video name, an icon and a status
 * label chosen from the item's download tag, in colors read once in the constructor. When the
 * public inEditMode flag is set, the icon becomes a checkbox that follows the item's selected
 * state, and the label is hidden for tag 0 items. The flag is read while rows are bound, so a
 * change shows up only on rows bound afterwards.
 */
package com.brimera.MicroClassPhone.dub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.brimera.MicroClassPhone.dubbing.Chapter;

import java.util.List;

public class DubChapterAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    /**
     * Must not be null: getGroupCount, getGroup and the view methods use it without a check.
     */
    private List<Chapter> chapters;
    /**
     * Read in getChildView on each bind; setting it does not redraw any rows by itself.
     */
    public boolean inEditMode;
    private int grayColor;
    private int blackColor;
    private int selectedColor;

    public DubChapterAdapter(Context context, List<Chapter> chapters) {
        this.chapters = chapters;
        inflater = LayoutInflater.from(context);
        grayColor = context.getResources().getColor(R.color.darkGray);
        selectedColor=context.getResources().getColor(R.color.list_text_color_selected);
        blackColor=context.getResources().getColor(R.color.black);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the chapter or its video list is null; out-of-range positions still
        // throw from List.get.
        Chapter chapter = chapters.get(groupPosition);
        if (chapter != null) {
            List<VideoItem> videos = chapter.getVideos();
            if (videos != null)
                return videos.get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null chapter or a null video list gives zero children, so the group expands to
        // nothing.
        Chapter chapter = chapters.get(groupPosition);
        if (chapter != null) {
            List<VideoItem> videos = chapter.getVideos();
            if (videos != null)
                return videos.size();
        }
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View view, ViewGroup viewGroup) {
        VideoHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.dub_chapter_video_item, null);
            holder = new VideoHolder();
            holder.statusImage = (ImageView) view.findViewById(R.id.statusImage);
            holder.nameText = (TextView) view.findViewById(R.id.videoNameText);
            holder.downloadStatusText = (TextView) view.findViewById(R.id.videoDownloadStatusText);
            view.setTag(holder);
        } else
            holder = (VideoHolder) view.getTag();

        Chapter chapter = chapters.get(groupPosition);
        if (chapter != null) {
            List<VideoItem> videos = chapter.getVideos();
            if (videos != null) {
                VideoItem videoItem = videos.get(childPosition);
                if (videoItem != null) {
                    // The label is made visible and the play icon restored first, because a
                    // recycled row may still hold a hidden label, a checkbox or the finished icon
                    // from another item.
                    holder.downloadStatusText.setVisibility(View.VISIBLE);
                    holder.nameText.setText(videoItem.getVideoName());
                    holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                    // Tag 1 shows "已完成" (completed) in the highlight color with its own icon when
                    // the item is finished, and otherwise "已下载" (downloaded) in black. Tag 4 shows
                    // "暂停" (paused), tag 3 "等待中" (waiting) and tag 0 "点击下载" (tap to download), all
                    // in gray. Tag 2 shows the status value as a percentage.
                    if (videoItem.getDownloadTag() == 1) {
                        if (videoItem.isFinished()) {
                            holder.downloadStatusText.setTextColor(selectedColor);
                            holder.statusImage.setImageResource(R.drawable.vod_video_icon_last);
                            holder.downloadStatusText.setText("已完成");
                        } else {
                            holder.downloadStatusText.setText("已下载");
                            holder.downloadStatusText.setTextColor(blackColor);
                        }
                    } else if (videoItem.getDownloadTag() == 4) {
                        holder.downloadStatusText.setText("暂停");
                        holder.downloadStatusText.setTextColor(grayColor);
                    } else if (videoItem.getDownloadTag() == 2) {
                        // Only 0–100 is printed as is, so a status of 150 or -1 shows "0%".
                        if (videoItem.getStatus() >= 0 && videoItem.getStatus() <= 100) {
                            holder.downloadStatusText.setText(videoItem.getStatus() + "%");
                            holder.downloadStatusText.setTextColor(blackColor);
                        } else {
                            holder.downloadStatusText.setText("0%");
                            holder.downloadStatusText.setTextColor(blackColor);
                        }
                    } else if (videoItem.getDownloadTag() == 3) {
                        holder.downloadStatusText.setText("等待中");
                        holder.downloadStatusText.setTextColor(grayColor);
                    } else if (videoItem.getDownloadTag() == 0) {
                        holder.downloadStatusText.setText("点击下载");
                        holder.downloadStatusText.setTextColor(grayColor);
                    } else {
                        // An unknown tag clears the text but leaves whatever color the recycled
                        // label last had.
                        holder.downloadStatusText.setText("");
                    }
                    // In edit mode the checkbox icon always overrides the play or finished icon
                    // set above, and tag 0 items lose their label.
                    if (inEditMode) {
                        if (videoItem.isSelected())
                            holder.statusImage.setImageResource(R.drawable.vod_download_checked);
                        else
                            holder.statusImage.setImageResource(R.drawable.vod_download_unchecked);
                        if (videoItem.getDownloadTag() == 0)
                            holder.downloadStatusText.setVisibility(View.GONE);
                    }
                }
            }
        }
        return view;
    }

    private static class VideoHolder {
        private ImageView statusImage;
        private TextView nameText;
        private TextView downloadStatusText;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return chapters.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return chapters.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are just positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View view, ViewGroup viewGroup) {
        ChapterHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.dub_chapter_item, null);
            holder = new ChapterHolder();
            holder.chapterNameText = (TextView) view.findViewById(R.id.chapterNameText);
            view.setTag(holder);
        } else
            holder = (ChapterHolder) view.getTag();
        Chapter chapter = chapters.get(groupPosition);
        if (chapter != null)
            holder.chapterNameText.setText(chapter.getChapterName());
        return view;
    }

    private static class ChapterHolder {
        private TextView chapterNameText;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, including items not yet downloaded, so the list delivers
        // clicks for all of them.
        return true;
    }

}
