/*
 * Binds a list of chapters to an expandable list. Each chapter is a group row showing its name,
 * and each of its videos is a child row with an icon, a name and a status label. Group and child
 * rows reuse inflated views through small holder objects kept in the view tag. The child label
 * depends on the mode string given at construction. When isDownloadMode is set, a checkbox icon
 * replaces the status icon. Both are read on every bind.
 */
package com.brimera.MicroClassPhone.vod.chapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.download.Chapter;
import com.brimera.MicroClassPhone.data.download.VideoItem;

import java.util.List;

public class ChapterListAdapter extends BaseExpandableListAdapter {
	
	private LayoutInflater inflater;
	private List<Chapter> chapters;
	
	private int selectedColor;	
	private int darkGrayColor;
	private int blackColor;
	
	/**
	 * Compared with "n" on every child bind, so it must not be null once rows are drawn.
	 */
	private String mode;
	/**
	 * Public flag read on each child bind; rows drawn after it changes show checkboxes instead of
	 * status icons.
	 */
	public boolean isDownloadMode;
	
	public ChapterListAdapter(Context context, List<Chapter> chapters, String chapterType){
		this.chapters = chapters;
		this.mode = chapterType;
		
		inflater = LayoutInflater.from(context);
		
		// The three colors are looked up once here and reused for every status label.
		selectedColor = context.getResources().getColor(R.color.list_text_color_selected);
		
		darkGrayColor = context.getResources().getColor(R.color.darkGray);
		blackColor = context.getResources().getColor(R.color.black);
	}	
 
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// A null chapter, or a chapter without a video list, yields null instead of a child.
		Chapter chapter = chapters.get(groupPosition);
		if (chapter != null){
			List<VideoItem> videoList = chapter.getVideos();
			if (videoList != null){
				return videoList.get(childPosition);
			}
		}
		
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are unique only within a group, since every group restarts at 0; hasStableIds
		// reports false accordingly.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Falls back to 0 for a null chapter or video list, so such a chapter expands to nothing.
		Chapter chapter = chapters.get(groupPosition);
		if (chapter != null){
			List<VideoItem> videoList = chapter.getVideos();
			if (videoList != null){
				return videoList.size();
			}
		}
		
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder = null;
		
		// A fresh row caches its three views in a holder stored as the tag; recycled rows read
		// that holder back instead of searching the layout again.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.vod_chapter_video_item, null);
			viewHolder = new ChildViewHolder();
			
			viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.statusImage);
			viewHolder.videoNameText = (TextView) convertView.findViewById(R.id.videoNameText);
			viewHolder.videoStatusText = (TextView) convertView.findViewById(R.id.videoDownloadStatusText);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ChildViewHolder) convertView.getTag();
		}
		
		Chapter chapter = chapters.get(groupPosition);
		if (chapter != null){
			List<VideoItem> videoList = chapter.getVideos();
			if (videoList != null){
				VideoItem video = videoList.get(childPosition);
				if (video != null){
					// Reset to visible first because locked rows and download mode hide this
					// label, and a recycled row would otherwise stay hidden.
					viewHolder.videoStatusText.setVisibility(View.VISIBLE);
					viewHolder.videoNameText.setText(video.getVideoName());
					
					if (mode.equals("n")){
						if (video.isFinished()){
							// Float division scaled to a percent: position 450 of 1000 gives 45
							// and shows "45%", while 995 of 1000 gives 99.5 and takes the first
							// label. A zero duration gives Infinity, which takes the first label.
							// With a zero position it gives NaN instead, which fails the test and
							// casts to 0.
							float rate = (float)video.getPosition() / video.getDuration();
							rate *= 100;
							
							viewHolder.videoStatusText.setTextColor(selectedColor);
							viewHolder.statusImage.setImageResource(R.drawable.vod_video_icon_last);
							
							if (rate >= 99){
								viewHolder.videoStatusText.setText("已学完");
							}else {
								viewHolder.videoStatusText.setText(String.valueOf((int)rate) + "%");
							}
						}else{
							// Unfinished videos show the play icon and a label picked by their
							// download tag; each listed tag value has its own text and color, and
							// any other value empties the label.
							viewHolder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
							if (video.getDownloadTag() == 1){
								viewHolder.videoStatusText.setText("已下载");
								viewHolder.videoStatusText.setTextColor(blackColor);
								
							}else if (video.getDownloadTag() == 4){
								viewHolder.videoStatusText.setText("暂停");
								viewHolder.videoStatusText.setTextColor(darkGrayColor);
								
							}else if (video.getDownloadTag() == 2){
								// A status outside 0 to 100 is shown as 0%.
								if (video.getStatus() < 0 || video.getStatus() > 100){
									viewHolder.videoStatusText.setText("0%");
									viewHolder.videoStatusText.setTextColor(blackColor);
								}else {
									viewHolder.videoStatusText.setText(video.getStatus() + "%");	
									viewHolder.videoStatusText.setTextColor(blackColor);
								}								
								
							}else if (video.getDownloadTag() == 3){
								viewHolder.videoStatusText.setText("等待中");
								viewHolder.videoStatusText.setTextColor(darkGrayColor);
								
							}else if (video.getDownloadTag() == 0){
								viewHolder.videoStatusText.setText("点击下载");
								viewHolder.videoStatusText.setTextColor(darkGrayColor);
							}else{
								viewHolder.videoStatusText.setText("");
							}
						}						
					}else{
						if (groupPosition < 1 && childPosition < 2){ // 第一章节前两个视频可以试听
							viewHolder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
							viewHolder.videoStatusText.setText("点击播放");
							viewHolder.videoStatusText.setTextColor(darkGrayColor);
						}else {
							// Every other row in this mode hides its label and shows the lock
							// icon.
							viewHolder.videoStatusText.setVisibility(View.GONE);
							viewHolder.statusImage.setImageResource(R.drawable.vod_video_icon_lock);
						}
					}
					
					// 下载模式带选择框
					if (isDownloadMode){
						// Runs after the mode branch, so the checkbox replaces whatever status
						// icon was set above, following the video's selected flag.
						if (video.isSelected()){
							viewHolder.statusImage.setImageResource(R.drawable.vod_download_checked);
						}else {
							viewHolder.statusImage.setImageResource(R.drawable.vod_download_unchecked);
						}
						
						// Tag 0 rows drop the label in download mode, leaving only the checkbox
						// and the name.
						if (video.getDownloadTag() == 0){
							viewHolder.videoStatusText.setVisibility(View.GONE);
						}
					}
				}
			}
		}	
		
		return convertView;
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
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;
		if (convertView == null){
			convertView = inflater.inflate(R.layout.vod_chapter_item, null);
			viewHolder = new GroupViewHolder();
			
			viewHolder.chapterNameText = (TextView) convertView.findViewById(R.id.chapterNameText);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		
		Chapter chapter = chapters.get(groupPosition);
		if (chapter != null){
			viewHolder.chapterNameText.setText(chapter.getChapterName());
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class GroupViewHolder{
		public TextView chapterNameText;
	}
	
	static class ChildViewHolder{
		public ImageView statusImage;
		public TextView videoNameText;
		public TextView videoStatusText;
	}
}
