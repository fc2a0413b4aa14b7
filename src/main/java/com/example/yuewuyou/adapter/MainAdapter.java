/*
 * List adapter for the side menu. Each row is a map with "name" and "relation" keys. One position
 * can be marked through setSelection; getView paints that row light blue with white text and every
 * other row white with black text. A one-character relation is used as a shared-preferences key,
 * and any other length is shown as it is.
 */
package com.example.yuewuyou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.yuewuyou.R;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.List;
import java.util.Map;

/**
 * 侧滑菜单中被监护人列表的适配器
 */
public class MainAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list;
	// 当前选中的位置，-1为未选
	private int clickTemp = -1;

	public MainAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	/** 标记选中的条目，调用后需notifyDataSetChanged() */
	public void setSelection(int position) {
		clickTemp = position;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Holder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.main_item,
					null);
			holder = new Holder();
			holder.bg = view.findViewById(R.id.item_bg);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.relation = (TextView) view.findViewById(R.id.type);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		Map<String, Object> map = list.get(position);
		holder.name.setText(text(map.get("name")));
		String relation = text(map.get("relation"));
		// Example: a relation of "2" is one character long, so the row shows the preference stored
		// under key "2", or empty text if there is none; "" and longer strings are displayed
		// directly.
		if (relation.length() != 1) {
			holder.relation.setText(relation);
		} else {
			// 关系编号，显示保存的名称
			holder.relation.setText(SharedPreferencesUtils.getParam(context,
					relation, ""));
		}
		// 选中的条目换背景
		int textColor;
		// Both branches set the background and the text color, so a recycled row never carries
		// another position's highlight.
		if (clickTemp == position) {
			holder.bg.setBackgroundColor(context.getResources().getColor(
					R.color.light_blue));
			textColor = context.getResources().getColor(R.color.white);
		} else {
			holder.bg.setBackgroundColor(context.getResources().getColor(
					R.color.white));
			textColor = context.getResources().getColor(R.color.black);
		}
		holder.name.setTextColor(textColor);
		holder.relation.setTextColor(textColor);
		return view;
	}

	private static String text(Object o) {
		// Null values display as empty text instead of "null".
		return o == null ? "" : o.toString();
	}

	static class Holder {
		View bg;
		TextView name;
		TextView relation;
	}
}
