package com.syberex.scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class VINListActivity extends ListActivity {
	private static final int DIALOG_ITEM_ACTION = 1;
	private static final int DIALOG_CONFIRM_DELETE = 2;
	private static final String ACTION_ITEM_KEY = "actionItem";
	
	private VINList vinList;
	private VINAdapter adapter;
	private int actionItem;
	
	/**
	 * Static, so it is built once per process. Its order must match the `which` values 0, 1 and 2
	 * handled in onCreateDialog.
	 */
	private static ArrayList<String> dialogActionsList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 marks "no item selected". A recreated screen keeps the item that its restored dialog
		// acts on; the dialogs are restored after onCreate.
		actionItem = savedInstanceState == null ? -1 : savedInstanceState.getInt(ACTION_ITEM_KEY, -1);
		setContentView(R.layout.vin_list);
		
		vinList = VINList.instance(this);
		adapter = new VINAdapter(
				this, 
				R.layout.vin_list_item, 
				R.id.vehicle_vin, 
				vinList.getList());
		setListAdapter(adapter);
		
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The adapter shares VINList's list, so this position is also the index into
				// vinList.getList().
				actionItem = position; // save position for later use in dialog action
				showDialog(DIALOG_ITEM_ACTION);
			}
		});
		
		if (dialogActionsList == null) {
		    dialogActionsList = new ArrayList<String>();
		    dialogActionsList.add(PrefVINConsumerList.VIN_TO_SD_LABEL);
		    dialogActionsList.add(PrefVINConsumerList.VIN_TO_SDX_LABEL);
		    dialogActionsList.add("Delete");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ACTION_ITEM_KEY, actionItem);
	}
	
	/**
	 * Called when a dialog is invoked on this activity window.
	 * 
	 * @param id the ID number of the dialog currently being displayed
	 * @return the dialog object ready to be displayed
	 * 
	 * @see Activity#showDialog(int)
	 * @see Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// showDialog calls this only the first time each id is shown and then reuses the cached
		// dialog. Per-item data must therefore be set in onPrepareDialog.
		if (id == DIALOG_ITEM_ACTION) {
			VINOptionsAdapter optionsAdapter = new VINOptionsAdapter(
					this,
					R.layout.text_list_item, 
					R.id.text_option, 
					dialogActionsList);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// `which` is the row in dialogActionsList: 0 sends to SD, 1 sends to SDX, 2 asks to
			// confirm deletion.
			builder.setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					if (which == 0) {
						sendVIN(actionItem, "SEND_SD");
					} else if (which == 1) {
						sendVIN(actionItem, "SEND_SDX");
					} else if (which == 2) {
						showDialog(DIALOG_CONFIRM_DELETE);
					}
				}
			}).setTitle("Action").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					actionItem = -1; // reset to inconsequential value now that current action has been cancelled...
				}
			});
			dlg = builder.create();
			dlg.show();
		} else if (id == DIALOG_CONFIRM_DELETE) {
			dlg = new AlertDialog.Builder(this)
				// a dialog built without a title hides its title area for good
				.setTitle(vinList.getList().get(actionItem).vin)
				.setMessage("Are you sure you want to delete this VIN?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						deleteVIN(actionItem);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// intentionally empty...
					}
				})
				.show();
		}
		return dlg;
	}
	
	/**
	 * Called when a dialog is re-invoked on this activity window.
	 * @see Activity#onPrepareDialog(int, Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showing, so the title is refreshed to the selected VIN. actionItem must be
		// a valid index here.
		if (id == DIALOG_CONFIRM_DELETE) {
			((AlertDialog)dialog).setTitle(vinList.getList().get(actionItem).vin);
		}
	}
	
	/**
	 * Delete an existing VIN from the list.  This will be invoked when the
	 * deletion is confirmed by the user.
	 * @param index integer index identifying the list item
	 */
	protected void deleteVIN(int index) {
		vinList.removeVIN(index);
		// The adapter does not observe the shared list, so it must be told the list changed after
		// removeVIN (which also saves).
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Send a selected VIN to the results activity for processing.  This 
	 * will be invoked when an action dialog option is selected 
	 * by the user.
	 * @param index integer index identifying the list item
	 */
	protected void sendVIN(int index, String extraSendToTarget) {
		// With a null target, only the VIN is sent.
		Intent i = makeIntent(index);
		if (extraSendToTarget != null) 
			i.putExtra("com.syberex.scanner.EXTRA_VIN_OPTION", extraSendToTarget);
		startActivity(i);
	}
	
	private Intent makeIntent(int index) {
		// index must be within the current list.
		String vin = vinList.getList().get(index).vin;
		Intent i = new Intent(this, ResultActivity.class);
		i.putExtra("com.syberex.scanner.EXTRA_VIN", vin);
		return i;
	}
	
	public void onClickGoBack(View view) {
		finish();
	}
}
