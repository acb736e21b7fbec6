/*
 * Binds a list of ZuowenItem entries to ListView rows and reuses inflated rows through a holder
 * kept in each row's tag. Each row shows the item name, a word count worked out from the item's
 * word id, and a tag line. The tag line comes from the owning ZuowenListActivity, which turns the
 * grade and type ids into names. The type string passed to the constructor chooses the row icon.
 */
package com.brimera.MicroClassPhone.tool.zuowen.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.tool.zuowen.model.ZuowenItem;

import java.util.List;

public class ZuowenListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ZuowenItem> items;
	private ZuowenListActivity activity;
	private String type;

	/**
	 * Stored with setTag on a freshly inflated row, so a recycled row gets its views back from
	 * getTag without calling findViewById again.
	 */
	static class ItemViewHolder {
		public TextView nameText;
		public TextView wordText;
		public TextView tagText;
		public ImageView imageView;
	}
	
	public ZuowenListAdapter(ZuowenListActivity context,List<ZuowenItem> list, String type) {
		items = list;
		activity = context;
		this.type = type;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position is used as the id, so an item's id changes if the list is reordered or
		// changed.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tool_zuowen_item_list,null);
			viewHolder = new ItemViewHolder();
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			viewHolder.wordText = (TextView) convertView.findViewById(R.id.wordText);
			viewHolder.tagText = (TextView) convertView.findViewById(R.id.tagText);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ItemViewHolder) convertView.getTag();
		}
		
		ZuowenItem item = items.get(index);
		if(item != null){

			// The level4 icon is set first as the default, and only an adapter built with type "3"
			// swaps it for level3.
			viewHolder.imageView.setImageResource(R.drawable.zuowen_level4);
			if(type.equals("3")){
				viewHolder.imageView.setImageResource(R.drawable.zuowen_level3);
			}
			viewHolder.nameText.setText(item.getName());
			// Integer division runs before the multiply: a word id of "5" gives 5/2=2, then 200字,
			// and "4" also gives 200字. A non-numeric id makes parseInt throw
			// NumberFormatException.
			viewHolder.wordText.setText((Integer.parseInt(item.getWordId())/2)*100 + "字");

			String grade = activity.getGradeName(item.getGradeId());
			String zuowenType = activity.getTypeName(item.getTypeId());
			viewHolder.tagText.setText(grade + "  |  " + zuowenType);
		}
		
		return convertView;
	}
}
