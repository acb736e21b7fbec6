/*
 * Renders catalogue entries as rows showing the entry title, a 第N页 page label and a fixed play
 * icon, reading the list it was given by reference. getCount and getItemAt treat a null list as
 * empty. The row text colour is resolved from resources once, in the constructor, and reused for
 * every bind.
 */
package com.brimera.MicroClassPhone.tool.tingxie;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;

import java.util.List;

/**
 * 内容目录适配器
 */
public class TingxieContentsAdapter extends BaseAdapter {

    private int textColor;
    private List<ContentItem> items;
    private LayoutInflater inflater;

    public TingxieContentsAdapter(Activity activity, List<ContentItem> items) {
        super();
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        textColor = activity.getResources().getColor(R.color.list_text_color);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }
    

    @Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public ContentItem getItemAt(int index) {
        return items != null ? items.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Child views are found once per inflated row and kept in a holder on its tag, so
            // recycled rows reuse them.
            convertView = inflater.inflate(R.layout.tingxie_yuwen_item_contents, null);
            viewHolder = new ViewHolder();
            viewHolder.unitNameView = (TextView) convertView.findViewById(R.id.unitNameText);
            viewHolder.pageView = (TextView) convertView.findViewById(R.id.unitPageText);
            viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.statusImage);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ContentItem unit = items.get(position);
        if (unit != null) {
            viewHolder.unitNameView.setTextColor(textColor);
            viewHolder.statusImage.setImageResource(R.drawable.vod_video_icon_play);
            viewHolder.unitNameView.setText(unit.title);
            // page is inserted as it is: page 12 shows 第12页, and a null page shows 第null页.
            viewHolder.pageView.setText("第" + unit.page + "页");
        }

        return convertView;
    }

    static class ViewHolder {
        public TextView unitNameView;
        public TextView pageView;
        public ImageView statusImage;
    }
}
