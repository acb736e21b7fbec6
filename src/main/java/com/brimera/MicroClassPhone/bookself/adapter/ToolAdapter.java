/*
 * Shows a list of tools as icon-and-name rows from the tool_item layout. Each tool is a map whose
 * "image" value is a drawable resource id and whose "name" value is the label. Rows are recycled,
 * with a ViewHolder kept in each view's tag.
 */
package com.brimera.MicroClassPhone.bookself.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;

import java.util.List;
import java.util.Map;

public class ToolAdapter extends BaseAdapter {
	
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    
	public ToolAdapter(Context context, List<Map<String, Object>> items){
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// The list must be non-null here; its size is the row count, and getItem returns the map
		// at the same position.
		return this.items.size();
	}

	@Override
	public Object getItem(int i) {
		return this.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
        if (view == null) {
            // Inflation and view lookup happen only for a new row; a recycled row reuses the
            // holder from its tag.
            view = this.inflater.inflate(R.layout.tool_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView)view.findViewById(R.id.imageView);
            holder.nameText = (TextView)view.findViewById(R.id.nameText);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        Map<String, Object> tool = this.items.get(i);
        if(tool != null){
            // Every non-null map must hold an Integer under "image", since it is unboxed here;
            // "name" is cast to String and shown as is.
            int image = (Integer) tool.get("image");
            String name = (String) tool.get("name");
            holder.icon.setImageResource(image);
            holder.nameText.setText(name);
        }
        return view;
	}
	
	static class ViewHolder {
        public ImageView icon;
        public TextView nameText;
    }
}
