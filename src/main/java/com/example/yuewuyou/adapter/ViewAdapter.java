/*
 * Turns a list of string-keyed maps into rows of the pulse_item layout, and the type string fixed
 * at construction decides which map keys are read and which of the row's texts are filled or
 * hidden. The supported types are "pulse", "sleep", "sports" and "location". getView inflates a
 * row only once and caches its ten TextViews in a Pulse holder stored as the row's tag. It reuses
 * that holder whenever the list hands back a recycled row. Any other type leaves the row's texts
 * as inflated.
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

public class ViewAdapter extends BaseAdapter{
	public List<Map<String, Object>> list;
	private Context context;
	private String type;
	public ViewAdapter(Context context,List<Map<String, Object>> list,String type){
		this.list=list;
		this.context=context;
		this.type=type;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Pulse pulse;
		// Only a fresh row is inflated and searched. A recycled row already carries its holder in
		// its tag, so the else branch just reads it back.
		if(convertView==null){
			pulse=new Pulse();
			convertView=LayoutInflater.from(context).inflate(R.layout.pulse_item, null);
			pulse.text=(TextView) convertView.findViewById(R.id.pulse_time);

			pulse.avg=(TextView) convertView.findViewById(R.id.avgPulse);
			pulse.max=(TextView) convertView.findViewById(R.id.maxPulse);
			pulse.min=(TextView) convertView.findViewById(R.id.minPulse);
			pulse.avg1=(TextView) convertView.findViewById(R.id.item_left);
			pulse.avg_time=(TextView) convertView.findViewById(R.id.time_left);
			pulse.max1=(TextView) convertView.findViewById(R.id.item_max);
			pulse.min1=(TextView) convertView.findViewById(R.id.item_min);
			pulse.max1_time=(TextView) convertView.findViewById(R.id.item_time);
			pulse.min1_time=(TextView) convertView.findViewById(R.id.time_item);
			convertView.setTag(pulse);
		}else
			pulse=(Pulse) convertView.getTag();
		// Every value is read with toString(), so a missing key in the row's map throws a
		// NullPointerException here. The pulse counts get the 次 suffix.
		if(type.equals("pulse")){
			pulse.text.setText(list.get(position).get("timeInfo").toString());

			pulse.avg.setText(list.get(position).get("avgPulse").toString()+"次");
			pulse.max.setText(list.get(position).get("maxPulse").toString()+"次");
			pulse.min.setText(list.get(position).get("minPulse").toString()+"次");
			pulse.avg1.setText("平均脉搏");
			pulse.avg_time.setText("/分钟");
			pulse.max1.setText("最高次数");
			pulse.max1_time.setText("/分钟");
			pulse.min1.setText("最低次数");
			pulse.min1_time.setText("/分钟");
		}else if(type.equals("sleep")){
			pulse.text.setText(list.get(position).get("timeInfo").toString());
			pulse.max1.setText("睡眠质量");
			pulse.avg.setVisibility(View.GONE);
			pulse.max.setText(list.get(position).get("avgSleep").toString()+"%");
			pulse.min.setVisibility(View.GONE);
			pulse.avg1.setVisibility(View.GONE);
			pulse.avg_time.setVisibility(View.GONE);
			pulse.max1_time.setVisibility(View.GONE);
			pulse.min1.setVisibility(View.GONE);
			pulse.min1_time.setVisibility(View.GONE);
		}else if(type.equals("sports")){
			pulse.text.setText(list.get(position).get("timeInfo").toString());
			pulse.avg.setText(list.get(position).get("calories").toString());
			pulse.min.setText(list.get(position).get("distance").toString()+"m");
			pulse.max.setText(list.get(position).get("step").toString());
			pulse.avg1.setText("运动总量");
			pulse.avg_time.setText("卡路里");
			pulse.max1.setText("运动步数");
			pulse.max1_time.setVisibility(View.GONE);
			pulse.min1.setText("运动距离");
			pulse.min1_time.setVisibility(View.GONE);
		}else if(type.equals("location")){
			pulse.text.setText(list.get(position).get("fmtUpdatetime").toString());
			pulse.max1.setVisibility(View.GONE);
			pulse.avg.setVisibility(View.GONE);
			pulse.max.setText(list.get(position).get("address").toString());
			pulse.min.setVisibility(View.GONE);
			pulse.avg1.setVisibility(View.GONE);
			pulse.avg_time.setVisibility(View.GONE);
			pulse.max1_time.setVisibility(View.GONE);
			pulse.min1.setVisibility(View.GONE);
			pulse.min1_time.setVisibility(View.GONE);
		}

		return convertView;
	}
	/**
	 * avg, max and min hold values, avg1, max1 and min1 hold their labels, and avg_time, max1_time
	 * and min1_time hold their unit texts.
	 */
	private static class Pulse{
		TextView text;
		TextView avg;
		TextView max;
		TextView min;
		TextView avg1;
		TextView avg_time;
		TextView max1;
		TextView min1;
		TextView max1_time;
		TextView min1_time;

	}
}
