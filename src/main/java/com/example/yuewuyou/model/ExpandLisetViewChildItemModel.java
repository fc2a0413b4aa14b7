/*
 * Data holder for one child row: label, value, time and a drawable resource id. It is filled by
 * the constructor or the setters and read by ExpandableListAdapter. An iconResId of 0, which is
 * what the no-argument constructor leaves, means the row shows no icon.
 */
package com.example.yuewuyou.model;

/**
 * One child row of a date group: label (e.g. 心率), value, time and the icon's drawable id.
 */
public class ExpandLisetViewChildItemModel {

	private String label;
	private String value;
	private String time;
	/**
	 * Drawable resource id for the row's icon; 0 leaves the icon blank.
	 */
	private int iconResId;
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public int getIconResId() {
		return iconResId;
	}
	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public ExpandLisetViewChildItemModel(String label, String value, String time, int iconResId) {
		this.label = label;
		this.value = value;
		this.time = time;
		this.iconResId = iconResId;
	}
	public ExpandLisetViewChildItemModel() {
	}

}
