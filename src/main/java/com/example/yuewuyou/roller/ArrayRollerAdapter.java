/*
 * Roller data over a list. Map items show their "value" entry and other items their String.valueOf
 * text; the maximum length comes from scanning every item.
 */
package com.example.yuewuyou.roller;

import java.util.List;
import java.util.Map;

/**
 * 列表数据的滚轮适配器：Map项显示其"value"，其他项显示String.valueOf
 */
public class ArrayRollerAdapter<T> implements RollerAdapter {
	private List<T> items;

	public ArrayRollerAdapter(List<T> items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	public String getItem(int index) {
		T item = items.get(index);
		if (item instanceof Map) {
			Object value = ((Map<?, ?>) item).get("value");
			// A map with no "value" entry shows empty text.
			return value == null ? "" : value.toString();
		}
		return String.valueOf(item);
	}

	@Override
	public int getMaximumLength() {
		int max = 0;
		for (int i = 0; i < items.size(); i++) {
			// Every item is converted on each call, so the cost grows with the list.
			max = Math.max(max, getItem(i).length());
		}
		return max;
	}
}
