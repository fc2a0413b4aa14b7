/*
 * Adapter for an expandable list. Each group model gives a date header row, and each of its child
 * models gives a row with an icon, a value and a time. It reads straight from the caller's group
 * list, so positions always refer to that list's current contents. Rows are inflated only when no
 * recycled view is passed in, and child rows cache their subviews in a ChildHolder tag.
 */
package com.example.yuewuyou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.yuewuyou.R;
import com.example.yuewuyou.model.ExpandLisetViewChildItemModel;
import com.example.yuewuyou.model.ExpandListViewGroupItemModel;

import java.util.ArrayList;

/**
 * 更多数据页：按日期分组的异常记录
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
	// 直接使用调用方的列表，调用方增删后notifyDataSetChanged()
	private ArrayList<ExpandListViewGroupItemModel> groups;

	public ExpandableListAdapter(Context context,
			ArrayList<ExpandListViewGroupItemModel> groups) {
		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		// A null list counts as zero groups; the other methods index the list without this check.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<ExpandLisetViewChildItemModel> children = groups.get(
				groupPosition).getChildList();
		// A null child list counts as zero children.
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions; hasStableIds returns false to match, since positions shift when
		// the list changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the parent with attachToRoot false gives the row the parent's layout params
			// without adding it to the parent here.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_group_item, parent, false);
		}
		TextView date = (TextView) convertView.findViewById(R.id.tv_date);
		date.setText(groups.get(groupPosition).getDate());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		// A holder is built only for freshly inflated rows; recycled rows reuse the one stored in
		// their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_child_item, parent, false);
			holder = new ChildHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.left_imageview);
			holder.value = (TextView) convertView.findViewById(R.id.tv_value);
			holder.time = (TextView) convertView.findViewById(R.id.tv_timer);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		ExpandLisetViewChildItemModel child = groups.get(groupPosition)
				.getChildList().get(childPosition);
		// 0 means no icon. The drawable is cleared in that case so a recycled row does not keep
		// the previous child's icon.
		if (child.getIconResId() != 0) {
			holder.icon.setImageResource(child.getIconResId());
		} else {
			holder.icon.setImageDrawable(null);
		}
		// The label is used only as the icon's content description and is not shown as text.
		holder.icon.setContentDescription(child.getLabel());
		holder.value.setText(child.getValue());
		holder.time.setText(child.getTime());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning false marks every child row as not selectable.
		return false;
	}

	/**
	 * Caches a child row's views so findViewById runs only when the row is first inflated.
	 */
	private static class ChildHolder {
		ImageView icon;
		TextView value;
		TextView time;
	}
}
