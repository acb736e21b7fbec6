/*
 * Lays out a list of books as rows of two covers for a ListView. Row n shows the books at 2n and
 * 2n+1, and each cover is loaded by URL from the image host through Universal Image Loader. A tap
 * on a cover hands the matching book back to the owning TingxieEditionActivity through openBook.
 * The adapter stores the caller's list by reference and reads it on every call, so the caller
 * changes that list and then calls notifyDataSetChanged. Each cover's tag holds its absolute book
 * index, which onClick uses to look the book up again.
 */
package com.brimera.MicroClassPhone.tool.tingxie;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 书籍封面适配器
 */
public class BookGridAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Number of covers per row, used by getCount; getView and its index arithmetic use a literal
     * two, so both must change together.
     */
    private final int columnCount = 2;

    private LayoutInflater inflater;
    private TingxieEditionActivity activity;
    /**
     * Shared by every displayImage call: RGB_565 takes two bytes per pixel instead of four, covers
     * are kept in the memory cache, and EXACTLY scales each image to its target view.
     */
    private DisplayImageOptions imageOptions;
    private List<Book> books;

    public BookGridAdapter(TingxieEditionActivity activity, List<Book> books) {
        this.activity = activity;
        this.books = books;

        this.inflater = LayoutInflater.from(this.activity);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory();
        builder.imageScaleType(ImageScaleType.EXACTLY);

        imageOptions = builder.build();
    }

    /**
     * The row count is the book count divided by two, rounded up: 5 books give 5 / 2 + 1 = 3 rows,
     * and 4 books give 2.
     */
    @Override
    public int getCount() {
    	// 每行显示两本书
    	int size = books.size();
        return books != null && size % columnCount == 0 ? (books != null ? size / columnCount : 0) : (books != null ? (size / columnCount + 1) : 0);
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
        // A row's child views are looked up once and kept in a holder on the row's tag, so
        // recycled rows skip findViewById.
        BookViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.goods_item_bookstore, null);

            viewHolder = new BookViewHolder();
            // root view
            viewHolder.rootView = convertView.findViewById(R.id.rootview);
            // left group
            viewHolder.leftGroup = convertView.findViewById(R.id.book0Group);
            viewHolder.leftImage = (ImageView) convertView.findViewById(R.id.book0ImageView);
            viewHolder.leftTitle = (TextView) convertView.findViewById(R.id.book0TitleLabel);
            viewHolder.leftSampleLabel = (TextView) convertView.findViewById(R.id.sample0Label);
            viewHolder.leftBottomLabel = (TextView) convertView.findViewById(R.id.bottom0Label);
            // right group
            viewHolder.rightGroup = convertView.findViewById(R.id.book1Group);
            viewHolder.rightImage = (ImageView) convertView.findViewById(R.id.book1ImageView);
            viewHolder.rightTitle = (TextView) convertView.findViewById(R.id.book1TitleLabel);
            viewHolder.rightSampleLabel = (TextView) convertView.findViewById(R.id.sample1Label);
            viewHolder.rightBottomLabel = (TextView) convertView.findViewById(R.id.bottom1Label);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BookViewHolder) convertView.getTag();
        }

        // Row position 2 covers books 4 and 5; with 5 books, index 5 is out of range, so rightBook
        // is null.
        int size = books.size();
        int leftIndex = position * 2;
        int rightIndex = leftIndex + 1;
        Book leftBook = leftIndex < size ? books.get(leftIndex) : null;
        Book rightBook = rightIndex < size ? books.get(rightIndex) : null;

        String imageUrl;
        if (leftBook != null) {
            viewHolder.leftGroup.setVisibility(View.VISIBLE);
            viewHolder.leftSampleLabel.setVisibility(View.GONE);
            viewHolder.leftBottomLabel.setVisibility(View.GONE);
            // The cover URL is the img_service_url host followed by /yuwen/, the book id and .jpg;
            // for example, id 12 gives /yuwen/12.jpg after the host.
            imageUrl = ApiPaths.getHost("img_service_url") + "/yuwen/" + leftBook.getBookId() + ".jpg";
            ImageLoader.getInstance().displayImage(imageUrl, viewHolder.leftImage, imageOptions);
            // The absolute book index, not the row position, is stored so that onClick can fetch
            // the book straight from the list.
            viewHolder.leftImage.setTag(leftIndex);
            viewHolder.leftImage.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space in the row layout.
            viewHolder.leftGroup.setVisibility(View.INVISIBLE);
        }

        if (rightBook != null) {
            viewHolder.rightGroup.setVisibility(View.VISIBLE);
            viewHolder.rightSampleLabel.setVisibility(View.GONE);
            viewHolder.rightBottomLabel.setVisibility(View.GONE);
            imageUrl = ApiPaths.getHost("img_service_url") + "/yuwen/" + rightBook.getBookId() + ".jpg";
            ImageLoader.getInstance().displayImage(imageUrl, viewHolder.rightImage, imageOptions, null);
            viewHolder.rightImage.setTag(rightIndex);
            viewHolder.rightImage.setOnClickListener(this);
        } else {
            viewHolder.rightGroup.setVisibility(View.INVISIBLE);
        }

        // A row with neither book collapses the whole row.
        if (leftBook == null && rightBook == null) {
            viewHolder.rootView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * 封面点击事件
     */
    @Override
    public void onClick(View v) {
        // getView set this tag to the book's index in the list. The view id only tells left from
        // right, and both branches open books.get(index).
        int index = (Integer) v.getTag();
        int id = v.getId();
        switch (id) {
        case R.id.book0ImageView:
            Book leftBook = books.get(index);
            activity.openBook(leftBook);
            break;
        case R.id.book1ImageView:
            Book rightBook = books.get(index);
            activity.openBook(rightBook);
            break;
        default:
            break;
        }
    }

    /**
     * Cached child views of one two-cover row; the left fields come from the book0 views and the
     * right fields from the book1 views.
     */
    static class BookViewHolder {
        public View rootView;
        public View leftGroup;
        public ImageView leftImage;
        public TextView leftTitle;
        public TextView leftSampleLabel;
        public TextView leftBottomLabel;
        public View rightGroup;
        public ImageView rightImage;
        public TextView rightTitle;
        public TextView rightSampleLabel;
        public TextView rightBottomLabel;
    }
}
