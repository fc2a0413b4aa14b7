/*
 * Reports whether the device has an active network that is connected, asking ConnectivityManager
 * each time it is called.
 */
package com.example.yuewuyou.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetUtils {

	/**
	 * 当前是否有已连接的网络
	 */
	public static boolean checkNetWorkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network, the info is null and the result is false.
		return info != null && info.isConnected();
	}
}
