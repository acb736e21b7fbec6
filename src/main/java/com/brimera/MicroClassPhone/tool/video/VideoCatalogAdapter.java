/*
 * Binds a list of Book entries to rows of two for a video catalog. The row count comes from
 * getCount, and getView puts book row*2 in the left slot and row*2+1 in the right, with cover,
 * name and description. Covers load through the ImageLoader singleton from imageBaseUrl plus the
 * cover name and ".png". The cover views carry their book index as a tag, so onClick can pass the
 * tapped Book to the activity's openBook.
 */
package com.brimera.MicroClassPhone.tool.video;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class VideoCatalogAdapter extends BaseAdapter implements View.OnClickListener { 
	
    /**
     * The per-row count used by getCount; the slot indexes in getView are hard-coded as row*2 and
     * row*2+1.
     */
    private final int itemsPerRow = 2;
    private LayoutInflater inflater;
    private List<Book> items;
    private String imageBaseUrl;
    private VideoCatelogActivity videoActivity;
    private DisplayImageOptions displayOptions;
    
    public VideoCatalogAdapter(String imageBaseUrl, List<Book> cartoonList, VideoCatelogActivity videoActivity) {
        this.imageBaseUrl = imageBaseUrl;
		this.items = cartoonList;
		this.videoActivity = videoActivity;
        inflater = LayoutInflater.from(videoActivity);
        // Built once and shared by all rows: RGB_565 decoding without alpha, an in-memory cache so
        // covers reappear quickly when rows scroll back, and exact scaling to the view size.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory();
        builder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = builder.build();
    }
    
    @Override
    public int getCount() {
        // Odd counts add a row for the lone last book: 7 books give 7/2 = 3 plus 1, so 4 rows; 6
        // books give 3.
        int count = items.size();
        if (items != null && count % itemsPerRow == 0) {
            return (items != null ? count / itemsPerRow : 0);
        } else {
            return (items != null ? count / itemsPerRow + 1 : 0);
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // First bind of a row: inflate the layout and cache its eight child views in a ViewHolder
        // kept as the view's tag.
        if (view == null) {
            view = inflater.inflate(R.layout.english_video_catelog_item, null);
            
            holder=new ViewHolder();
            holder.group0 = view.findViewById(R.id.book0Group);
            holder.image0 = (ImageView) view.findViewById(R.id.videoImage0);
            holder.nameText0 = (TextView) view.findViewById(R.id.videoNameText0);
            holder.descText0 = (TextView) view.findViewById(R.id.videoDescText0);
            
            holder.group1 = view.findViewById(R.id.book1Group);
            holder.image1 = (ImageView) view.findViewById(R.id.videoImage1);
            holder.nameText1 = (TextView) view.findViewById(R.id.videoNameText1);
            holder.descText1 = (TextView) view.findViewById(R.id.videoDescText1);
            
            view.setTag(holder);
        } else {
            // Recycled row: the holder still points at views showing an earlier row, so both slots
            // below are always refilled or hidden.
            holder = (ViewHolder) view.getTag();
        }

        final int size = items.size();
        final int position1 = position * 2;
        final int position2 = position * 2 + 1;
        final Book c1 = position1 < size ? items.get(position1) : null;
        // On the last row of an odd-length list the right index is past the end, so c2 is null.
        final Book c2 = position2 < size ? items.get(position2) : null;

        if (c1 != null) {
			holder.group0.setVisibility(View.VISIBLE);
            
            String imgName=c1.getCoverName()+".png";
            // With base "img/" and cover name "v1" this gives "img/v1.png"; no separator is added
            // between the two parts.
            String imageUrl = imageBaseUrl + imgName;
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage(imageUrl,holder.image0, displayOptions);
            
            // Stores the absolute list index, which onClick uses to look the book up again.
            holder.image0.setTag(position1);
            holder.image0.setOnClickListener(this);
            holder.nameText0.setText(c1.getBookName());
            holder.descText0.setText(c1.getDescription());
        } else {
            // INVISIBLE, not GONE, so an empty slot still takes its space in the row.
            holder.group0.setVisibility(View.INVISIBLE);
        }
        
        if (c2 != null) {
			holder.group1.setVisibility(View.VISIBLE);
            String imgName=c2.getCoverName()+".png";
            String imageUrl = imageBaseUrl + imgName;
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage(imageUrl,holder.image1, displayOptions, null);
            
            holder.image1.setOnClickListener(this);
            holder.image1.setTag(position2);
            holder.nameText1.setText(c2.getBookName());
            holder.descText1.setText(c2.getDescription());
        } else {
            holder.group1.setVisibility(View.INVISIBLE);
        }
        return view;
    }
    
	@Override
	public void onClick(View v) {
		// Only the two cover images register this listener, and getView tags each with an Integer
		// before setting it.
		int tag=(Integer) v.getTag();
		switch (v.getId()){
			case R.id.videoImage0:
				// An index at or past the current size is ignored, which covers a list that shrank
				// after binding.
				if(tag<items.size()) {
					Book cartoon=items.get(tag);
					videoActivity.openBook(cartoon);
				}
				break;
			case R.id.videoImage1:
                if(tag<items.size()) {
                    Book cartoon=items.get(tag);
                    videoActivity.openBook(cartoon);
                }
				break;
		}
	}
    
    /**
     * Holds the left (0) and right (1) slot views of one row so a recycled row skips findViewById.
     */
    static class ViewHolder {
        public View group0;
        public ImageView image0;
        public TextView nameText0;
        public TextView descText0;
        
        public View group1;
        public ImageView image1;
        public TextView nameText1;
        public TextView descText1;
    }
}
