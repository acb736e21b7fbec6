/*
 * Shows table-of-contents rows, one per HashMap with a "text" name and an optional "page" number,
 * each with a status icon. The mode given at construction picks the icons: in mode "n" every row
 * gets the play icon, and the row at currentIndex gets the last icon and bold text. In any other
 * mode row 0 gets the play icon and the rest the lock icon. Rows are recycled through a ViewHolder
 * kept in the view tag.
 */
package com.brimera.MicroClassPhone.book.english.adapter;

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

public class UnitListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<HashMap> items;
    /**
     * Must be non-null, since getView calls mode.equals for each bound row.
     */
    private String mode;
    private int textColor;
    /**
     * Read on each getView, so a new value shows on rows bound after it changes; used only in mode
     * "n".
     */
    public int currentIndex;

    public UnitListAdapter(Activity activity, List<HashMap> items, String mode, int index) {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        // Resolved once here and applied to each bound row's name.
        this.textColor = activity.getResources().getColor(R.color.list_text_color);
        this.mode = mode;
        this.currentIndex = index;
    }

    /**
     * A null items list gives an empty list instead of an error.
     */
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        return getMap(position);
    }

    /**
     * Returns null when items is null; otherwise an out-of-range position throws from List.get.
     */
    public HashMap getMap(int position) {
        if (this.items != null) {
            return this.items.get(position);
        } else {
            return null;
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.english_item_contents, null);
            holder = new ViewHolder();
            holder.statusImage = (ImageView) convertView.findViewById(R.id.statusImage);
            holder.unitName = (TextView) convertView.findViewById(R.id.unitNameText);
            holder.pageName = (TextView) convertView.findViewById(R.id.pageNameText);
            convertView.setTag(holder); // 给View添加一个格外的数据
        } else {
            holder = (ViewHolder) convertView.getTag(); // 把数据取出来
        }

        if (this.items != null) {
            HashMap item = this.items.get(position);
            if (item != null) {
                // Both values are cast to String, so another value type under these keys throws
                // ClassCastException; a missing key gives null.
                String name = (String) item.get("text");
                String page = (String) item.get("page");
                holder.unitName.setTextColor(textColor);
                holder.unitName.setText(name);
                // The page label is hidden when there is no page value. A page value "12" shows as "第12页".
                if (StringUtils.isNotEmpty(page)) {
                    holder.pageName.setVisibility(View.VISIBLE);
                    holder.pageName.setText("第" + page + "页");
                } else {
                    holder.pageName.setVisibility(View.GONE);
                }
                if (mode.equals("n"))
                    holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                else {
                    if (position == 0) //实际逻辑为首个可以播放
                        holder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
                    else
                        holder.statusImage.setImageResource(R.drawable.vod_video_icon_lock);
                }
                // 设置当前选中
                if (mode.equals("n")) {
                    // The paint belongs to the recycled TextView, so bold has to be cleared
                    // explicitly or a reused row would stay bold.
                    TextPaint paint = holder.unitName.getPaint();
                    if (this.currentIndex == position) {
                        // Replaces the play icon set just above for the current row.
                        holder.statusImage.setImageResource(R.drawable.vod_video_icon_last);
                        paint.setFakeBoldText(true);
                    } else
                        paint.setFakeBoldText(false);
                }
            }
        }
        return convertView;
    }

    static class ViewHolder {
        public ImageView statusImage;
        public TextView unitName;
        public TextView pageName;
    }
}
