/*
 * Adapter listing SOS numbers from maps keyed "sosNumber", reusing rows through a Holder kept in
 * the view's tag. Each row has an extra view that is hidden on the last row and shown on all the
 * others.
 */
package com.example.yuewuyou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.yuewuyou.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 紧急呼叫适配器
 */
public class SOSDetailsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Map<String, Object>> list;

    public SOSDetailsAdapter(Context context,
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View Cview = convertView;
        Holder holder;
        if (Cview == null) {
            holder = new Holder();
            Cview = LayoutInflater.from(context).inflate(R.layout.sosdeta_item,
                    null);
            holder.view=Cview.findViewById(R.id.sosdeta_view);
            holder.num=(TextView) Cview.findViewById(R.id.sosdeta_phone);
            Cview.setTag(holder);
        } else {

            holder = (Holder) Cview.getTag();
        }
        // Every map needs a "sosNumber" entry, or toString throws.
        holder.num.setText(list.get(position).get("sosNumber").toString());
        // Both branches set visibility because a recycled row keeps its earlier state. For
        // example, with 3 numbers, positions 0 and 1 show the view and position 2 hides it.
        if (list.size()-1==position) {
            holder.view.setVisibility(View.GONE);
        }else{
            holder.view.setVisibility(View.VISIBLE);
        }
        return Cview;
    }
    private static class Holder{
        View view;
        TextView num;
    }
}
