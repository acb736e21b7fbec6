/*
 * List adapter that shows catalog entries as rows with a cover image, title, description and date.
 * Rows are recycled through a ViewHolder kept in each view's tag. Covers load asynchronously
 * through the shared Universal Image Loader instance, from paths built on the base directory given
 * at construction.
 */
package com.brimera.MicroClassPhone.bookself.wx;

import android.content.Context;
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

import java.io.File;
import java.util.List;

public class CatalogItemAdapter extends BaseAdapter {
    private ImageLoader imageLoader;
    private List<CatalogItem> items;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    private String baseDir;
    
    /**
     * Keeps a reference to the caller's list, so later changes to that list show up in getCount
     * and getView. Images are cached in memory and on disk and scaled to exactly the target size.
     */
    public CatalogItemAdapter(Context context, List<CatalogItem> data, String baseDir) {
        items = data;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
        this.baseDir = baseDir;
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The row index doubles as the id, so an id follows its position, not its entry.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // A row is inflated only when no recycled view is offered. Its child views are stored in
        // the tag, so reused rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wx_content_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
            holder.descText = (TextView) convertView.findViewById(R.id.descText);
            holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        CatalogItem item = items.get(position);
        
        if (item != null) {
            // The image path is baseDir, the file separator, imageName and ".jpg". With baseDir
            // "base/dir", imageName "a1" and '/' as separator, it loads "base/dir/a1.jpg".
            imageLoader.displayImage(
                    baseDir + File.separator + item.imageName + ".jpg", 
                    holder.imageView, 
                    displayOptions, 
                    null);
            holder.nameText.setText(item.title);
            holder.descText.setText(item.description);
            holder.dateText.setText(item.date);
        }
       
        return convertView;
    }
    
    static class ViewHolder {
        public ImageView imageView;
        public TextView nameText;
        public TextView dateText;
        public TextView descText;
    }
}
