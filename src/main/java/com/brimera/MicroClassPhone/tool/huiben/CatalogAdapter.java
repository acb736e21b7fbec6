/*
 * Shows a catalog of book covers two to a row and opens the tapped book through
 * HuibenCatelogActivity.openBook. Each cover is a PNG fetched by URL and carries its list index as
 * a tag, which onClick reads back. The left slot always has a book, because the row count is
 * rounded up. The right slot may be empty, and it is then cleared so that a recycled row shows no
 * stale cover.
 */
package com.brimera.MicroClassPhone.tool.huiben;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class CatalogAdapter extends BaseAdapter implements OnClickListener {
	
	/**
	 * Used only by getCount; getView uses 2p and 2p+1 directly.
	 */
	private final int columns = 2;
	private List<Book> books;
	private LayoutInflater inflater;
	private HuibenCatelogActivity activity;
	private DisplayImageOptions displayOptions;

	public CatalogAdapter(Context context, List<Book> books,HuibenCatelogActivity activity) {
		this.books = books;
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
		b.bitmapConfig(Bitmap.Config.RGB_565);
		b.cacheInMemory();
		b.imageScaleType(ImageScaleType.EXACTLY);
		displayOptions = b.build();
	}
	
    @Override  
    public int getCount() {  
    	// Rows are the count halved and rounded up: 7 books give 3 + 1 = 4 rows.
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
		CatalogViewHolder holder = null;
		if(convertView == null){
			view = inflater.inflate(R.layout.huiben_catelog_item, null);
			holder = new CatalogViewHolder();
			holder.cover0 = (ImageView) view.findViewById(R.id.book0ImageView);
			holder.cover1 = (ImageView) view.findViewById(R.id.book1ImageView);
			view.setTag(holder);
		}else{
			holder = (CatalogViewHolder)view.getTag(); 
		}
		
		int count = books.size();
		Book book0 = null;
		Book book1 = null;
		// For any row below getCount, 2p is below the book count, so book0 is never null here.
		int index0 = position * 2;
		int index1 = position * 2 + 1;
		if(index0 < count){
			book0 = books.get(index0);
		}
		if(index1 < count){
			book1 = books.get(index1);
		}
		
		if(book0 != null){
			// Catalog covers use .png, built from the picture book host, /ebook/ and the cover
			// name.
			String url = ApiPaths.getHost("d_picturebook_url") + "/ebook/" + book0.getCoverName() + ".png";
			ImageLoader.getInstance().displayImage(url, holder.cover0, displayOptions);
			holder.cover0.setTag(index0);
			holder.cover0.setOnClickListener(this);
			
		}
		if(book1 != null){
			String url = ApiPaths.getHost("d_picturebook_url") + "/ebook/" + book1.getCoverName() + ".png";
			ImageLoader.getInstance().displayImage(url, holder.cover1, displayOptions, null);
			holder.cover1.setOnClickListener(this);
			holder.cover1.setTag(index1);
		}else{
			// A recycled row may still be loading or showing another book's cover. Cancelling the
			// load and clearing the image, tag and listener stops a late image from landing here
			// and stops a tap from opening a stale book.
			ImageLoader.getInstance().cancelDisplayTask(holder.cover1);
			holder.cover1.setImageDrawable(null);
			holder.cover1.setTag(null);
			holder.cover1.setOnClickListener(null);
		}
		return view;
	}

	static class CatalogViewHolder {
		
		public ImageView cover0;
		public ImageView cover1;

	}

	@Override
	public void onClick(View v) {
		// Both covers carry the Integer index set in getView.
		int position = (Integer)v.getTag();
		Book book = null;
		switch (v.getId()){
			case R.id.book0ImageView:
				if(position < books.size()){
					book = books.get(position);
					activity.openBook(book);
				}
				break;
			case R.id.book1ImageView:
				if(position < books.size()){
					book = books.get(position);
					activity.openBook(book);
				}
				break;
		}
	}
	
}
