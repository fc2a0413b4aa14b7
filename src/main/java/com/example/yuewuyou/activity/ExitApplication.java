/*
 * Process-wide singleton. It keeps a list of registered activities so exit() can finish them
 * together, and it holds a list of maps that one screen stores and another reads. Only getInstance
 * is synchronized.
 */
package com.example.yuewuyou.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 管理已打开的Activity，退出时统一关闭；另外在界面之间传递定位数据
 */
public class ExitApplication {
	private static ExitApplication instance;
	private final List<Activity> activityList = new LinkedList<Activity>();
	private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

	private ExitApplication() {
	}

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	/** 记录Activity */
	public void addActivity(Activity activity) {
		// Null and duplicate registrations are ignored.
		if (activity != null && !activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/** 关闭所有记录的Activity */
	public void exit() {
		// Works on a copy and clears the stored list first, so the loop never iterates over the
		// list that addActivity changes.
		List<Activity> list = new ArrayList<Activity>(activityList);
		activityList.clear();
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** 保存定位列表 */
	public void setDatas(List<Map<String, Object>> list) {
		// Stores the caller's list reference itself, so later changes made through that reference
		// show up in getDatas.
		datas = list;
	}

	public List<Map<String, Object>> getDatas() {
		return datas;
	}
}
