/*
 * Adapts a list of PurchaseRecord objects to a list view, one row per record, showing name, price,
 * purchase time and expiry date under Chinese labels. It keeps the caller's list itself rather
 * than a copy, so the list must not be null, and changes to it change what getCount and getView
 * report. Rows are recycled, with their text views kept in a ViewHolder.
 */
package com.brimera.MicroClassPhone.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.user.bean.PurchaseRecord;

import java.util.List;

/**
 * 购买记录列表: one row per bought course.
 */
public class PurchaseRecordAdapter extends BaseAdapter {
    private Context context;
    private List<PurchaseRecord> records;

    public PurchaseRecordAdapter(Context context, List<PurchaseRecord> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id follows the place in the list, not the record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its four text views are looked up once and kept on its tag; a
        // recycled row reuses them without another findViewById.
        if (convertView == null) {
            // Passing parent with false gives the row the parent's layout params without attaching
            // it; the list view attaches it itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.user_couse_history_item, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.goodsNameTextView);
            holder.priceText = (TextView) convertView.findViewById(R.id.priceTextView);
            holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
            holder.expiryText = (TextView) convertView.findViewById(R.id.expiryDateTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PurchaseRecord record = records.get(position);
        holder.nameText.setText(record.getName());
        // The price follows a yuan sign, e.g. "25" shows as ￥25; a null price shows as ￥null.
        holder.priceText.setText("￥" + record.getPrice());
        holder.dateText.setText("购买时间：" + record.getBuyTime());
        holder.expiryText.setText("有效期至：" + record.getExpiryDate());
        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        TextView nameText;
        TextView priceText;
        TextView dateText;
        TextView expiryText;
    }
}
