/*
 * Hosts two schedule views on one screen as embedded child activities: CalendarActivity under id
 * "PAGE_0" and ListActivity under "PAGE_1", whose decor views are placed in the container. The
 * radio group swaps between them, and each swap also sets the title colour and chooses between the
 * week bar and the today and add buttons. The calendar page is shown on start with the same
 * settings as the first branch of the switch.
 */
package com.example.yuewuyou;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;

import com.example.yuewuyou.activity.ExitApplication;
import com.example.yuewuyou.util.LeftMenu;

/**
 * 日程安排界面Activity
 */
public class SchedulesActivity extends ActivityGroup {

	private SchedulesActivity context;
	private LinearLayout container;
	private LocalActivityManager manager;
	private RadioGroup radioGroup;
	private Button today;
	private ImageView right;
	private RelativeLayout title;
	private ImageView left;
	private LinearLayout week;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedules);
		ExitApplication.getInstance().addActivity(this);  
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		context = this;
		// ActivityGroup's LocalActivityManager runs the child activities whose windows are
		// embedded in the container.
		manager = getLocalActivityManager();
		title=(RelativeLayout) findViewById(R.id.swbt);
		container = (LinearLayout) findViewById(R.id.container);
		radioGroup = (RadioGroup) findViewById(R.id.add_tab_group);
		week=(LinearLayout) findViewById(R.id.ll_week);
		today=(Button) findViewById(R.id.btn_today);
		right=(ImageView) findViewById(R.id.right_btn);
		left=(ImageView) findViewById(R.id.left_btn);
		container.removeAllViews();	
		
		//颜色变化
        title.setBackgroundResource(R.drawable.blue_bg);
        
		//切换今天按钮与星期栏的显示
		today.setVisibility(View.GONE);
		right.setVisibility(View.GONE);
		week.setVisibility(View.VISIBLE);

		// Starts the calendar child under its fixed id and embeds its window's decor view as the
		// initial page.
		container.addView(manager.startActivity("PAGE_0",new Intent(context, CalendarActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());

		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.hot:
					// Emptying the container first keeps only the chosen page's view inside it.
					container.removeAllViews();	
					
					//颜色变化
			        title.setBackgroundResource(R.drawable.blue_bg);
			        
					//切换今天按钮与星期栏的显示
					today.setVisibility(View.GONE);
					right.setVisibility(View.GONE);
					week.setVisibility(View.VISIBLE);
					
					container.addView(manager.startActivity(
									"PAGE_0",
									new Intent(context, CalendarActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
					break;

				case R.id.recently:
					container.removeAllViews();	
					
					//颜色变化
			        title.setBackgroundResource(R.drawable.yellowbg);
			        
					//切换今天按钮与星期栏的显示
					week.setVisibility(View.GONE);
					today.setVisibility(View.VISIBLE);
					right.setVisibility(View.VISIBLE);
					
					// The list page gets its own id, so it is managed apart from the calendar
					// page.
					container.addView(manager.startActivity(
									"PAGE_1",
									new Intent(context,ListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
					//添加日程按钮
					setright();
					break;					
				default:
					break;
				}
			}
		});
		//点击弹出流出栏目的点击事件
		setView();		
	}
	
	/**
	 * 添加日程按钮的点击事件
	 */
	protected void setright() {
		// The listener is attached each time the list tab is chosen; the button stays hidden while
		// the calendar tab shows.
		right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SchedulesActivity.this,ProgramEditingActivity.class);
				i.putExtra("title", "");
				startActivity(i);
			}
		});
	}

	/**
	 * 点击弹出流出栏目的点击事件
	 */
	private void setView() {
		left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new LeftMenu is built on every tap and shown as a popup anchored to the left
				// button.
				LeftMenu leftmenu = new LeftMenu(SchedulesActivity.this);
           	 	leftmenu.showPopupWindow(left);
			}
		});		
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {//捕获返回键
		 // Back closes the whole group with the slide-down animation; the method returns false for
		 // every key.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {  
            finish();
            overridePendingTransition(R.anim.keep1, R.anim.uptodown); 
		 }  
		 return false;  
	 }  	
}
