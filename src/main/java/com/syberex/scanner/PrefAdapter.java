/*
 * Turns PrefDetail entries into checkbox rows. Each row's label comes from
 * PrefVINConsumerList.getVinPref for the entry's key, and its checked state comes from isSelected.
 * The adapter holds the caller's own list object. In-place changes to isSelected show after
 * notifyDataSetChanged. Rows are recycled, with the checkbox lookup cached in a ViewHolder tag.
 */
package com.syberex.scanner;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

public class PrefAdapter extends ArrayAdapter {
    private static final int VERSION_CODES_JELLY_BEAN = 16;
    private final Context context;
    private final ArrayList<PrefDetail> prefList;

    public PrefAdapter(Context context, int resource, int checkboxViewResourceId, List<PrefDetail> objects) {
        super(context, resource, checkboxViewResourceId, objects);
        this.context = context;
        // The cast requires the caller to pass an ArrayList. A reference is kept, not a copy, so
        // updates made through PrefVINConsumerList reach these rows.
        prefList = (ArrayList<PrefDetail>) objects;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // the holder view is used to increase performance by reducing the
        // number of lookups needed for every item view, when the user scrolls
        // through the list.
        if (view == null) {
            // A row is inflated only when no recycled view is offered. Its holder is stored as the
            // tag so reuse skips findViewById.
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.pref_list_item, null);
            holder.prefOption = (CheckBox) view.findViewById(R.id.pref_option);
            // on older platforms add left padding between the checkbox and its text
            if (isLayoutWorkAround()) {
                float scale = context.getResources().getDisplayMetrics().density;
                // Adds 40 dp of left padding only on SDK 16 and below; at density 2.0 that is 80
                // px.
                holder.prefOption.setPadding(holder.prefOption.getPaddingLeft()+(int) (40.0f * scale),
                        holder.prefOption.getPaddingTop(),
                        holder.prefOption.getPaddingRight(),
                        holder.prefOption.getPaddingBottom());
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // position indexes the same list the superclass was given, so counts and positions agree.
        PrefDetail detail = prefList.get(position);
        CheckBox prefOpt = holder.prefOption;
        prefOpt.setText(PrefVINConsumerList.getVinPref(detail.pref));
        prefOpt.setChecked(detail.isSelected);
        // the embedded browser option is not shown
        if (detail.pref.equals(PrefVINConsumerList.PREF_KEY.EMBED_BROWSER_KEY.toString())) {
            prefOpt.setVisibility(View.GONE);
        } else {
            prefOpt.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public boolean isLayoutWorkAround() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }

    public PrefDetail createPrefDetail(String pref, boolean isSelected) {
        return new PrefDetail(pref, isSelected);
    }

    static class ViewHolder {
        CheckBox prefOption;
    }

    /**
     * Pairs a PREF_KEY name with whether that option is selected. It is mutated in place by
     * PrefVINConsumerList.
     */
    public static class PrefDetail {
        public static final String IS_SELECTED_KEY = "isSelected";
        public static final String PREF_KEY = "pref";
        public String pref;
        public boolean isSelected;

        public PrefDetail(String pref, boolean isSelected) {
            this.pref = pref;
            this.isSelected = isSelected;
        }

        public void setSelected(boolean isSelected){
            this.isSelected = isSelected;
        }
    }
}
