/*
 * Lists NamedItem categories as single text rows, coloring the row whose id equals the public
 * selectedCategory field in the selected color and every other row in the normal color. Both
 * colors are read from resources once in the constructor, and getView recycles rows through a
 * CategoryViewHolder kept in the view's tag.
 */
package com.brimera.MicroClassPhone.goods.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.basedata.NamedItem;

import java.util.List;

public class CategoryAdapter extends BaseAdapter
{
	/**
	 * This is compared with NamedItem.getId(). After changing it, call notifyDataSetChanged() so
	 * visible rows are recolored.
	 */
	public String selectedCategory;
	private List<NamedItem> categories;
	private LayoutInflater inflater;
	private int normalColor;
	private int selectedColor;
	
	public CategoryAdapter(Activity context, List<NamedItem> categories)
	{
		this.categories = categories;
		this.inflater = LayoutInflater.from(context);
		// Colors are resolved once here rather than on every getView call.
		normalColor = context.getResources().getColor(R.color.list_text_color);
		selectedColor = context.getResources().getColor(R.color.list_text_color_selected);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return categories.size();
	}

	/**
	 * Typed accessor; getItem delegates to it.
	 */
	public NamedItem getCategory(int position )
	{
		return categories.get(position);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return getCategory(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder viewHolder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.goods_item_category, null);
			viewHolder = new CategoryViewHolder();
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (CategoryViewHolder) convertView.getTag();
		}
		
		NamedItem category = categories.get(position);
		viewHolder.nameText.setText(category.getName());
		
		// Both branches set a color because a recycled view still carries the color of its
		// previous row; a null selectedCategory matches no row.
		if (category.getId().equals(selectedCategory))
			viewHolder.nameText.setTextColor(selectedColor);
		else
			viewHolder.nameText.setTextColor(normalColor);

		return convertView;
	}

	static class CategoryViewHolder
	{
		public TextView nameText;
	}
}
