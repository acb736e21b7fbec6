/*
 * Presents a flat list of books as rows of two covers each in a list view. getCount turns the book
 * count into a row count, and getView maps row position to the book indices position*2 and
 * position*2+1, filling the two halves of one reused row layout through a view holder. Each cover
 * view stores its absolute book index as its tag, so the single onClick handler can find the book
 * and pass it to the owning activity's openBook. Covers load through the shared Universal Image
 * Loader singleton, using options built once in the constructor.
 */
package com.brimera.MicroClassPhone.tool.math;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.util.StringUtils;

import java.util.List;

public class BookGridAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Books per row; the row count in getCount and the index math in getView both derive from it.
	 */
	private final int COLUMNS = 2;
	private List<Book> books;
	private LayoutInflater inflater;
	private int titleColor;
	
	private DisplayImageOptions imageOptions;
	
	private MathTestEditionActivity activity;
	
	/**
	 * The list is kept by reference, so changes the activity makes to that same list show on the
	 * next redraw.
	 */
	public BookGridAdapter(MathTestEditionActivity activity, List<Book> books){
		this.books = books;
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		titleColor = activity.getResources().getColor(R.color.bookself_text_color_blue);
		
		// RGB_565 uses half the bytes per pixel of ARGB_8888, decoded bitmaps go into the memory
		// cache, and EXACTLY scales each image down to the target view's size.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.cacheInMemory();
		builder.imageScaleType(ImageScaleType.EXACTLY);
		this.imageOptions = builder.build();
	}
	
	@Override
	public int getCount() {
		// Rounds up so an odd last book still gets a row: 5 books give 5/2 = 2 with remainder 1,
		// so 3 rows; 4 books give 2 rows; an empty list gives 0.
		int length = books.size();
		if(length % COLUMNS == 0) {
			return length / COLUMNS;
		} else return length / COLUMNS + 1;
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binds one row: it inflates and caches the row's views on first use, then fills the left slot
	 * from books[position*2] and the right slot from books[position*2+1].
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) {
		BookViewHolder holder;
		// Inflates only when the list has no recycled row, caching the twelve child views in the
		// row's tag so later binds skip findViewById.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.bookshelf_item, null);
			holder = new BookViewHolder();
			holder.group0 = convertView.findViewById(R.id.book0Group);
			holder.cover0 = (ImageView)convertView.findViewById(R.id.book0ImageView);
			holder.title0 = (TextView)convertView.findViewById(R.id.book0TitleLabel);
			holder.sample0Label = (TextView)convertView.findViewById(R.id.sample0Label);
			holder.status0Label = (TextView)convertView.findViewById(R.id.downloadStatus0Label); 
			holder.startButton0 = (Button)convertView.findViewById(R.id.startDownload0Button); 
			holder.group1 = convertView.findViewById(R.id.book1Group);
			holder.cover1 = (ImageView)convertView.findViewById(R.id.book1ImageView);
			holder.title1 = (TextView)convertView.findViewById(R.id.book1TitleLabel);
			holder.sample1Label = (TextView)convertView.findViewById(R.id.sample1Label);
			holder.status1Label = (TextView)convertView.findViewById(R.id.downloadStatus1Label); 
			holder.startButton1 = (Button)convertView.findViewById(R.id.startDownload1Button); 
			convertView.setTag(holder);
		} else holder = (BookViewHolder)convertView.getTag();
		
		// Sample labels and download buttons are hidden on every bind and never shown here, so a
		// recycled row cannot keep them visible.
		holder.sample0Label.setVisibility(View.GONE);
		holder.sample1Label.setVisibility(View.GONE);
		holder.startButton0.setVisibility(View.GONE);
		holder.startButton1.setVisibility(View.GONE);
		
		
		int length = books.size();
		// Row 2 holds books 4 and 5. In the last row of an odd-length list, index1 equals the
		// size, so book1 stays null.
		int index0 = position * COLUMNS;
		int index1 = index0 + 1;
		
		Book book0 = null;;
		Book book1 = null;
		
		if(index0 < length) {
			book0 = books.get(index0);
		}
		if(index1 < length) {
			book1 = books.get(index1);
		}
		
		// book 0
		if(book0 != null) {
			holder.group0.setVisibility(View.VISIBLE);
			
			// onClick reads this index back. It is set on every bind because a recycled row still
			// carries the index of the row it showed before.
			holder.cover0.setTag(index0);
			holder.cover0.setOnClickListener(this);
		
			holder.status0Label.setTextColor(titleColor);
			holder.status0Label.setVisibility(View.VISIBLE);
			
			ImageLoader loader = ImageLoader.getInstance();
			loader.displayImage(book0.getCoverUrl(), holder.cover0, imageOptions);
			// With no cover URL the book name is shown in place of a picture; otherwise the title
			// is hidden so a recycled row shows no stale text.
			if(StringUtils.isEmpty(book0.getCoverUrl())) {
				holder.title0.setVisibility(View.VISIBLE);
				holder.title0.setText(book0.getBookName());
			} else holder.title0.setVisibility(View.GONE);
			
			holder.status0Label.setText("点击进入");
		} else {
			// INVISIBLE rather than GONE keeps the empty slot's space in the row layout.
			holder.group0.setVisibility(View.INVISIBLE);
		}
		
		//book 1
		if(book1 != null) {
			holder.group1.setVisibility(View.VISIBLE);
			
			holder.cover1.setOnClickListener(this);
			
			holder.status1Label.setTextColor(titleColor);
			
			
			// Same tagging as the left slot: the absolute index, reset on every bind.
			holder.cover1.setTag(index1);
			holder.status1Label.setVisibility(View.VISIBLE);

			ImageLoader loader = ImageLoader.getInstance();
			loader.displayImage(book1.getCoverUrl(), holder.cover1, imageOptions, null);
			if(StringUtils.isEmpty(book1.getCoverUrl())) {
				holder.title1.setVisibility(View.VISIBLE);
				holder.title1.setText(book1.getBookName());
			} else holder.title1.setVisibility(View.GONE);
			holder.status1Label.setText("点击进入");
			
		} else {
			holder.group1.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public void onClick(View view) {
		// The tag is the absolute book index set in getView. The size check skips the click if the
		// list has shrunk since the row was bound.
		int position = (Integer)view.getTag();
		switch(view.getId()) {
		case R.id.book0ImageView:
			if(position < books.size()) {
				Book book = books.get(position);
				this.activity.openBook(book);
			}
			break;
		case R.id.book1ImageView:
			if(position < books.size()) {
				Book book = books.get(position);
				this.activity.openBook(book);
			}
			break;
		}
	}
	
	/**
	 * Caches the child views for both slots of one row; it is stored as the row view's tag.
	 */
	static class BookViewHolder {
		public View group0;
		public ImageView cover0;
		private TextView title0;
		private TextView sample0Label;
		
		private TextView status0Label;
		private Button startButton0;
		
		public View group1;
		public ImageView cover1;
		private TextView title1;
		private TextView sample1Label;
		
		private TextView status1Label;
		private Button startButton1;
	}
}
