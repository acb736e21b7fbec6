/*
 * Lays out VideoInfo entries two per row. getCount gives the rounded-up row count, and getView
 * fills the left and right slots with the videos at row*2 and row*2+1. It shows each title and
 * loads the preview from imageBaseUrl plus the image name and ".jpg" through the ImageLoader
 * singleton. Each preview image carries its list index as a tag, and onClick passes both the
 * VideoInfo and that index to the activity's openVideo.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class VideoListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Videos per row. getCount divides by it, while getView's slot indexes assume the value 2.
     */
    private final int itemsPerRow = 2;
    private LayoutInflater inflater;
    private List<VideoInfo> books;
	private VideoListActivity videoListActivity;
	private String imageBaseUrl;
	private DisplayImageOptions displayOptions;

    public VideoListAdapter(String imageBaseUrl,List<VideoInfo> books,VideoListActivity videoListActivity) {
        this.books = books;
        this.imageBaseUrl=imageBaseUrl;
        inflater = LayoutInflater.from(videoListActivity);	
        this.videoListActivity = videoListActivity;
        // Shared by all rows: RGB_565 decoding (no alpha, half the memory of ARGB_8888), an
        // in-memory cache, and scaling to the exact view size.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory();
        builder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = builder.build();
    }

    @Override
    public int getCount() {
        int count = books.size();
        // Rounds up: 3 videos give 3/2 = 1 plus 1, so 2 rows; 2 videos give 1 row; none give 0.
        if (books != null && count % itemsPerRow == 0) {
            return (books != null ? count / itemsPerRow : 0);
        } else {
            return (books != null ? count / itemsPerRow + 1 : 0);
        }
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Inflates a new row only when none is recycled and keeps its six child views in a
        // ViewHolder on the row's tag.
        if (view == null) {
            view = inflater.inflate(R.layout.english_video_bookshelf_item, null);
            holder=new ViewHolder();
            holder.group0 = view.findViewById(R.id.book0Group);	
            holder.image0 = (ImageView) view.findViewById(R.id.videoImage0);
            holder.nameText0 = (TextView) view.findViewById(R.id.videoNameText0);
            holder.group1 = view.findViewById(R.id.book1Group);
            holder.image1 = (ImageView) view.findViewById(R.id.videoImage1);
            holder.nameText1 = (TextView) view.findViewById(R.id.videoNameText1);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final int size = books.size();
        final int position1 = position * 2;
        final int position2 = position * 2 + 1;
        // Row 1 covers videos 2 and 3. A slot whose index reaches size gets null and is hidden
        // below.
        final VideoInfo b1 = position1 < size ? books.get(position1) : null;
        final VideoInfo b2 = position2 < size ? books.get(position2) : null;

        if (b1 != null) {
            holder.group0.setVisibility(View.VISIBLE);
            holder.nameText0.setText(b1.getTitle());
            // Previews use ".jpg": base "img/" and image name "v2" give "img/v2.jpg". The base
            // must carry its own trailing separator.
            String  imgName=b1.getImageName()+".jpg";
            String imageUrl = imageBaseUrl + imgName;
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage(imageUrl,holder.image0, displayOptions, null);
            // Tags the absolute list index, not the row, for onClick to read back.
            holder.image0.setTag(position1);
            holder.image0.setOnClickListener(this);
        } else {
            // Hiding with INVISIBLE keeps the slot's space and clears what a recycled row showed
            // there.
            holder.group0.setVisibility(View.INVISIBLE);
        }
        if (b2 != null) {
            holder.group1.setVisibility(View.VISIBLE);
            holder.nameText1.setText(b2.getTitle());
            String  imgName=b2.getImageName()+".jpg";
            String imageUrl = imageBaseUrl + imgName;
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage(imageUrl,holder.image1, displayOptions, null);
            holder.image1.setTag(position2);
            holder.image1.setOnClickListener(this);
        } else {
            holder.group1.setVisibility(View.INVISIBLE);
        }
        return view;
    }

	@Override
	public void onClick(View v) {
		// Assigned once in each case. Clicks from any other view id never read a tag.
		final int tag;
		
		switch (v.getId()) {
		case R.id.videoImage0: 
			tag = (Integer) v.getTag();
			// Ignores a tagged index that is no longer inside the list, for instance after the
			// list shrank.
			if(tag<books.size()){
				VideoInfo init = books.get(tag);
				// Passes the same list index that was stored in the tag along with the video.
				videoListActivity.openVideo(init,tag);
			}
			break;
		case R.id.videoImage1:
			tag = (Integer) v.getTag();
			if(tag<books.size()){
				VideoInfo init = books.get(tag);
				videoListActivity.openVideo(init,tag);
			}
			break;
		}
	}

    static class ViewHolder {
        /**
         * Slot 0 is the left video and slot 1 the right. The group views toggle a whole slot, and
         * the image and title views are refilled on every bind.
         */
        public View group0;
        public ImageView image0;
        public TextView nameText0;
        public View group1;
        public ImageView image1;
        public TextView nameText1;
    }
}
