/*
 * Holds one expandable-list group, a date string and its list of child item models. Both can be
 * set through the two-argument constructor, or through the setters after using the empty one.
 */
package com.example.yuewuyou.model;

import java.util.ArrayList;

public class ExpandListViewGroupItemModel {

	private String date;
	private ArrayList<ExpandLisetViewChildItemModel> childList;
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public ArrayList<ExpandLisetViewChildItemModel> getChildList() {
		return childList;
	}
	public void setChildList(ArrayList<ExpandLisetViewChildItemModel> childList) {
		this.childList = childList;
	}

	public ExpandListViewGroupItemModel(String date,ArrayList<ExpandLisetViewChildItemModel> childList) {
		this.date=date;
		this.childList=childList;
	}
	public ExpandListViewGroupItemModel() {
	}

}
