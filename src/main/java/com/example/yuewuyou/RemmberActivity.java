/*
 * Shows a forgot-password screen whose only actions are closing it and placing a call to a fixed
 * number.
 */
package com.example.yuewuyou;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

/*
 *忘记密码
 */
public class RemmberActivity extends Activity {
	private Button call;//拨打电话
	private ImageView rem;//返回

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remmber);
		
		intView();
		intData();
	}

	/*
	 * 初始化控件
	 */
	private void intView() {
		call = (Button) findViewById(R.id.call);
		rem = (ImageView) findViewById(R.id.diss_rem);
	}
	
	/*
	 * 设置点击监听
	 */
	private void intData(){
		rem.setOnClickListener(new OnClickListener() {//返回
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		call.setOnClickListener(new OnClickListener() {//拨打电话
			
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly instead of opening the dialer. On Android
				// it needs the CALL_PHONE permission, otherwise startActivity throws
				// SecurityException.
				Intent intent = new Intent(Intent.ACTION_CALL, 
						Uri.parse("tel:400-0000000"));
				startActivity(intent);
			}
		});
	}
}
