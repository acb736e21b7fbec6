/*
 * Feeds the chapter list view from a list of BookItem rows, numbering each title and picking a
 * status icon for it. Rows are inflated once and reused through a ViewHolder kept in the view's
 * tag. The owning screen changes currentPosition directly and then calls notifyDataSetChanged, so
 * the bold title and current-chapter icon move to the new row.
 */
package com.brimera.MicroClassPhone.tool.ebook;

import android.app.Activity;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;

import java.util.List;

public class ContentsAdapter extends BaseAdapter {
	
	/**
	 * Caches the two child views of a row so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView titleText;
		public ImageView statusImage;
	}
	
	private LayoutInflater inflater;
	private List<BookItem> books;
	/**
	 * Index of the chapter being played; it is public so the activity can update it before a
	 * redraw.
	 */
	public int currentPosition;
	private int textColor;
	
	public ContentsAdapter(Activity context, List<BookItem> data, int position) {
		books = data;
		inflater = LayoutInflater.from(context);
		textColor = context.getResources().getColor(R.color.list_text_color);
		currentPosition = position;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (books != null) {
			count = books.size();
		}
		return count;
	}

	public BookItem getBook(int location) {
		BookItem item = null;
		if (books != null) {
			item = books.get(location);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return getBook(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.yuwen_item_contents, null);
			holder = new ViewHolder();
			holder.titleText = (TextView) convertView
					.findViewById(R.id.unitNameText);
			holder.statusImage = (ImageView) convertView
					.findViewById(R.id.statusImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (books != null) {
			BookItem item = books.get(position);
			holder.titleText.setTextColor(textColor);
			// Titles are numbered from 1: position 2 with title "Spring" shows "3.Spring".
			holder.titleText.setText((position + 1)+"."+item.getTitle());
			TextPaint tnp = holder.titleText.getPaint();
			// Bold is set in both branches because a recycled row may still carry bold from the
			// row it showed before.
			if (currentPosition == position) {
				holder.statusImage
						.setImageResource(R.drawable.vod_video_icon_last);
				tnp.setFakeBoldText(true);
			} else {
				tnp.setFakeBoldText(false);
				if (item.getStatus().equals("0")) {
					holder.statusImage
							.setImageResource(R.drawable.vod_video_icon_lock);
				} else {
					holder.statusImage
							.setImageResource(R.drawable.vod_video_icon_play);
				}
			}
		}
		return convertView;
	}
}
