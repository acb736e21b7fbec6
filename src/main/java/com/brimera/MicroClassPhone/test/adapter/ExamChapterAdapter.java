/*
 * Adapter for an expandable list where each group is a QuestionBook and its children are that
 * book's QuestionChapter sections. Group rows show the book's edition id. Child rows show the
 * section name, a finished or not-done icon and, when a username is stored, a mastery label. Row
 * views are recycled through small holder objects kept in each view's tag, and a null book or null
 * section list counts as having no children.
 */
package com.brimera.MicroClassPhone.test.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.question.QuestionBook;
import com.brimera.MicroClassPhone.question.QuestionChapter;
import com.base.PreferenceHelper;
import com.util.StringUtils;

import java.util.List;

public class ExamChapterAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<QuestionBook> chapters;
	/**
	 * Set once in the constructor from the stored username, so a later login or logout does not
	 * change an adapter that already exists.
	 */
	private boolean showProgress = false;	//是否显示掌握程度
	/**
	 * Both colors are resolved once here, so binding a row does not look up resources.
	 */
	private int selectedColor;
	private int normalColor;

	public ExamChapterAdapter(Context context, List<QuestionBook> chapters){
		this.chapters = chapters;
		inflater = LayoutInflater.from(context);
		selectedColor = context.getResources().getColor(R.color.list_text_color_selected);
		normalColor = context.getResources().getColor(R.color.darkGray);

		String username = PreferenceHelper.getInstance().getString("username");
		if(StringUtils.isNotEmpty(username)){		//用户如果已经登录，则显示掌握程度
			showProgress = true;
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// groupPosition must index into chapters; a null book or a null section list gives null.
		QuestionBook chapter = chapters.get(groupPosition);
		if(chapter != null){
			List<QuestionChapter> sections = chapter.getChapters();
			if(sections != null){
				return sections.get(childPosition);
			}
		}

		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		QuestionBook chapter = chapters.get(groupPosition);
		if(chapter != null){
			List<QuestionChapter> sections = chapter.getChapters();
			if(sections != null){
				return sections.size();
			}
		}

		// Returning 0 for a null book or list keeps the list from asking for child views of that
		// group.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;

		// Views are inflated and looked up only for a new row, and recycled rows take their holder
		// back from the tag.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.exam_chapter_section_item, null);

			holder = new ChildViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.statusImage);
			holder.nameText = (TextView) convertView.findViewById(R.id.sectionNameText);
			holder.percentText = (TextView) convertView.findViewById(R.id.sectionPercentText);

			convertView.setTag(holder);
		}else{
			holder = (ChildViewHolder) convertView.getTag();
		}

		QuestionBook chapter = chapters.get(groupPosition);
		if(chapter != null){
			List<QuestionChapter> sections = chapter.getChapters();
			if(sections != null){
				QuestionChapter section = sections.get(childPosition);
				if(section != null){
					holder.nameText.setText(section.getSectionName());

					if(section.isFinished()){
						holder.icon.setImageResource(R.drawable.exam_icon_last);
					}else{
						holder.icon.setImageResource(R.drawable.exam_icon_undo);
					}

					// For example, 0 or below shows "未掌握" in the normal color, 45 shows "45%"
					// highlighted and 100 shows "已掌握" highlighted. Values above 100 match no
					// branch, so the row keeps the text and color it had before.
					if(showProgress){
						if(section.getPercent() <= 0){
							holder.percentText.setText("未掌握");
							holder.percentText.setTextColor(normalColor);
						}else if(section.getPercent() > 0 && section.getPercent() < 100){
							holder.percentText.setText(section.getPercent() + "%");
							holder.percentText.setTextColor(selectedColor);
						}else if(section.getPercent() == 100){
							holder.percentText.setText("已掌握");
							holder.percentText.setTextColor(selectedColor);
						}
					}else{
						// Clears the label so a recycled row does not keep a percentage from
						// another section.
						holder.percentText.setText("");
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
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;

		if(convertView == null){
			convertView = inflater.inflate(R.layout.exam_chapter_item, null);

			holder = new GroupViewHolder();
			holder.chapterNameText = (TextView) convertView.findViewById(R.id.chapterNameText);

			convertView.setTag(holder);
		}else{
			holder = (GroupViewHolder) convertView.getTag();
		}

		QuestionBook chapter = chapters.get(groupPosition);
		if(chapter != null){
			// The group label is taken from getEditionId.
			holder.chapterNameText.setText(chapter.getEditionId());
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

	/**
	 * Caches the child row's views so recycled rows skip findViewById.
	 */
	static class ChildViewHolder{
		public ImageView icon;
        public TextView nameText;
        public TextView percentText;
	}

	static class GroupViewHolder{
		public TextView chapterNameText;
	}
}
