/*
 * Supplies rows for a contents list, one per HashMap entry, showing the entry's "text" value, a
 * page label built from its "page" value and a status icon. Rows are recycled through a ViewHolder
 * kept in each view's tag, so each bind sets the text, color and icon again rather than relying on
 * what the recycled view held. The mode string fixed at construction decides the icons. In "n"
 * mode every row gets the play icon and the row at currentIndex gets its own icon and bold text.
 * In any other mode only row 0 is playable and the rest show a lock.
 */
package com.brimera.MicroClassPhone.book.yuwen.adapter;

import android.app.Activity;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.util.StringUtils;

import java.util.HashMap;
import java.util.List;

public class ContentListAdapter extends BaseAdapter {
    @Override
    public Object getItem(int i) {
        // Delegates to getEntry, so with a null list this returns null while getCount reports 0.
        return this.getEntry(i);
    }

    static class ViewHolder {
        public TextView unitNameText;
        public ImageView statusImage;
        public TextView pageNameText;
    }
    private List<HashMap> items;
    private LayoutInflater inflater;
    private int textColor;
    private String mode;
    /**
     * Public so callers can move the highlighted row; the new value shows as rows are next bound
     * by getView.
     */
    public int currentIndex;
    
    public ContentListAdapter(Activity activity, List<HashMap> items, String mode, int currentIndex)
    {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        // Resolved once here, so each bind only applies a stored color.
        this.textColor = activity.getResources().getColor(R.color.list_text_color);        
        this.mode = mode;
        this.currentIndex = currentIndex;
    }

    public int getCount() {
        if (this.items != null)
            return this.items.size();
        return 0;
    }

    public HashMap getEntry(int i) {
        if (this.items != null)
            return this.items.get(i);
        return null;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated and its three child views are looked up once; a recycled row
        // reuses the holder stored in its tag.
        if (view == null) {
            view = this.inflater.inflate(R.layout.yuwen_item_contents, null);
            holder = new ViewHolder();
            holder.unitNameText = (TextView)view.findViewById(R.id.unitNameText);
            holder.statusImage = (ImageView)view.findViewById(R.id.statusImage);
            holder.pageNameText = (TextView)view.findViewById(R.id.pageNameText);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        if (this.items != null) {
            HashMap entry = this.items.get(i);
            if (entry != null) {
                String text = (String) entry.get("text");
                String page = (String) entry.get("page");
                holder.unitNameText.setTextColor(this.textColor);
                holder.unitNameText.setText(text);
                // A page of "12" is shown as "第12页"; an empty page clears the text instead.
                if (StringUtils.isNotEmpty(page)) {
                	holder.pageNameText.setVisibility(View.VISIBLE);
                    holder.pageNameText.setText("第" + page + "页");
                } else {
                    holder.pageNameText.setText("");
                }
                //非"n"模式下，除了第一个item，其他的锁住
                if (mode.equals("n")) {
                	holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                } else {
                	if (i == 0) {
                		holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                	}
                	else {
                		holder.statusImage.setImageResource(R.drawable.vod_video_icon_lock);
                	}
                }
                //"n"模式下高亮显示当前item
                if (mode.equals("n")) {
                	// The paint belongs to the recycled TextView, so fake bold is set or cleared
                	// on every bind; without the else branch a row reused from the highlighted
                	// position would stay bold.
                	TextPaint tp = holder.unitNameText.getPaint();
                	//判断标题文字是否需要加粗
                	if (this.currentIndex == i) {
                		// Set after the play icon chosen above, so the current row's icon replaces
                		// it.
                		holder.statusImage.setImageResource(R.drawable.vod_video_icon_last);
                		tp.setFakeBoldText(true);
                	}
                	else {
                		tp.setFakeBoldText(false);
                	}
                }
            }
        }
        return view;
    }

    public long getItemId(int i) {
        return i;
    }
}
