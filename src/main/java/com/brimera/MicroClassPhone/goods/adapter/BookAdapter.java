/*
 * Shows a list of ResourceInfo goods two per row. getCount turns the item count into a row count,
 * and getView maps row position p to list indices 2p and 2p+1, filling a recycled two-slot row
 * held in a BookViewHolder. Each filled slot loads its cover through ImageLoader, shows the
 * bracketed part of the edition name and the price text, and stores its absolute list index as the
 * image view's tag. onClick reads that tag back and hands the matching item to the owning
 * GoodsStoreActivity's openGoodsDetail.
 */
package com.brimera.MicroClassPhone.goods.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.resource.ResourceInfo;
import com.brimera.MicroClassPhone.goods.GoodsStoreActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class BookAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Items per row; getView derives slot indices from it, while getCount and onClick are written
	 * for exactly two.
	 */
	private final int columnCount = 2;
	private GoodsStoreActivity activity;
	private LayoutInflater inflater;
	private List<ResourceInfo> books;
	/**
	 * Built once in the constructor and shared by every cover: RGB_565 bitmaps, in-memory caching
	 * and exact scaling.
	 */
	private DisplayImageOptions imageOptions;
	
	public BookAdapter(GoodsStoreActivity context, List<ResourceInfo> books)
	{
		this.activity = context;
		this.books = books;		
		this.inflater = LayoutInflater.from(activity);
		
		DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
		imageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);	
		imageOptionsBuilder.cacheInMemory();
		imageOptionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
		imageOptions = imageOptionsBuilder.build();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() 
	{
		//每行两本，奇数个时最后一行补空栏目
		int count = books.size();
		
		// Rounds the row count up: 5 items give 5/2+1 = 3 rows, 4 items give 2, and 0 items give
		// 0.
		if ((books != null) && (count % 2 == 0))
			count /= 2;
		else
			count = count / 2 + 1;
		
		return count;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		BookViewHolder viewHolder;
		// Inflates only when no recycled view is supplied; the holder rides in the view's tag so
		// reused rows skip the findViewById lookups.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.goods_item_bookstore, null);
			
			viewHolder = new BookViewHolder();
			viewHolder.rootView = convertView.findViewById(R.id.rootview);
			viewHolder.book0Group = convertView.findViewById(R.id.book0Group);
			viewHolder.book0Image = (ImageView) convertView.findViewById(R.id.book0ImageView);
			viewHolder.bottom0Label = (TextView) convertView.findViewById(R.id.bottom0Label);
			viewHolder.sample0Label = (TextView) convertView.findViewById(R.id.sample0Label);
			
			viewHolder.book1Group = convertView.findViewById(R.id.book1Group);
			viewHolder.book1Image = (ImageView) convertView.findViewById(R.id.book1ImageView);
			viewHolder.bottom1Label = (TextView) convertView.findViewById(R.id.bottom1Label);
			viewHolder.sample1Label = (TextView) convertView.findViewById(R.id.sample1Label);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (BookViewHolder) convertView.getTag();
		}
		
		int size = books.size(); 
		// Row 2 maps to list indices 4 and 5; an index at or past size leaves that slot null and
		// hidden.
		int index0 = position * columnCount;
		int index1 = index0 + 1;
		
		ResourceInfo book0 = null;
		if (index0 < size)
			book0 = books.get(index0);

		ResourceInfo book1 = null;
		if (index1 < size)
			book1 = books.get(index1);

		if (book0 != null)
		{
			// Set visible explicitly because a recycled row may have hidden this slot for an
			// earlier position.
			viewHolder.book0Group.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(book0.getUrl(), viewHolder.book0Image, imageOptions);
			viewHolder.bottom0Label.setText(trimBracketedTitle(book0.getEditionId()));
			// onClick reads this absolute index back; the adapter itself is the listener.
			viewHolder.book0Image.setTag(index0);
			viewHolder.book0Image.setOnClickListener(this);
			// title carries the sale price (GoodsListRequest.parseList fills it from gsale_price),
			// shown with the 元 suffix.
			String price=book0.getTitle()+"元";
			viewHolder.sample0Label.setText(price);
		}
		else
		{
			// INVISIBLE keeps the empty slot's space in the layout instead of collapsing it.
			viewHolder.book0Group.setVisibility(View.INVISIBLE);
		}
		
		if (book1 != null)
		{
			viewHolder.book1Group.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(book1.getUrl(), viewHolder.book1Image, imageOptions, null);
			viewHolder.bottom1Label.setText(trimBracketedTitle(book1.getEditionId()));
			viewHolder.book1Image.setTag(index1);
			viewHolder.book1Image.setOnClickListener(this);
			String price=book1.getTitle()+"元";
			viewHolder.sample1Label.setText(price);
		}
		else
		{
			viewHolder.book1Group.setVisibility(View.INVISIBLE);
		}
		
		// A row with neither item is collapsed entirely.
		if ((book0 == null) && (book1 == null))
		{
			viewHolder.rootView.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private String trimBracketedTitle(String title)
	{
		// Returns the span from the first 【 through the last 】 inclusive, e.g. "数学【人教版】上册" gives
		// "【人教版】"; without both brackets it returns an empty string.
		int startIndex = title.indexOf("【");
		int endIndex = title.lastIndexOf("】");
		if ((startIndex >= 0) && (endIndex >= 0))
			return title.substring(startIndex, endIndex + 1);
		
		return "";
	}

	/**
	 * Holds one row's views: the 0 fields are the left slot, the 1 fields the right slot.
	 */
	static class BookViewHolder
	{
		public View rootView;
		public View book0Group;
		public ImageView book0Image;
		public TextView bottom0Label;
		public TextView sample0Label;
		
		public View book1Group;
		public ImageView book1Image;
		public TextView bottom1Label;
		public TextView sample1Label;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The tag is the absolute list index set in getView, so both cases index books directly
		// with no row arithmetic.
		int index = (Integer)v.getTag();

		int viewId = v.getId();
		switch (viewId) {
		case R.id.book0ImageView:
			ResourceInfo book0 = books.get(index);
			activity.openGoodsDetail(book0);
			break;

		case R.id.book1ImageView:
			ResourceInfo book1 = books.get(index);
			activity.openGoodsDetail(book1);
			break;
		}
	}
}
