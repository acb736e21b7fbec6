/*
 * Lays out a list of books two to a ListView row, with a left slot and a right slot in each row.
 * Each slot shows the cover image through Universal Image Loader and a blue "点击进入" label, and it
 * shows the book name only when the cover URL is empty. getView stores each book's index in the
 * flat list as the tag of its cover ImageView. onClick reads that index back and hands the book to
 * the owning activity's openBookChapters. The adapter keeps the list reference it was given and
 * reads it on every call.
 */
package com.brimera.MicroClassPhone.tool.dub;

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

/**
 * 书架ListView适配器
 */
public class BookShelfAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Books per row: getCount divides by this value, and getView computes a row's indexes as
     * position * 2, so the two agree only while this is 2.
     */
    private final int perRow = 2;
    private List<Book> books;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    /**
     * Resolved once in the constructor and applied to both status labels on every bind.
     */
    private int blueTextColor;
    private EnglishDubEditionActivity activity;

    public BookShelfAdapter(EnglishDubEditionActivity activity, List<Book> books) {
        this.books = books;
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        blueTextColor = activity.getResources().getColor(R.color.bookself_text_color_blue);

        // RGB_565 uses two bytes per pixel instead of four, and EXACTLY scales the decoded cover
        // to the target view's size.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.cacheInMemory();
        builder.imageScaleType(ImageScaleType.EXACTLY);
        imageOptions = builder.build();
    }

    @Override
    public int getCount() {
        // Rounds up so that an odd last book still gets a row: 5 books give 5 / 2 = 2 with a
        // remainder, so 3 rows; 4 books give 2; an empty list gives 0.
        int size = books.size();
        if (size % perRow == 0) {
            return size / perRow;
        }
        return size / perRow + 1;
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
        ViewHolder holder;
        if (convertView == null) {
            // A null parent inflates the row without the ListView's layout params.
            convertView = inflater.inflate(R.layout.bookshelf_item, null);
            holder = new ViewHolder();
            holder.book0Group = convertView.findViewById(R.id.book0Group);
            holder.book0Image = (ImageView) convertView.findViewById(R.id.book0ImageView);
            holder.book0Title = (TextView) convertView.findViewById(R.id.book0TitleLabel);
            holder.sample0Label = (TextView) convertView.findViewById(R.id.sample0Label);
            holder.downloadStatus0Label = (TextView) convertView.findViewById(R.id.downloadStatus0Label);
            holder.startDownload0Button = (Button) convertView.findViewById(R.id.startDownload0Button);

            holder.book1Group = convertView.findViewById(R.id.book1Group);
            holder.book1Image = (ImageView) convertView.findViewById(R.id.book1ImageView);
            holder.book1Title = (TextView) convertView.findViewById(R.id.book1TitleLabel);
            holder.sample1Label = (TextView) convertView.findViewById(R.id.sample1Label);
            holder.downloadStatus1Label = (TextView) convertView.findViewById(R.id.downloadStatus1Label);
            holder.startDownload1Button = (Button) convertView.findViewById(R.id.startDownload1Button);

            // The holder rides on the recycled row, so later binds skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows keep whatever visibility the previous row left, so every optional view is
        // hidden first and then shown again only as needed.
        holder.sample0Label.setVisibility(View.GONE);
        holder.sample1Label.setVisibility(View.GONE);
        holder.startDownload0Button.setVisibility(View.GONE);
        holder.startDownload1Button.setVisibility(View.GONE);
        holder.book0Title.setVisibility(View.GONE);
        holder.book1Title.setVisibility(View.GONE);

        int count = books.size();
        // Row 2 maps to books 4 and 5; with 5 books, index 5 is out of range, so right stays null
        // and its slot is hidden.
        int leftIndex = position * 2;
        int rightIndex = leftIndex + 1;
        Book left = null;
        Book right = null;
        if (leftIndex < count) {
            left = books.get(leftIndex);
        }
        if (rightIndex < count) {
            right = books.get(rightIndex);
        }

        if (left != null) {
            // 显示左边的课本
            holder.book0Group.setVisibility(View.VISIBLE);

            // The flat list index that onClick uses to find the book.
            holder.book0Image.setTag(leftIndex);
            holder.book0Image.setOnClickListener(this);

            holder.downloadStatus0Label.setTextColor(blueTextColor);
            holder.downloadStatus0Label.setVisibility(View.VISIBLE);
            holder.downloadStatus0Label.setText("点击进入");

            ImageLoader.getInstance().displayImage(left.getCoverUrl(), holder.book0Image, imageOptions);
            // The title is the fallback for a missing cover, so it stays hidden whenever a cover
            // URL exists.
            if (StringUtils.isEmpty(left.getCoverUrl())) {
                holder.book0Title.setVisibility(View.VISIBLE);
                holder.book0Title.setText(left.getBookName());
            }
        } else {
            // INVISIBLE keeps the slot's space, so the other slot keeps its half-width position.
            holder.book0Group.setVisibility(View.INVISIBLE);
        }

        if (right != null) {
            // 显示右边的课本
            holder.book1Group.setVisibility(View.VISIBLE);

            holder.book1Image.setOnClickListener(this);

            holder.downloadStatus1Label.setTextColor(blueTextColor);
            holder.book1Image.setTag(rightIndex);
            holder.downloadStatus1Label.setVisibility(View.VISIBLE);
            holder.downloadStatus1Label.setText("点击进入");

            // The four-argument overload with a null loading listener.
            ImageLoader.getInstance().displayImage(right.getCoverUrl(), holder.book1Image, imageOptions, null);
            if (StringUtils.isEmpty(right.getCoverUrl())) {
                holder.book1Title.setVisibility(View.VISIBLE);
                holder.book1Title.setText(right.getBookName());
            }
        } else {
            holder.book1Group.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag is the flat index set in getView. The size check keeps a stale index from
        // throwing if the list shrank after the row was bound.
        Integer pos = (Integer) view.getTag();
        switch (view.getId()) {
            case R.id.book0ImageView:
                if (pos < books.size()) {
                    Book book = books.get(pos);
                    activity.openBookChapters(book);
                }
                break;
            case R.id.book1ImageView:
                if (pos < books.size()) {
                    Book book = books.get(pos);
                    activity.openBookChapters(book);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Caches both slots' views for a row; getView fills it once per inflated row.
     */
    static class ViewHolder {
        public View book0Group;
        public ImageView book0Image;
        private TextView book0Title;
        private TextView sample0Label;
        private TextView downloadStatus0Label;
        private Button startDownload0Button;

        public View book1Group;
        public ImageView book1Image;
        private TextView book1Title;
        private TextView sample1Label;
        private TextView downloadStatus1Label;
        private Button startDownload1Button;
    }
}
