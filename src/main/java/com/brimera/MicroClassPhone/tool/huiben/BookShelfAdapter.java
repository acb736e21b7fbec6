/*
 * Shows books two to a row on a shelf. Covers load by URL through Universal Image Loader, and a
 * status label reflects each book's open flag and download state. The adapter is the click and
 * long-click listener for every cover and download button. Each of those views carries its book's
 * list index as a tag, which the handlers use to find the Book and hand it to HuibenActivity for
 * opening, downloading or deleting.
 */
package com.brimera.MicroClassPhone.tool.huiben;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.util.StringUtils;

import java.util.List;

public class BookShelfAdapter extends BaseAdapter implements OnClickListener , OnLongClickListener{
	
	/**
	 * Used only by getCount; getView places two books per row by its own arithmetic.
	 */
	private final int columns = 2;
	private List<Book> books;
	private LayoutInflater inflater;
	private HuibenActivity activity;
	
	private int textColorGreen;
	private int textColorBlue;
	/**
	 * Shared by every cover: RGB_565 bitmaps, memory caching and exact scaling.
	 */
	private DisplayImageOptions displayOptions;

	public BookShelfAdapter(Context context, List<Book> books,HuibenActivity activity) {
		this.books = books;
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		textColorBlue = context.getResources().getColor(R.color.bookself_text_color_blue);
		textColorGreen = context.getResources().getColor(R.color.bookself_text_color_green);
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
		b.bitmapConfig(Bitmap.Config.RGB_565);
		b.cacheInMemory();
		b.imageScaleType(ImageScaleType.EXACTLY);
		displayOptions = b.build();
	}
	
    @Override  
    public int getCount() {  
    	// Rows are the book count divided by two, rounded up: 5 books give 2 + 1 = 3 rows, and 4
    	// books give 2.
    	int count = books.size();
    	if(books == null || count % columns != 0){
    		return books != null ? (count/columns + 1) : 0;
    	}
        return books != null ? count / columns : 0;  
    }

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView; 
		BookViewHolder holder = null;
		// A holder is built only when a row is inflated, then kept in the view's tag so recycled
		// rows skip the findViewById lookups.
		if(convertView == null){
			view = inflater.inflate(R.layout.huiben_bookshelf_item, null);
			holder = new BookViewHolder();
			holder.group0 = view.findViewById(R.id.book0Group);
			holder.cover0 = (ImageView) view.findViewById(R.id.book0ImageView);
			holder.status0 = (TextView) view.findViewById(R.id.downloadStatus0Label);
			holder.download0 = (Button) view.findViewById(R.id.startDownload0Button);
			
			holder.group1 = view.findViewById(R.id.book1Group);
			holder.cover1 = (ImageView) view.findViewById(R.id.book1ImageView);
			holder.status1= (TextView) view.findViewById(R.id.downloadStatus1Label);
			holder.download1 = (Button) view.findViewById(R.id.startDownload1Button);
			
			view.setTag(holder);
		}else{
			holder = (BookViewHolder)view.getTag(); 
		}
		
		int count = books.size();
		Book book0 = null;
		Book book1 = null;
		// Row p shows books 2p and 2p+1. Row 2 of a 5-book list gets index 4 and no index 5, so
		// its right slot is hidden.
		int index0 = position * 2;
		int index1 = position * 2 + 1;
		if(index0 < count){
			book0 = books.get(index0);
		}
		if(index1 < count){
			book1 = books.get(index1);
		}
		
