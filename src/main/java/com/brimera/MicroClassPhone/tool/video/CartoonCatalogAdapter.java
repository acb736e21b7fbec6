/*
 * Shows a list of Book entries two per row. getCount turns the book count into a row count.
 * getView fills a recycled row with the books at row*2 on the left and row*2+1 on the right,
 * loading each cover from imageBaseUrl plus the cover name and ".png" through the shared
 * ImageLoader. Each cover image is tagged with its book index, and onClick reads that tag back to
 * hand the Book to the activity's openBook.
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

public class CartoonCatalogAdapter extends BaseAdapter implements View.OnClickListener { 
	
    /**
     * Two books share each row. getCount divides by this value, while the index math in getView
     * (row*2 and row*2+1) assumes it is 2.
     */
    private final int itemsPerRow = 2;
    private LayoutInflater inflater;
    private List<Book> items;
    private String imageBaseUrl;
    private CartoonCatelogActivity cartoonActivity;
    private DisplayImageOptions displayOptions;

    public CartoonCatalogAdapter(String imageBaseUrl, List<Book> cartoonList, CartoonCatelogActivity cartoonCatelogActivity) {
    	
        this.imageBaseUrl = imageBaseUrl;
		this.items = cartoonList;
		this.cartoonActivity = cartoonCatelogActivity;
        inflater = LayoutInflater.from(cartoonCatelogActivity);
        // One options object serves every row. Covers decode as RGB_565, which has no alpha and
        // takes half the memory of ARGB_8888. They are cached in memory and scaled down to the
        // exact size of the target view.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory();
        builder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = builder.build();
    }
    

    @Override
    public int getCount() {
        int count = items.size();
        // Rounds up so an odd last book still gets a row: 5 books give 5/2 = 2 plus 1, so 3 rows;
        // 4 books give 2; an empty list gives 0.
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
        // No recycled row is available, so a new one is inflated. Its child views are looked up
        // once and kept in the ViewHolder stored as the row's tag, so later calls skip
        // findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.english_video_catelog_item, null);			//加载item布局
            
            holder=new ViewHolder();			//实例化对象

			/*获取id所对应的对象*/
            holder.group0 = view.findViewById(R.id.book0Group);		//左边item
            holder.image0 = (ImageView) view.findViewById(R.id.videoImage0);
            holder.nameText0 = (TextView) view.findViewById(R.id.videoNameText0);
            holder.descText0 = (TextView) view.findViewById(R.id.videoDescText0);
            
            holder.group1 = view.findViewById(R.id.book1Group);		//右边item
            holder.image1 = (ImageView) view.findViewById(R.id.videoImage1);
            holder.nameText1 = (TextView) view.findViewById(R.id.videoNameText1);
            holder.descText1 = (TextView) view.findViewById(R.id.videoDescText1);
            
            view.setTag(holder);	//携带数据
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final int size = items.size();
        // Row 2 takes books 4 and 5. On a 5-book list, index 5 equals size, so c2 is null and the
        // right slot is hidden.
        final int position1 = position * 2;
        final int position2 = position * 2 + 1;
        final Book c1 = position1 < size ? items.get(position1) : null;
        final Book c2 = position2 < size ? items.get(position2) : null;

        /*左边item*/
        if (c1 != null) {
        	/*视频显示为可见*/
			holder.group0.setVisibility(View.VISIBLE);

			/*设置图片*/
			String imgName=c1.getCoverName()+".png";	//图片名称

			// The URL is a plain concatenation, so imageBaseUrl must already end with any
			// separator the path needs: base "img/" and cover "abc" give "img/abc.png".
			String imageUrl = imageBaseUrl + imgName;	//图片地址
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage(imageUrl,holder.image0, displayOptions);	//设置图片

			// The tag is the index into items, not the row number, and onClick casts it back to
			// Integer.
			holder.image0.setTag(position1);
            holder.image0.setOnClickListener(this);
            
            holder.nameText0.setText(c1.getBookName());	//设置视频名称
            holder.descText0.setText(c1.getDescription());	//设置视频描述
        } else {
            // INVISIBLE keeps the slot's space in the row and hides whatever book a recycled row
            // showed there.
            holder.group0.setVisibility(View.INVISIBLE);		//如果没有视频，则item设置为不可见
        }
        
        /*右边item*/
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
		int tag=(Integer) v.getTag();		//获取视频下标

		switch (v.getId()){
			case R.id.videoImage0:
				// Skips the click if the list has shrunk below the tagged index since the row was
				// bound.
				if(tag<items.size()) {
					Book cartoon=items.get(tag);	//根据视频下标，获取对应视频
					cartoonActivity.openBook(cartoon);	//打开视频
				}
				break;
			case R.id.videoImage1:
                if(tag<items.size()) {
                    Book cartoon=items.get(tag);
                    cartoonActivity.openBook(cartoon);
                }
				break;
		}
	}

	/*缓存item中的控件*/
    static class ViewHolder {
        /**
         * Slot 0 is the left book and slot 1 the right. Each group view shows or hides its whole
         * slot, while the image and text views are refilled for every bind.
         */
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
