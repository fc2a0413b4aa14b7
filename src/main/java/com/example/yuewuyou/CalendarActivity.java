/*
 * Shows a month calendar, marks the days returned by a server, and opens
 * ScheduleManagementActivity02 for a tapped day. The Data worker thread posts the request with the
 * stored "loginKey". It stores its result in the list or message field, then sends a code to
 * handler, which runs on the main thread and updates the calendar or shows a dialog. onCreate
 * fetches once. onResume fetches again only when the "altertype" preference is "true". Tapping a
 * day from a neighbouring month only pages the calendar; tapping a day in the shown month opens
 * the schedule screen.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;
import com.example.yuewuyou.view.KCalendar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarActivity extends Activity {
	
	private TextView time;
	private KCalendar calendar;
	private String message;
	/**
	 * Selected day in the "year-month-day" form KCalendar passes to its click listener; setView
	 * highlights and shows it only when it is non-null.
	 */
	String date = null;
	/**
	 * Replaced by Data before it sends code 0; handler case 0 hands it to calendar.addMarks.
	 */
	private ArrayList<String> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		
		// Views must be looked up first, because setData and setView both use calendar and time.
		intView();
		setData();
		setView();
	}

	private void setData() {
		// The request runs only when a network is available; otherwise a dialog is shown whose
		// button has no action of its own.
		if(NetUtils.checkNetWorkStatus(CalendarActivity.this)){
			//有网络时
		Thread regThread = new Thread(new Data());
		regThread.start();
		}else{
			new CustomDialog(CalendarActivity.this)
			.builder().setTitle("很抱歉，操作失败")
			.setMsg("由于网络异常，请您核对网络。")
			.setPositiveButton("确   认", new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
				}
			}).show();
		}
	}

	private void setView() {
		time.setText(new StringBuilder().append(calendar.getCalendarYear())
				.append("年").append(calendar.getCalendarMonth()).append("月"));
		if(date!=null){
			// The year is taken before the first hyphen and the month between the first and last
			// hyphen; for example "2016-3-7" gives years 2016 and month 3.
			int years = Integer.parseInt(date.substring(0, date.indexOf("-")));
			int month = Integer.parseInt(date.substring((date.indexOf("-") + 1),
					date.lastIndexOf("-")));
			time.setText(new StringBuilder().append(years)
					.append("年").append(month).append("月"));
			calendar.showCalendar(years, month);
			calendar.setCalendarDayBgColor(date,
					R.drawable.calendar_date_focused);
		}
		calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

			public void onCalendarClick(int row, int col, String dateFormat) {
				int month = Integer.parseInt(dateFormat.substring(
						dateFormat.indexOf("-") + 1,
						dateFormat.lastIndexOf("-")));
				// A day from the previous month pages back. Current minus tapped is 1 normally, or
				// -11 when January shows and a December day is tapped (1 - 12).
				if (calendar.getCalendarMonth() - month == 1// 跨年跳转
				|| calendar.getCalendarMonth() - month == -11) {
					calendar.lastMonth();
				} else if (month - calendar.getCalendarMonth() == 1 // 跨年跳转
						|| month - calendar.getCalendarMonth() == -11) {
					calendar.nextMonth();
				} else {
					// Clears earlier highlights so only the tapped day stays focused.
					calendar.removeAllBgColor();
					calendar.setCalendarDayBgColor(dateFormat,
							R.drawable.calendar_date_focused);
					date=dateFormat;
					Intent mIntent=new Intent(CalendarActivity.this, ScheduleManagementActivity02.class);
					mIntent.putExtra("date", date);
					startActivity(mIntent);
				}
			}
		});

		// Keeps the header text in step when the calendar pages by swipe, lastMonth or nextMonth.
		calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
			public void onCalendarDateChanged(int year, int month) {
				time.setText(new StringBuilder().append(year).append("年")
						.append(month).append("月"));
			}
		});
	}

	private void intView() {
		time = (TextView) findViewById(R.id.time);
		calendar = (KCalendar) findViewById(R.id.popupwindow_calendar);
	}
	
	/**
	 * Runs off the main thread and reports through handler codes: 0 marks loaded, 1 logged in
	 * elsewhere, 2 other server message, 4 any exception. A null response sends no code.
	 */
	class Data implements Runnable {

		@Override
		public void run() {
			String megurl = "http://www.appserver.example:81/PHMP/appFindAllCalendars.action";
			HashMap<String, String> params = new HashMap<>();
			params.put("loginKey", SharedPreferencesUtils.getParam(CalendarActivity.this, "loginKey", ""));
			Message msg = handler.obtainMessage();
			try {
				String data = UrlPost.urlpost(megurl, params);
				if (data != null) {
                    JSONObject obj = new JSONObject(data);
                    // Status "0" means success; each element of the "data" array is read as a
                    // string mark.
                    if (obj.getString("status").equals("0")) {
						list = new ArrayList<String>();
                    	JSONArray array=obj.getJSONArray("data");
                    	for (int i = 0; i < array.length(); i++) {
                    		list.add(array.getString(i));
						}
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } else {
                    	// message is stored before the code is sent, so handler case 2 can show
                    	// the server's text.
                    	message = obj.getString("msg");
                    	if(message.equals("已在其他地方登陆")){
                    		msg.what = 1;
                    		handler.sendMessage(msg);
                    	}else{
                    		msg.what = 2;
                    		handler.sendMessage(msg);
                    	}
                    }
				}else{
					Toast.makeText(CalendarActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
				}
            } catch (JSONException e) {
            	e.printStackTrace();
            	msg.what = 4;
                handler.sendMessage(msg);
            } catch (Exception e) {
            	e.printStackTrace();
            	msg.what = 4;
                handler.sendMessage(msg);
            }
		}
	}
			//数据操作的handler消息处理
			Handler handler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {
		            // The Handler is created with the activity, so handleMessage runs on the main
		            // thread and can touch the calendar and dialogs.
		            switch (msg.what) {
		            case 0:
		            	calendar.addMarks(list, 0);
						break;
					case 1:
						new CustomDialog(CalendarActivity.this)
		                .builder().setTitle("很抱歉，修改失败")
		                .setMsg("已在其他地方登陆")
		                .setPositiveButton("确   认", new View.OnClickListener() {
		                    @Override
		                    public void onClick(View arg0) {
		                       // Sends the user to LoginActivity after a session conflict.
		                       Intent i=new Intent(CalendarActivity.this, LoginActivity.class);
		                       startActivity(i);
		                    }
		                }).show();
						break;
					case 2:
						new CustomDialog(CalendarActivity.this)
		                .builder().setTitle("很抱歉，修改失败")
		                .setMsg(message)
		                .setPositiveButton("确   认", new View.OnClickListener() {
		                    @Override
		                    public void onClick(View arg0) {
		                    }
		                }).show();
						break;
		            case 4:
		            	new CustomDialog(CalendarActivity.this)
						.builder().setTitle("很抱歉，操作失败")
						.setMsg("网络请求异常，请重新编辑修改。")
						.setPositiveButton("确   认", new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								
							}
						}).show();
						break;
		            default:
		                break;
		            }
		        }
		    };
@Override
public void onResume() {
	super.onResume();
	// The flag is reset to "false" before fetching, so a later resume refetches only if the flag
	// is set to "true" again.
	if(SharedPreferencesUtils.getParam(CalendarActivity.this, "altertype", "").equals("true")){
		SharedPreferencesUtils.setParam(CalendarActivity.this, "altertype", "false");
		if(NetUtils.checkNetWorkStatus(CalendarActivity.this)){
			//有网络时
		Thread regThread = new Thread(new Data());
		regThread.start();
		}else{
			new CustomDialog(CalendarActivity.this)
			.builder().setTitle("很抱歉，操作失败")
			.setMsg("由于网络异常，请您核对网络。")
			.setPositiveButton("确   认", new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
				}
			}).show();
		}
	}
}
}
