/*
 * Binds MusicItem rows, each showing a name and an optional subtitle, from a list kept by
 * reference rather than copied, so the caller's edits show once the adapter is told to refresh.
 * Each of the two selection setters resets the other field to -1, so getView applies at most one
 * highlight rule per bind.
 */
package com.fensaro.rotate.rotate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fensaro.rotate.rotate.MusicItem;
import com.fensaro.rotate.rotate.rum.R;

import java.util.List;

/**
 * Lists music items by name and subtitle, and highlights one row either by item id or by position.
 */
public class MusicListAdapter extends BaseAdapter {
    private final Context context;
    private List<MusicItem> items;
    /**
     * -1 in either field means that rule is off.
     */
    private long selectedId = -1;
    private int selectedPosition = -1;
    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
        selectedPosition = -1;
    }
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        selectedId = -1;
    }
    public MusicListAdapter(Context context, List<MusicItem> items) {
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        MusicViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.music_list_item, null);
            holder = new MusicViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.filename);
            holder.albumText = (TextView) view.findViewById(R.id.albumname);
            view.setTag(holder);
        } else {
            holder = (MusicViewHolder) view.getTag();
        }
        // The matching row gets the blue background and a selected name; every other row is reset,
        // which matters because a recycled view may still carry another row's highlight.
        if (selectedId != -1) {
            if (items.get(position).getId() != selectedId) {
                view.setBackgroundResource(0);
                holder.nameText.setSelected(false);
            } else {
                view.setBackgroundResource(R.color.colorBlue);
                holder.nameText.setSelected(true);
            }
        }
        // With both fields at -1 neither block runs, so the row keeps whatever background it last
        // had.
        if (selectedPosition != -1) {
            if (position != selectedPosition) {
                view.setBackgroundResource(0);
                holder.nameText.setSelected(false);
            } else {
                view.setBackgroundResource(R.color.colorBlue);
                holder.nameText.setSelected(true);
            }
        }
        // Visibility is set both ways on each bind for the same recycling reason.
        if(items.get(position).isSubtitleHidden()){
            holder.albumText.setVisibility(View.GONE);
        } else {
            holder.albumText.setVisibility(View.VISIBLE);
        }
        holder.nameText.setText(items.get(position).getName());
        holder.albumText.setText(items.get(position).getSubtitle());
        return view;
    }
    class MusicViewHolder {
        TextView nameText;
        TextView albumText;
    }
}