		if(book0 != null){
			holder.group0.setVisibility(View.VISIBLE);
			// The cover URL is the picture book host plus /ebook/, the cover name and .jpg.
			String url = ApiPaths.getHost("d_picturebook_url") + "/ebook/" + book0.getCoverName() + ".jpg";
			ImageLoader.getInstance().displayImage(url, holder.cover0, displayOptions);
			// The tag carries the book's list index for onClick and onLongClick.
			holder.cover0.setTag(index0);
			holder.cover0.setOnClickListener(this);
			// A book whose open value is "0" shows no status or download button and ignores long
			// presses.
			if(book0.getOpen().equals("0")){
				holder.status0.setVisibility(View.INVISIBLE);
				holder.download0.setVisibility(View.INVISIBLE);
				holder.cover0.setOnLongClickListener(null);
			}else{
				holder.status0.setVisibility(View.VISIBLE);
				holder.cover0.setOnLongClickListener(this);
				holder.status0.setTextColor(textColorBlue);
				// State 1 hides the download button; the downloaded label is written only when a
				// file path is recorded.
				if(book0.getDownloadState() == 1){
					holder.download0.setVisibility(View.INVISIBLE);
					if(StringUtils.isNotEmpty(book0.getFilePath()))
						holder.status0.setText("已下载");
				}else{
					holder.download0.setVisibility(View.VISIBLE);
					holder.download0.setOnClickListener(this);
					
					holder.download0.setOnLongClickListener(this);
					// The index tag is set together with the listeners, so the handlers can always
					// read it.
					holder.download0.setTag(index0);
					// States 2 and 5 show the progress percent, 4 offers to resume, 3 shows
					// waiting, and 0 or any other value shows the play label.
					if(book0.getDownloadState() == 2 || book0.getDownloadState() == 5){
						holder.status0.setText("下载中 " + book0.getProgress() + " %");
					}else if(book0.getDownloadState() == 4){
						holder.status0.setText("继续下载");
					}else if(book0.getDownloadState() == 0){
						holder.status0.setText("点击播放");
					}else if(book0.getDownloadState() == 3){
						holder.status0.setText("等待下载");
					}else{
						holder.status0.setText("点击播放");
					}
						
				}
			}
		}else{
			// INVISIBLE keeps the slot's space in the row.
			holder.group0.setVisibility(View.INVISIBLE);
		}
		// The right slot follows the same rules with index 2p+1 and its own views.
		if(book1 != null){
			holder.group1.setVisibility(View.VISIBLE);
			String url = ApiPaths.getHost("d_picturebook_url") + "/ebook/" + book1.getCoverName() + ".jpg";
			ImageLoader.getInstance().displayImage(url, holder.cover1, displayOptions, null);
			holder.cover1.setOnClickListener(this);
			holder.cover1.setTag(index1);
			if(book1.getOpen().equals("0")){
				holder.status1.setVisibility(View.INVISIBLE);
				holder.download1.setVisibility(View.INVISIBLE);
				holder.cover1.setOnLongClickListener(null);
			}else{
				holder.status1.setVisibility(View.VISIBLE);
				holder.cover1.setOnLongClickListener(this);
				holder.status1.setTextColor(textColorBlue);
				if(book1.getDownloadState() == 1){
					holder.download1.setVisibility(View.INVISIBLE);
					if(StringUtils.isNotEmpty(book1.getFilePath()))
						holder.status1.setText("已下载");
				}else{
					holder.download1.setVisibility(View.VISIBLE);
					holder.download1.setOnClickListener(this);
					
					holder.download1.setOnLongClickListener(this);
					holder.download1.setTag(index1);
					if(book1.getDownloadState() == 2 || book1.getDownloadState() == 5){
						holder.status1.setText("下载中 " + book1.getProgress() + " %");
					}else if(book1.getDownloadState() == 4){
						holder.status1.setText("继续下载");
					}else if(book1.getDownloadState() == 0){
						holder.status1.setText("点击播放");
					}else if(book1.getDownloadState() == 3){
						holder.status1.setText("等待下载");
					}else{
						holder.status1.setText("点击播放");
					}
						
				}
			}
		}else{
			holder.group1.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	/**
	 * Views for both slots of one row, found once at inflation.
	 */
	static class BookViewHolder {
		
		public View group0;
		public ImageView cover0;
		public TextView status0;
		public Button download0;
		
		public View group1;
		public ImageView cover1;
		public Button download1;
		public TextView status1;

	}

	/**
	 * The view tag holds a list index set in getView. A cover click opens the book and a download
	 * button click starts, pauses or resumes its download.
	 */
	@Override
	public void onClick(View v) {
		int position = (Integer)v.getTag();
		Book book = null;
		switch (v.getId()){
			case R.id.book0ImageView:
				// The bound check covers a list that shrank after the tag was set.
				if(position < books.size()){
					book = books.get(position);
					activity.onBookClick(book);
				}
				break;
			case R.id.book1ImageView:
				if(position < books.size()){
					book = books.get(position);
					activity.onBookClick(book);
				}
				break;
			case R.id.startDownload0Button:
			case R.id.startDownload1Button:
				if(position < books.size()){
					book = books.get(position);
					// The book is given its list index before the activity receives it.
					book.setPosition(position);
					activity.onDownloadClick(book);
				}
				break;
		}
	}

	/**
	 * A long press on a cover or a download button offers to delete that book's files. Returning true
	 * consumes the event, so on release the click handler does not also run.
	 */
	@Override
	public boolean onLongClick(View v) {
		// The tag is the Integer index set in getView before this listener was attached.
		int position = (Integer)v.getTag();
		Book book = null;
		switch (v.getId()){
			case R.id.book0ImageView:
			case R.id.startDownload0Button:
				if(position < books.size()){
					book = books.get(position);
					activity.showDeleteDialog(book);
				}
				break;
			case R.id.book1ImageView:
			case R.id.startDownload1Button:
				if(position < books.size()){
					book = books.get(position);
					activity.showDeleteDialog(book);
				}
				break;
		}
		return true;
	}
}
