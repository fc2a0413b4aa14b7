/*
 * List adapter showing one guardian per row, built from maps with the keys name, age, height,
 * weight and relation. Rows are recycled through a Holder kept in the view's tag, so the five
 * TextViews are looked up only when a row is first inflated. A relation value of exactly one
 * character is treated as a preference key and replaced by the text saved under it. Longer values
 * are shown as they are.
 */
package com.example.yuewuyou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.yuewuyou.R;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * 监护信息适配器
 */
public class GuardianAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Map<String, Object>> list;

    public GuardianAdapter(Context context,
                           ArrayList<Map<String, Object>> list) {
        this.context = context;
        this.list = list;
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
        // The row's position also serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder mHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.guardian_item,
                    null);
            mHolder = new Holder();
            mHolder.name = (TextView) view.findViewById(R.id.gr_name);
            mHolder.relation = (TextView) view.findViewById(R.id.gr_relation);
            mHolder.age = (TextView) view.findViewById(R.id.gr_age);
            mHolder.height = (TextView) view.findViewById(R.id.gr_height);
            mHolder.weight = (TextView) view.findViewById(R.id.gr_weight);
            view.setTag(mHolder);
        } else {
            mHolder = (Holder) view.getTag();
        }
        // Each map must contain all five keys; a missing key makes toString throw.
        mHolder.name.setText(list.get(position).get("name").toString());
        mHolder.age.setText(list.get(position).get("age").toString());
        mHolder.height.setText(list.get(position).get("height").toString());
        mHolder.weight.setText(list.get(position).get("weight").toString());
        // For example, relation "a" shows the text saved under key "a", or an empty string if
        // nothing was saved, while "Father" is shown directly.
        if(list.get(position).get("relation").toString().length()!=1){
            mHolder.relation.setText(list.get(position).get("relation").toString());
        }else{
            mHolder.relation.setText(SharedPreferencesUtils.getParam(context, list.get(position).get("relation").toString(), ""));
        }
        return view;
    }

    /**
     * Cached TextViews for one row, stored in that row's tag.
     */
    static class Holder {
        TextView name;
        TextView relation;
        TextView weight;
        TextView height;
        TextView age;
    }
}
