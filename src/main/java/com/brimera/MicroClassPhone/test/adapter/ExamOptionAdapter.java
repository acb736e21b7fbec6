/*
 * List adapter that draws the answer options of one QuestionUserHistory question. Each row shows
 * the option's content and takes its icon, text color and background from the option's type value.
 * A row with empty content or a null option hides both icon and text. Views are inflated once, and
 * their child views are cached in an OptionViewHolder stored in the view's tag.
 */
package com.brimera.MicroClassPhone.test.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.question.QuestionItem;
import com.brimera.MicroClassPhone.question.QuestionUserHistory;
import com.util.StringUtils;

public class ExamOptionAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Supplies both the option list and the result value; getItems must not return null, since
	 * getCount calls size on it.
	 */
	private QuestionUserHistory question;

	private Resources resources;

	public ExamOptionAdapter(Context context, QuestionUserHistory question, QuestionPagerAdapter pagerAdapter){
		this.question = question;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
	}
	
	@Override
	public int getCount() {
		return question.getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return question.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.exam_test_question_option_item, null);
		}
		
		// The holder is checked through the tag, not through convertView being null, so any view
		// without a holder gets one.
		OptionViewHolder holder = (OptionViewHolder) convertView.getTag();
		if(holder == null){
			holder = new OptionViewHolder();
			holder.itemView = (ViewGroup) convertView.findViewById(R.id.optionItemView);
			holder.valueText = (TextView) convertView.findViewById(R.id.valueText);
			holder.icon = (ImageView) convertView.findViewById(R.id.iconImage);
			
			convertView.setTag(holder);
		}

		// Tags the icon with its row position so code handling the icon can tell which option it
		// belongs to.
		holder.icon.setTag(Integer.valueOf(position));

		// A result of 0 or 1 makes the row non-clickable; other results leave clickability as it
		// was.
		if(question.getResult() == 0 || question.getResult() == 1){
			convertView.setClickable(false);
		}

		QuestionItem item = question.getItems().get(position);
		if(item != null){
			if(StringUtils.isNotEmpty(item.getContent())){
				holder.icon.setVisibility(View.VISIBLE);
				holder.valueText.setVisibility(View.VISIBLE);
				holder.valueText.setText(item.getContent());
			}else{
				holder.icon.setVisibility(View.GONE);
				holder.valueText.setVisibility(View.GONE);
			}

			// Type 2 uses the plain option style, 1 the "right" style, 0 the "wrong" style and 3
			// the "selected" style. Any other value keeps the row's previous icon, color and
			// background.
			int isRight = (question.getItems().get(position)).getType();
			if(isRight == 2){
				holder.icon.setImageResource(R.drawable.exam_single);
				holder.valueText.setTextColor(resources.getColor(R.color.black));
				holder.itemView.setBackgroundResource(R.drawable.exam_option_item_bg);
			}else if(isRight == 1){
				holder.icon.setImageResource(R.drawable.exam_icon_single_right);
				holder.valueText.setTextColor(resources.getColor(R.color.exam_option_item_right_color));
				holder.itemView.setBackgroundResource(R.drawable.exam_option_item_right_bg);
			}else if(isRight == 0){
				holder.icon.setImageResource(R.drawable.exam_icon_single_error);
				holder.valueText.setTextColor(resources.getColor(R.color.exam_option_item_wrong_color));
				holder.itemView.setBackgroundResource(R.drawable.exam_option_item_wrong_bg);
			}else if(isRight == 3){
				holder.icon.setImageResource(R.drawable.exam_icon_single_selected);
				holder.valueText.setTextColor(resources.getColor(R.color.exam_option_item_selected_color));
				holder.itemView.setBackgroundResource(R.drawable.exam_option_item_selected_bg);
			}
		}else{
			// A null option hides the icon and text but leaves the background as it was.
			holder.icon.setVisibility(View.GONE);
			holder.valueText.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Caches the row container, text and icon of one option row.
	 */
	public class OptionViewHolder{
		public ViewGroup itemView;
		public TextView valueText;
		public ImageView icon;
	}
}
