/*
 * Lays out test results as a grid in which each list row holds four question cells, and row p
 * covers questions 4p to 4p+3. Each cell shows the question's 1-based number and, from its result,
 * a right or error image, or neither when the result is 2. Cells past the end of the list are made
 * invisible. Each cell's container carries the flat question index as a tag, and a tap passes it
 * to the activity's openQuestion.
 */
package com.brimera.MicroClassPhone.test.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.question.QuestionUserHistory;
import com.brimera.MicroClassPhone.test.ui.TestResultActivity;

import java.util.List;

public class ResultOptionAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Must match the four cell groups (0 to 3) in the row layout and ViewHolder; getCount and
	 * getView both divide and multiply by it.
	 */
	private static final int ITEMS_PER_ROW = 4;
	private LayoutInflater inflater;
	private TestResultActivity activity;
	private List<QuestionUserHistory> items;

	public ResultOptionAdapter(TestResultActivity activity,List<QuestionUserHistory> items) {
		this.activity = activity;
		this.items = items;
		inflater = LayoutInflater.from(activity);
	}

	
	/**
	 * Row count is the question count divided by four, rounded up: 8 questions give 2 rows, 10
	 * give 2 + 1 = 3, and an empty list gives 0.
	 */
	@Override
	public int getCount() {
		int itemCount = items.size();
		if (items != null && itemCount % ITEMS_PER_ROW == 0) {
			return (items != null) ? itemCount / ITEMS_PER_ROW : 0;
		}

		return (items != null) ? itemCount / ITEMS_PER_ROW + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		// The row position is passed as is to getQuestionAt, which takes a flat question index.
		return getQuestionAt(position);
	}
	
	public QuestionUserHistory getQuestionAt(int index) {
		return (items != null) ? items.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// Cell views are looked up once per inflated row and kept in its tag, so recycled rows
		// skip findViewById.
		if (v == null) {
			v = inflater.inflate(R.layout.exam_test_result_option_item, null);
			holder = new ViewHolder();
			holder.indexDivider0 = v.findViewById(R.id.questionIndexDivider0);
			holder.indexImage0 = (ImageView) v
					.findViewById(R.id.questionIndexImage0);
			holder.indexText0 = (TextView) v
					.findViewById(R.id.questionIndexText0);
			holder.indexView0 = v.findViewById(R.id.questionIndexView0);

			holder.indexDivider1 = v.findViewById(R.id.questionIndexDivider1);
			holder.indexImage1 = (ImageView) v
					.findViewById(R.id.questionIndexImage1);
			holder.indexText1 = (TextView) v
					.findViewById(R.id.questionIndexText1);
			holder.indexView1 = v.findViewById(R.id.questionIndexView1);

			holder.indexDivider2 = v.findViewById(R.id.questionIndexDivider2);
			holder.indexImage2 = (ImageView) v
					.findViewById(R.id.questionIndexImage2);
			holder.indexText2 = (TextView) v
					.findViewById(R.id.questionIndexText2);
			holder.indexView2 = v.findViewById(R.id.questionIndexView2);

			holder.indexDivider3 = v.findViewById(R.id.questionIndexDivider3);
			holder.indexImage3 = (ImageView) v
					.findViewById(R.id.questionIndexImage3);
			holder.indexText3 = (TextView) v
					.findViewById(R.id.questionIndexText3);
			holder.indexView3 = v.findViewById(R.id.questionIndexView3);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		if (items != null) {
			int itemCount = items.size();
			// Row 2 covers indices 8, 9, 10 and 11, one per cell.
			int firstIndex = position * ITEMS_PER_ROW;
			int secondIndex = firstIndex + 1;
			int thirdIndex = firstIndex + 2;
			int fourthIndex = firstIndex + 3;

			// Indices past the end of the list yield null, which hides that cell below.
			QuestionUserHistory itemFirst = (firstIndex < itemCount) ? items
					.get(firstIndex) : null;
			QuestionUserHistory itemSecond = (secondIndex < itemCount) ? items
					.get(secondIndex) : null;
			QuestionUserHistory itemThird = (thirdIndex < itemCount) ? items
					.get(thirdIndex) : null;
			QuestionUserHistory itemFourth = (fourthIndex < itemCount) ? items
					.get(fourthIndex) : null;

			// Each bind makes the cell, image and divider visible before the result check may hide
			// them, because a recycled row can still carry the hidden state of an earlier bind.
			// Labels are 1-based, so secondIndex (firstIndex + 1) labels the first cell: row 2
			// shows 9.
			if (itemFirst != null) {
				holder.indexView0.setVisibility(View.VISIBLE);
				holder.indexText0.setText(String.valueOf(secondIndex));
				holder.indexImage0.setVisibility(View.VISIBLE);
				holder.indexDivider0.setVisibility(View.VISIBLE);
				// Result 1 shows the right image and 0 the error image; 2 hides both image and
				// divider, and any other value changes neither.
				if(itemFirst.getResult() == 1){
					holder.indexImage0.setImageResource(R.drawable.exam_image_right);
				}else if (itemFirst.getResult() == 0){
					holder.indexImage0.setImageResource(R.drawable.exam_image_error);
				}else if (itemFirst.getResult() == 2){
					holder.indexImage0.setVisibility(View.GONE);
					holder.indexDivider0.setVisibility(View.GONE);
				}
				// The 0-based flat index stored here is what onClick hands to the activity.
				holder.indexView0.setTag(firstIndex);
				holder.indexView0.setOnClickListener(this);
			} else {
				// INVISIBLE rather than GONE keeps the empty cell's space, so the cells before it
				// keep their places.
				holder.indexView0.setVisibility(View.INVISIBLE);
			}

			if (itemSecond != null) {
				holder.indexView1.setVisibility(View.VISIBLE);
				// The label is secondIndex + 1, so index 9 on row 2 shows 10. The same rules as
				// the first cell apply.
				holder.indexText1.setText(String.valueOf(secondIndex + 1));
				holder.indexImage1.setVisibility(View.VISIBLE);
				holder.indexDivider1.setVisibility(View.VISIBLE);
				if(itemSecond.getResult() == 1){
					holder.indexImage1.setImageResource(R.drawable.exam_image_right);
				}else if (itemSecond.getResult() == 0){
					holder.indexImage1.setImageResource(R.drawable.exam_image_error);
				}else if (itemSecond.getResult() == 2){
					holder.indexImage1.setVisibility(View.GONE);
					holder.indexDivider1.setVisibility(View.GONE);
				}
				holder.indexView1.setTag(secondIndex);
				holder.indexView1.setOnClickListener(this);
			} else {
				holder.indexView1.setVisibility(View.INVISIBLE);
			}

			// The third and fourth cells repeat the same steps with their own index and a label of
			// index + 1.
			if (itemThird != null) {
				holder.indexView2.setVisibility(View.VISIBLE);
				holder.indexText2.setText(String.valueOf(thirdIndex + 1));
				holder.indexImage2.setVisibility(View.VISIBLE);
				holder.indexDivider2.setVisibility(View.VISIBLE);
				if(itemThird.getResult() == 1){
					holder.indexImage2.setImageResource(R.drawable.exam_image_right);
				}else if (itemThird.getResult() == 0){
					holder.indexImage2.setImageResource(R.drawable.exam_image_error);
				}else if (itemThird.getResult() == 2){
					holder.indexImage2.setVisibility(View.GONE);
					holder.indexDivider2.setVisibility(View.GONE);
				}
				holder.indexView2.setTag(thirdIndex);
				holder.indexView2.setOnClickListener(this);
			} else {
				holder.indexView2.setVisibility(View.INVISIBLE);
			}

			if (itemFourth != null) {
				holder.indexView3.setVisibility(View.VISIBLE);
				holder.indexText3.setText(String.valueOf(fourthIndex + 1));
				holder.indexImage3.setVisibility(View.VISIBLE);
				holder.indexDivider3.setVisibility(View.VISIBLE);
				if(itemFourth.getResult() == 1){
					holder.indexImage3.setImageResource(R.drawable.exam_image_right);
				}else if (itemFourth.getResult() == 0){
					holder.indexImage3.setImageResource(R.drawable.exam_image_error);
				}else if (itemFourth.getResult() == 2){
					holder.indexImage3.setVisibility(View.GONE);
					holder.indexDivider3.setVisibility(View.GONE);
				}
				holder.indexView3.setTag(fourthIndex);
				holder.indexView3.setOnClickListener(this);
			} else {
				holder.indexView3.setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}

	/**
	 * Holds one group per cell (container, number text, divider and result image), with suffixes 0
	 * to 3 in cell order.
	 */
	static class ViewHolder {
		public View indexView0;
		public TextView indexText0;
		public View indexDivider0;
		public ImageView indexImage0;

		public View indexView1;
		public TextView indexText1;
		public View indexDivider1;
		public ImageView indexImage1;

		public View indexView2;
		public TextView indexText2;
		public View indexDivider2;
		public ImageView indexImage2;

		public View indexView3;
		public TextView indexText3;
		public View indexDivider3;
		public ImageView indexImage3;
	}

	@Override
	public void onClick(View v) {
		// The tag is the Integer set in getView, the 0-based index into the question list.
		int index = (Integer)v.getTag();
		activity.openQuestion(index);
	}
}
