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
 * <code>Adapter</code> for displaying a simple list of text options.
 * Used mainly for displaying available options in a dialog UI.
 * 
 *
 */
public class VINOptionsAdapter extends ArrayAdapter {
	private final Context context;
	private final ArrayList<String> optionsList;
	
	public VINOptionsAdapter(Context context, int layoutResourceId, int textViewResourceId, List<String> objects) {
		super(context, layoutResourceId, textViewResourceId, objects);
		this.context = context;
		// The caller must pass an ArrayList, or this cast throws ClassCastException. The list is
		// shared, not copied.
		this.optionsList = (ArrayList<String>) objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// Views are inflated and looked up only for new rows. A recycled row carries its holder in
		// its tag.
		if (rowView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows always use text_list_item and text_option. The ids passed to the constructor
			// are only handed to ArrayAdapter.
			rowView = inflater.inflate(R.layout.text_list_item, null);
			holder.option = (TextView) rowView.findViewById(R.id.text_option);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		String detail = optionsList.get(position);
		holder.option.setText(detail);
		return rowView;
	}
	
	// The following class facilitates reuse of rows when scrolling...
	static class ViewHolder {
		TextView option;
	}
}
