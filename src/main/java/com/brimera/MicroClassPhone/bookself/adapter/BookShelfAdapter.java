/*
 * Lays out a book shelf as rows of two books: row position p shows the books at list indexes 2p
 * and 2p+1, and a missing second book leaves its slot invisible. Each bind fills a slot's cover,
 * fallback title and sale label. It also fills a status line whose text depends on the book's
 * type, subject id and download state. The adapter is the click and long-click listener for every
 * slot. Each listened view carries its book index in its tag, and the handler picks the slot from
 * the view id. It passes the book to the activity when one was given, otherwise to the fragment.
 */
package com.brimera.MicroClassPhone.bookself.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.bookself.BookShelfActivity;
import com.brimera.MicroClassPhone.bookself.BookShelfFragment;
import com.brimera.MicroClassPhone.data.store.Book;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.util.StringUtils;

import java.util.List;

/**
 * 书架主适配器
 */
public class BookShelfAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {
    /**每行显示的item个数*/
	private  final int columnCount = 2;
    /**
     * Holds both real books and placeholder entries whose isAddButton is true; each row covers two
     * consecutive entries.
     */
    private List<Book> books;  //数据集
    private LayoutInflater inflater;
    /**
     * Null when the activity constructor is used; every handler checks activity first, so the
     * fragment is used only when activity is null.
     */
    private BookShelfFragment fragment;
    /** The shelf screen of the other version, used in place of fragment when set. */
    private BookShelfActivity activity;
    private int textColor;
    /**
     * RGB_565 stores covers at two bytes per pixel instead of four, with memory caching and exact
     * scaling to the image view; no disk caching is set here.
     */
    private DisplayImageOptions imageOptions;

    public BookShelfAdapter(Context context, List<Book> items, BookShelfFragment fragment) {
        this.books = items;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
        Resources rs = context.getResources();
        // The blue label color is looked up once and reapplied to both labels of both slots on
        // every bind.
        this.textColor = rs.getColor(R.color.bookself_text_color_blue);
        
        DisplayImageOptions.Builder optionsBuilder = new  DisplayImageOptions.Builder();
        optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        this.imageOptions = optionsBuilder.build();
    }

    public BookShelfAdapter(Context context, List<Book> items, BookShelfActivity activity) {
        // The cast selects the fragment overload; a bare null would match both three-argument
        // constructors and not compile.
        this(context, items, (BookShelfFragment) null);
        this.activity = activity;
    }

    @Override
    public int getCount() {
    	// Rows are the book count divided by two, rounded up: 5 books give 5 / 2 + 1 = 3 rows, 4
    	// books give 2.
    	int size = books.size();
        if (this.books == null || size % 2 != 0)
            return this.books == null ? 0 : size / 2 + 1;
        return this.books == null ? 0 : size / 2;
    }

