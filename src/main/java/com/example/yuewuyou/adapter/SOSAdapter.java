/*
 * List adapter that shows the "name" of each map as a row, with the divider view hidden on the
 * last row. Rows are recycled through a Holder tag, so the divider's visibility is set explicitly
 * for every position.
 */
package com.example.yuewuyou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.yuewuyou.R;

import java.util.List;
import java.util.Map;

/**
 * 紧急联系人列表适配器
 */
public class SOSAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list;

	public SOSAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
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
			view = LayoutInflater.from(context).inflate(R.layout.sos_item, null);
			holder = new Holder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.line = view.findViewById(R.id.sos_view);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		Object name = list.get(position).get("name");
		// Null names display as empty text.
		holder.name.setText(name == null ? "" : name.toString());
		// 最后一行不显示分隔线
		if (position == list.size() - 1) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		return view;
	}

	private static class Holder {
		TextView name;
		View line;
	}
}
