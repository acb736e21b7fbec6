/*
 * Feeds an ExpandableListView from a list of groups, where each group is an ArrayList of
 * JSONObject entries. A group row shows the "class" field of its first entry. A child row shows
 * "title", prefixed with "subclass" when that is long enough, with "summary" as its detail line.
 * Rows are recycled through holders kept in their tags. The list is held by reference, so whatever
 * the caller later does to it also changes what this adapter sees.
 */
package com.brimera.MicroClassPhone.tool.zuowen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZuowenMenuExpandableAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	/**
	 * Every element must be an ArrayList of JSONObject, because each accessor casts to that shape.
	 */
	private List items;

	static class GroupViewHolder {
		public TextView nameText;
	}
	
	static class ChildViewHolder {
		public TextView nameText;
		public TextView detailText;
	}
	
	public ZuowenMenuExpandableAdapter(Context context,List list) {
		items = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the whole group list, not the single entry at childPosition.
		return getChildList(groupPosition, childPosition);
	}

	public List<JSONObject> getChildList(int groupPosition, int childPosition) {
		return (ArrayList)items.get(groupPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null group makes this throw NullPointerException, unlike the null checks in the view
		// methods.
		List list = (ArrayList)items.get(groupPosition);
		return list.size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tool_zuowen_menu_2_item,null);
			viewHolder = new ChildViewHolder();
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			viewHolder.detailText = (TextView) convertView.findViewById(R.id.detailText);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ChildViewHolder) convertView.getTag();
		}
		List list = (ArrayList)items.get(groupPosition);
		if(list != null){
			JSONObject obj = (JSONObject)list.get(childPosition);
			try {
				String subclass = obj.getString("subclass");
				// The prefix needs at least two characters: a subclass "AB" gives "AB - title",
				// while a one-character subclass shows the title alone.
				if(StringUtils.isNotEmpty(subclass) && subclass.length() > 1){
					viewHolder.nameText.setText(subclass + " - " + obj.getString("title"));
				}else{
					viewHolder.nameText.setText(obj.getString("title"));
				}
				viewHolder.detailText.setText(obj.getString("summary"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tool_zuowen_menu_1_item,null);
			viewHolder = new GroupViewHolder();
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		List list = (ArrayList)items.get(groupPosition);
		if(list != null){
			// The first entry stands for the whole group, so an empty group would throw
			// IndexOutOfBoundsException here.
			JSONObject obj = (JSONObject)list.get(0);
			try {
				viewHolder.nameText.setText(obj.getString("class"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which is why they are not declared stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
