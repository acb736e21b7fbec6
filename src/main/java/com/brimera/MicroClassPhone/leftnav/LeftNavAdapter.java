/*
 * Binds a list of NavItem entries to the rows of a side navigation list, inflating one row layout
 * and filling an icon and a title. Icons are looked up by resource name each time a row is drawn.
 * The adapter reads the caller's list directly on every call, so changes to that list show after
 * notifyDataSetChanged.
 */
package com.brimera.MicroClassPhone.leftnav;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;

import java.util.List;

/**
 * 侧边导航栏的适配器类
 */
public class LeftNavAdapter extends BaseAdapter {

    /**
     * Fallback kept only if the context cannot report its package name; the constructor replaces
     * it otherwise.
     */
    private String packageName = "com.brimera.MicroClassPhone";
    private Resources resources;
    private List<NavItem> items;
    private LayoutInflater inflater;

    public LeftNavAdapter(Context context, List<NavItem> data) {
        items = data;
        resources = context.getResources();
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an entry only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its holder in the tag, so the child lookups run once per
        // inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_item_leftnavigation, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iconImageView);
            holder.title = (TextView) convertView.findViewById(R.id.titleLabel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NavItem navItem = items.get(position);
        if(navItem!=null) {
            // getIdentifier returns 0 when no drawable with that name exists in the package.
            int id = resources.getIdentifier(navItem.getIconName(), "drawable", packageName);
            holder.icon.setImageResource(id);
            holder.title.setText(navItem.getTitle());
        }
        return convertView;
    }

    static class ViewHolder {
        public ImageView icon;
        public TextView title;
    }

}