    @Override
    public Object getItem(int position) {
        return this.books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        Book book0;
        Book book1;
        // A new row inflates the two-slot layout and caches all twelve child views; a recycled row
        // gets them back from its tag.
        if (view == null) {
            view = this.inflater.inflate(R.layout.bookshelf_item, null);
            holder = new ViewHolder();
            holder.book0Group = view.findViewById(R.id.book0Group);
            
            holder.book0Image = (ImageView) view.findViewById(R.id.book0ImageView);
            holder.book0Title = (TextView) view.findViewById(R.id.book0TitleLabel);        
            holder.sample0Label = (TextView) view.findViewById(R.id.sample0Label);
            holder.downloadStatus0Label = (TextView) view.findViewById(R.id.downloadStatus0Label);
            holder.startDownload0Button = (Button) view.findViewById(R.id.startDownload0Button);
            
            holder.book1Group = view.findViewById(R.id.book1Group);
            holder.book1Image = (ImageView) view.findViewById(R.id.book1ImageView);
            holder.book1Title = (TextView) view.findViewById(R.id.book1TitleLabel);
            holder.sample1Label = (TextView) view.findViewById(R.id.sample1Label);
            holder.downloadStatus1Label = (TextView) view.findViewById(R.id.downloadStatus1Label);
            holder.startDownload1Button = (Button) view.findViewById(R.id.startDownload1Button);            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Both indexes are checked against this size, so the short last row of an odd-length list
        // never reads past the end.
        int size = this.books.size();
        // Row 2 maps to indexes 4 and 5; with 5 books, index 5 is out of range, so book1 is null
        // and its slot is hidden.
        int book0Index = position * columnCount; //对应数据集的索引值序号
        int book1Index = book0Index + 1;
        if (book0Index < size) {
            book0 = this.books.get(book0Index);
        } else {
            book0 = null;
        }
        if (book1Index < size) {
            book1 = this.books.get(book1Index);
        } else {
            book1 = null;
        }
        if (book0 != null) {
            holder.book0Group.setVisibility(View.VISIBLE);
            // onClick and onLongClick read this index back, so it is reset on every bind to match
            // the book the recycled row now shows.
            holder.book0Image.setTag(book0Index);
            // Cleared first because a recycled row may still carry the long-click from an earlier
            // book; it is set again below only for type 1 or subject id 4.
            holder.book0Image.setOnLongClickListener(null);
            holder.book0Image.setOnClickListener(this);            
            holder.sample0Label.setTextColor(this.textColor);
            holder.downloadStatus0Label.setTextColor(this.textColor);
            // A placeholder entry hides every label and the button and shows the placeholder
            // artwork. Its image keeps the tag and click listener set above, so tapping it is
            // passed on as a book click.
            if (book0.isAddButton()) {  //判断是否填充视图
                holder.book0Title.setVisibility(View.INVISIBLE);
                holder.startDownload0Button.setVisibility(View.INVISIBLE);
                holder.sample0Label.setVisibility(View.INVISIBLE);
                holder.downloadStatus0Label.setVisibility(View.INVISIBLE);
                holder.book0Image.setImageResource(R.drawable.bookshelf_img_goods_bg);
            } else {
            	holder.sample0Label.setVisibility(View.VISIBLE);
            	holder.downloadStatus0Label.setVisibility(View.VISIBLE);
                // The cover is requested on every bind; when the URL is empty the book name is
                // shown in its place, so the slot is not blank.
                ImageLoader.getInstance().displayImage(book0.getCoverUrl(), holder.book0Image, this.imageOptions);
                if (StringUtils.isEmpty(book0.getCoverUrl())) {
                    holder.book0Title.setVisibility(View.VISIBLE);
                    holder.book0Title.setText(book0.getBookName());
                } else {
                    holder.book0Title.setVisibility(View.INVISIBLE);
                }
                //显示售卖类型
                 if (book0.getTrial().equals("y")) {
                	// Only "y" reaches this branch, "f" gets "免费" and any other value gets "已购买";
                	// getTrial must be non-null, since equals is called on it.
                	holder.sample0Label.setText("试用");                    
                } else if (book0.getTrial().equals("f")) {
                	holder.sample0Label.setTextColor(this.textColor);
                	holder.downloadStatus0Label.setTextColor(this.textColor);
                	holder.sample0Label.setText("免费");                    
                } else {
                	holder.sample0Label.setText("已购买");
                }     
                // Type 1 books and subtype 4 books get the update long-press and a download-state
                // label, in either slot. Other books show their status text or "点击进入".
                String typePrefix = this.getTypeLabel(book0.getType());              
                if (book0.getType() == 1 || book0.getSubjectId() == 4 ) {
                    holder.book0Image.setOnLongClickListener(this);
                    // State 1 hides the download button and shows the book's own status text when
                    // it has one, otherwise "已下载", in both cases after the prefix.
                    if (book0.getDownloadState() == 1) {
                        holder.startDownload0Button.setVisibility(View.INVISIBLE);
                        if (StringUtils.isEmpty(book0.getStatusText())) {
                        	holder.downloadStatus0Label.setText(typePrefix + "已下载");
                        } else {
                        	holder.downloadStatus0Label.setText(typePrefix + book0.getStatusText());
                        }
                    } else {
                        // Every other state shows the download button, tagged again with this
                        // book's index so a recycled button starts the right download.
                        holder.startDownload0Button.setVisibility(View.VISIBLE);
                        holder.startDownload0Button.setOnClickListener(this);
                        holder.startDownload0Button.setTag(book0Index);
                        
                        // States 2 and 5 both show progress without the prefix, so progress 37
                        // gives "下载中 37 %". States 4, 0 and 3 each have their own wording, and any
                        // other state gets the same text as 0.
                        if (book0.getDownloadState() == 2 || book0.getDownloadState() == 5) {
                        	holder.downloadStatus0Label.setText("下载中 " + book0.getProgress() + " %");
                        } else if (book0.getDownloadState() == 4) {
                        	holder.downloadStatus0Label.setText(typePrefix + "继续下载");
                        } else if (book0.getDownloadState() == 0) {
                        	holder.downloadStatus0Label.setText(typePrefix + "点击下载");
                        } else if (book0.getDownloadState() == 3) {
                        	holder.downloadStatus0Label.setText(typePrefix + "等待下载");
                        } else {
                        	holder.downloadStatus0Label.setText(typePrefix + "点击下载");
                        }
                    }
                } else {
                	// Books outside the type 1 or subject id 4 rule have no download button and no
                	// long-press; their status text, or "点击进入" when it is empty, follows the
                	// prefix.
                	holder.startDownload0Button.setVisibility(View.INVISIBLE);
                	if (StringUtils.isEmpty(book0.getStatusText())) {
                		holder.downloadStatus0Label.setText(typePrefix + "点击进入");
                	} else {
                		holder.downloadStatus0Label.setText(typePrefix + book0.getStatusText());
                	}
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the slot's space in the row layout.
            holder.book0Group.setVisibility(View.INVISIBLE);
        }
        if (book1 != null) {
        	holder.book1Group.setVisibility(View.VISIBLE);
        	// The second slot repeats the first slot's rules against the book1 views; the tag,
        	// click listener and cleared long-click are set before the placeholder check, so they
        	// apply to placeholders too.
        	holder.book1Image.setOnClickListener(this);
        	holder.book1Image.setOnLongClickListener(null);
        	holder.sample1Label.setTextColor(this.textColor);
            holder.downloadStatus1Label.setTextColor(this.textColor);
            holder.book1Image.setTag(book1Index);
        	if (book1.isAddButton()) {
        		holder.sample1Label.setVisibility(View.INVISIBLE);
        		holder.downloadStatus1Label.setVisibility(View.INVISIBLE);
        		holder.book1Title.setVisibility(View.INVISIBLE);
        		holder.startDownload1Button.setVisibility(View.INVISIBLE);
        		holder.book1Image.setImageResource(R.drawable.bookshelf_img_goods_bg);
        	} else {
            	holder.sample1Label.setVisibility(View.VISIBLE);
            	holder.downloadStatus1Label.setVisibility(View.VISIBLE);
            	// This call passes a null listener explicitly; the cover and fallback-title rules
            	// are the same as for the first slot.
            	ImageLoader.getInstance().displayImage(book1.getCoverUrl(), holder.book1Image, this.imageOptions, null);
        		if (StringUtils.isEmpty(book1.getCoverUrl())) {
        			holder.book1Title.setVisibility(View.VISIBLE);
        			holder.book1Title.setText(book1.getBookName());
        		} else {
        			holder.book1Title.setVisibility(View.INVISIBLE);
        		}
                if (book1.getTrial().equals("y")) {
                	holder.sample1Label.setText("试用");                    
                }  else if (book1.getTrial().equals("f")) {
                	holder.sample1Label.setText("免费");                    
                } else {
                	holder.sample1Label.setText("已购买");
                }
                String typePrefix = this.getTypeLabel(book1.getType());
                // Same rule as the first slot: type 1 or subject id 4 turns on the long-press and
                // the download-state display.
                if (book1.getType() == 1 || book1.getSubjectId() == 4) {
                    holder.book1Image.setOnLongClickListener(this);
                    if (book1.getDownloadState() == 1) {
                        holder.startDownload1Button.setVisibility(View.INVISIBLE);
                        if (StringUtils.isEmpty(book1.getStatusText())) {
                        	holder.downloadStatus1Label.setText(typePrefix + "已下载");
                        } else {
                        	holder.downloadStatus1Label.setText(typePrefix + book1.getStatusText());
                        }
                    } else {
                        holder.startDownload1Button.setVisibility(View.VISIBLE);
                        holder.startDownload1Button.setOnClickListener(this);
                        holder.startDownload1Button.setTag(book1Index);

                        if (book1.getDownloadState() == 2 || book1.getDownloadState() == 5) {
                        	holder.downloadStatus1Label.setText("下载中 " + book1.getProgress() + " %");
                        } else if (book1.getDownloadState() == 4) {
                        	holder.downloadStatus1Label.setText(typePrefix + "继续下载");
                        } else if (book1.getDownloadState() == 0) {
                        	holder.downloadStatus1Label.setText(typePrefix + "点击下载");
                        } else if (book1.getDownloadState() == 3) {
                        	holder.downloadStatus1Label.setText(typePrefix + "等待下载");
                        } else {
                        	holder.downloadStatus1Label.setText(typePrefix + "点击下载");
                        }
                    }
                } else {
                	holder.startDownload1Button.setVisibility(View.INVISIBLE);
                	if (StringUtils.isEmpty(book1.getStatusText())) {
                		holder.downloadStatus1Label.setText(typePrefix + "点击进入");
                	} else {
                		holder.downloadStatus1Label.setText(typePrefix + book1.getStatusText());
                	}
                }
            }
        } else {
            // Hidden when the row has only one book, as in the last row of an odd-length list.
            holder.book1Group.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // All four listened views share this handler. The Integer tag set in getView is the book's
        // list index, and the view id tells which view was tapped; ids not listed do nothing.
        int index = (Integer) view.getTag();
        switch (view.getId()) {
            case R.id.book0ImageView:
                //选中下标小于集合size时,才打开书
                if (index < this.books.size()) {
                	Book book = books.get(index);
                    // When an activity is given it receives every callback, otherwise the fragment
                    // does, so at least one of the two must be non-null.
                    if (activity != null) activity.onBookClick(book); else fragment.openBook(book);
                }
                break;
            case R.id.book1ImageView:
                if (index < this.books.size()) {
                	Book book = books.get(index);
                    if (activity != null) activity.onBookClick(book); else fragment.openBook(book);
                }
                break;
            case R.id.startDownload0Button:
                if (index < this.books.size()) {
                    Book book = books.get(index);
                    // The list index is stored on the book before it is passed to the download
                    // call.
                    book.setPosition(index);
                    if (activity != null) activity.startBookDownload(book); else fragment.downloadCourse(book);
                }
                break;
            case R.id.startDownload1Button:
                if (index < this.books.size()) {
                    Book book = books.get(index);
                    book.setPosition(index);
                    if (activity != null) activity.startBookDownload(book); else fragment.downloadCourse(book);
                }
                break;
        }
    }

    /**
     * Returns true, so the long press is consumed and the image's click handler does not also run
     * on release after the update dialog.
     */
    @Override
    public boolean onLongClick(View view) {   	
        // Uses the same tag and id scheme as onClick. Only the two cover images ever get this
        // listener, and only for books that pass the type 1 or subject id 4 check in getView.
        int index = (Integer) view.getTag();
        switch (view.getId()) {
            case R.id.book0ImageView:
                if (index < this.books.size()) {
                	Book book =books.get(index);
                    if (activity != null) activity.confirmFreeUpdate(book); else fragment.confirmFreeUpdate(book);
                }
                break;
            case R.id.book1ImageView:
                if (index < this.books.size()) {
                	Book book = books.get(index);
                    if (activity != null) activity.confirmFreeUpdate(book); else fragment.confirmFreeUpdate(book);
                }
                break;
        }
        return true;
    }

    /**
     * Maps a book type to the bracketed prefix used in status lines; unknown types return "", so
     * the status text stands alone.
     */
    private String getTypeLabel(int type) {
    	String label = "";
    	switch (type) {
	    	case 1:
	    		label= "【课本】";
	    		break;
	    	case 2:
	    		label ="【微课】";
	    		break;
	    	case 3:
	    		label ="【练习】";
	    		break;
	    	case 6:
	    		label ="【配音】";
	    		break;
    	}
    	return label;
    }

    /**
     * Holds the views of both slots, so getView looks each one up only when a row is first
     * inflated.
     */
    static class ViewHolder {
    	public View book0Group;
        public ImageView book0Image; 
        public TextView book0Title;        
        public TextView sample0Label;
        public TextView downloadStatus0Label;
        public Button startDownload0Button;
        
        public View book1Group;
        public ImageView book1Image;
        public TextView book1Title;
        public TextView sample1Label;
        public Button startDownload1Button;
        public TextView downloadStatus1Label;        
    }
}
