/*
 * Binds each saved VIN detail to a row showing its VIN, make and year. A row layout is inflated
 * only when no recycled row is given, and its three text views are cached in a holder stored as
 * the row's tag.
 */
package com.syberex.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom list adapter for the custom {@code VINListActivity} class.
 * Displays a list of saved {@code VINDetail} objects.
 * 
 * @see VINLookup.VINDetail
 * @see VINListActivity
 *
 */
public class VINAdapter extends ArrayAdapter {
	private final Context context;
	private final ArrayList<VINLookup.VINDetail> vinList;
	
	public VINAdapter(Context context, int layoutResourceId, int textViewResourceId, List<VINLookup.VINDetail> objects) {
		super(context, layoutResourceId, textViewResourceId, objects);
		this.context = context;
		// The list passed in must be an ArrayList, or this cast throws a ClassCastException.
		this.vinList = (ArrayList<VINLookup.VINDetail>) objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.vin_list_item, null);
			holder.vin = (TextView) rowView.findViewById(R.id.vehicle_vin);
			holder.make = (TextView) rowView.findViewById(R.id.vehicle_make);
			holder.year = (TextView) rowView.findViewById(R.id.vehicle_year);
			rowView.setTag(holder);
		} else {
			// A recycled row already carries its holder, so the id lookups are not repeated.
			holder = (ViewHolder) rowView.getTag();
		}
		// The position indexes vinList directly and must be below its size.
		VINLookup.VINDetail detail = vinList.get(position);
		holder.vin.setText(detail.vin);
		holder.make.setText(detail.make);
		holder.year.setText(detail.year);
		return rowView;
	}
	
	// The following class facilitates reuse of rows when scrolling...
	static class ViewHolder {
		TextView vin;
		TextView make;
		TextView year;
	}
}
