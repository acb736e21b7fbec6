/*
 * Builds one ViewPager page per question, showing the numbered subject, an optional image and an
 * option list whose height is stretched to fit every row. Tapping an option goes onItemClick →
 * selectOption, which resets every option's type to 2, marks the pick 3, and calls
 * resolveAnswerStates to grade it against the question's note. Grading sets the question's result
 * to 1 or 0 and marks matching options 1. The list is then redrawn and the activity's showResult
 * runs, and getItemPosition lets the activity's current page be rebuilt with its answer area
 * showing. Tapping the image opens an image screen with its URL.
 */
package com.brimera.MicroClassPhone.test.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.question.QuestionItem;
import com.brimera.MicroClassPhone.question.QuestionUserHistory;
import com.brimera.MicroClassPhone.test.ui.TestActivity;
import com.brimera.MicroClassPhone.test.ui.TestQuestionImageActivity;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.util.StringUtils;

import java.util.List;

/**
 * 问题的PagerAdapter
 * 
 */
public class QuestionPagerAdapter extends PagerAdapter implements
		OnClickListener, OnItemClickListener {

	private LayoutInflater inflater;
	private TestActivity activity;
	private List<QuestionUserHistory> questions;
	/**
	 * Built once in the constructor and shared by every page's image load.
	 */
	private DisplayImageOptions imageOptions;

	public QuestionPagerAdapter(TestActivity activity, List<QuestionUserHistory> questions) {
		this.activity = activity;
		// The caller's list itself is kept, so getCount and each bind read its current contents.
		this.questions = questions;
		inflater = LayoutInflater.from(activity);
		

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// RGB_565 uses 2 bytes per pixel with no alpha, and cacheInMemory keeps decoded images for
		// pages that are rebuilt later.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.cacheInMemory();
		builder.imageScaleType(ImageScaleType.EXACTLY);// 拉伸比例
		imageOptions = builder.build();
	}


	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are the inflated root views themselves, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Fills one page from the question at pos; a null entry leaves the inflated layout unfilled.
	 * Titles are 1-based, so pos 0 shows "1. " before the subject.
	 */
	private void bindQuestion(QuestionViewHolder holder, int pos) {
		QuestionUserHistory q = questions.get(pos);
		if (q != null) {
			holder.titleText.setText((pos + 1) + ". "
					+ q.getSubject());

			// The answer field serves as the image path here: when it is non-empty, the image area
			// and its progress bar are shown; otherwise the area is hidden.
			if (StringUtils.isNotEmpty(q.getAnswer())) {
				holder.imageContainer.setVisibility(View.VISIBLE);
				holder.loadingBar.setVisibility(View.VISIBLE);
			} else {
				holder.imageContainer.setVisibility(View.GONE);
			}
			
			// The URL is the "img_url" host plus that path. The same string goes in the image
			// view's tag, which onClick reads.
			ImageLoader.getInstance().displayImage(ApiPaths.getHost("img_url")
					+ q.getAnswer(), holder.questionImage,imageOptions);
			holder.questionImage.setTag(ApiPaths.getHost("img_url")
					+ q.getAnswer());

			// The question stored in the list's tag is how onItemClick finds which question a
			// tapped option belongs to.
			holder.optionList.setTag(q);
			ExamOptionAdapter adapter = new ExamOptionAdapter(activity, q,
					this);
			holder.optionList.setAdapter(adapter);

			// Result 1 or 0 counts as answered. The bottom area then shows the image URL field as
			// resolve text (or "无") and the note as the right answer.
			if (q.getResult() == 1 || q.getResult() == 0) {//判断是否作答过
				holder.bottomView.setVisibility(View.VISIBLE);
				if (StringUtils.isNotEmpty(q.getImageUrl())) {
					holder.resolveText.setText(q.getImageUrl());
				} else {
					holder.resolveText.setText("无");
				}
				if (StringUtils.isNotEmpty(q.getNote())) {
					holder.rightAnswerText.setVisibility(View.VISIBLE);
					holder.rightAnswerText.setText("【 答案 】 " + q.getNote());
				}else{
					holder.rightAnswerText.setVisibility(View.GONE);
				}
			} else {
				holder.bottomView.setVisibility(View.GONE);
			}
			// Runs after setAdapter, so the rows measured are this question's options.
			setListViewHeight(holder.optionList);
		}
	}
	
	/**
	 * Sizes the list to its full content: each row is built without a recycled view and measured
	 * unconstrained (0, 0 is UNSPECIFIED), then padding and the dividers between rows are added.
	 * Example: 4 rows of 60 px, 2 px dividers and 10 px top and bottom padding give 240 + 20 + 6 =
	 * 266.
	 */
	private void setListViewHeight(ListView listView) {
	    // 获取ListView对应的Adapter
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        return;
	    }
	    int totalHeight = 0;
	    for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
	        // listAdapter.getCount()返回数据项的数目
	        View listItem = listAdapter.getView(i, null, listView);
	        // 计算子项View 的宽高
	        listItem.measure(0, 0);
	        // 统计所有子项的总高度
	        totalHeight += listItem.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight + listView.getPaddingBottom()+listView.getPaddingTop()+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    // listView.getDividerHeight()获取子项间分隔符占用的高度
	    // params.height最后得到整个ListView完整显示需要的高度
	    listView.setLayoutParams(params);
	}

	/**
	 * The tag is the position set in instantiateItem. Returning POSITION_NONE for the activity's
	 * current index makes the pager destroy and re-create only that page on notifyDataSetChanged,
	 * so it is rebound with graded state; other pages keep their views.
	 */
	@Override
	public int getItemPosition(Object object) {
		View v = (View) object;
		int pos = (Integer) v.getTag();
		if (activity.getCurrentIndex() == pos) {
			return POSITION_NONE;
		}
		return POSITION_UNCHANGED;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The holder stays local, so a page is never rebound, only re-created through this method.
		View v = inflater.inflate(R.layout.exam_test_question_item, null);

		QuestionViewHolder holder = new QuestionViewHolder();
		holder.bottomView = v.findViewById(R.id.bottomView);
		holder.imageContainer = v.findViewById(R.id.questionImageView);
		holder.optionList = (ListView) v.findViewById(R.id.optionListView);
		holder.titleText = (TextView) v.findViewById(R.id.questionTitleText);
		holder.questionImage = (ImageView) v.findViewById(R.id.questionImage);
		holder.loadingBar = (ProgressBar) v
				.findViewById(R.id.loadingProgressBar);
		holder.rightAnswerText = (TextView) v
				.findViewById(R.id.questionRightAnswerText);
		holder.resolveText = (TextView) v
				.findViewById(R.id.questionResolveText);

		holder.optionList.setOnItemClickListener(this);
		holder.questionImage.setOnClickListener(this);
		
		// Must be set before the view is returned, since getItemPosition casts this tag to
		// Integer.
		v.setTag(position);
		bindQuestion(holder, position);
		container.addView(v);

		return v;
	}

	@Override
	public void onClick(View v) {
		// Only the question image registers this listener, so the tag is the URL string set in
		// bindQuestion.
		String imageUrl = (String) v.getTag();

		Intent intent = new Intent(activity, TestQuestionImageActivity.class);
		Bundle b = new Bundle();
		b.putString("url", imageUrl);
		intent.putExtras(b);
		activity.startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		QuestionUserHistory q = (QuestionUserHistory) parent.getTag();
		if (q == null) {
			return;
		}
		// Once a result of 1 or 0 is set, further taps are ignored, so the first pick is final.
		if(q.getResult() == 1 || q.getResult() == 0){
			return;
		}
		
		// Any exception from grading is printed and not rethrown.
		try {
			selectOption((ExamOptionAdapter) parent.getAdapter(), q, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	class QuestionViewHolder {
		public ListView optionList;
		public View bottomView;
		public TextView titleText;
		public ImageView questionImage;
		public ProgressBar loadingBar;
		public TextView rightAnswerText;
		public TextView resolveText;
		public View imageContainer;
	}

	/**
	 * optionId is the tapped row position. Out-of-range ids, a null item list or an already
	 * answered question return with no change. Resetting every option to 2 clears earlier marks;
	 * only a non-null pick with non-empty content is then marked 3.
	 */
	public void selectOption(ExamOptionAdapter adapter, QuestionUserHistory q,
			int optionId) {
		if (q.getItems() == null || optionId < 0
				|| optionId >= q.getItems().size()) {
			return;
		}
		if(q.getResult() == 1 || q.getResult() == 0){
			return;
		}
		for (QuestionItem option : q.getItems()) {
			if (option != null) {
				option.setType(2);
			}
		}
		
		QuestionItem option = q.getItems().get(optionId);
		if (option != null && StringUtils.isNotEmpty(option.getContent())
				&& option.getType() == 2) {
			option.setType(3);
		}
		
		// Grading must follow the marking, because resolveAnswerStates finds the pick by its type
		// 3.
		resolveAnswerStates(q);
		
		adapter.notifyDataSetChanged();

		activity.showResult();
	}
	
	/**
	 * Compares the first (up to three) characters of each option's content with the note using
	 * contains; content "A. Paris" gives "A. ", which contains note "A". The picked option (type
	 * 3) becomes 0 with result 0, upgraded to 1 with result 1 on a match. Other options become 1
	 * only on a match. Status 2 also pairs note "正确" with "√" and "错误" with "×". Other statuses
	 * leave the pick at 0. The loop stops at the first null or empty-content option.
	 */
	public void resolveAnswerStates(QuestionUserHistory q){
		
		for (QuestionItem option : q.getItems()) {
			if (option != null && !StringUtils.isEmpty(option.getContent())) {
				String first;
				if (option.getContent().length() > 3) {
					first = option.getContent().substring(0, 3);
				} else {
					first = option.getContent();
				}
				if (option.getType() == 3) {
					option.setType(0);
					q.setResult(0);
					if (q.getStatus() == 1) {
						if (first.contains(q.getNote())) {
							option.setType(1);
							q.setResult(1);
						} 
					} else if (q.getStatus() == 2) {
						if (first.contains(q.getNote())) {
							option.setType(1);
							q.setResult(1);
						} else if (q.getNote().equals("正确")
								&& first.equals("√")) {
							option.setType(1);
							q.setResult(1);
						} else if (q.getNote().equals("错误")
								&& first.equals("×")) {
							option.setType(1);
							q.setResult(1);
						} 
					}
				} else {
					if (q.getStatus() == 1) {
						if (first.contains(q.getNote())) {
							option.setType(1);
						} 
					} else if (q.getStatus() == 2) {
						if (first.contains(q.getNote())) {
							option.setType(1);
						} else if (q.getNote().equals("正确")
								&& first.equals("√")) {
							option.setType(1);
						} else if (q.getNote().equals("错误")
								&& first.equals("×")) {
							option.setType(1);
						} 
					}
				}
			}else{
				break;
			}
		}
	}

}
