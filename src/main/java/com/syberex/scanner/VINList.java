package com.syberex.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this object is to maintain a list of saved VINs 
 * across sessions.  VINs are stored in the preference list file
 * with the <key>{@code vin_list}</key>.
 *
 */
public final class VINList {
	/**
	 * Process-wide singleton. Only the context given on the first instance() call is kept; later
	 * arguments are ignored.
	 */
	private static VINList sharedVINList = null;
	private final Context context;
	private ArrayList<VINLookup.VINDetail> vinList;
	
	private VINList(Context context) {
		this.context = context;
		// The stored list is loaded on construction, so getList() is never null once instance()
		// returns.
		read();
	}
	
	/**
	 * The current list of saved VINs.
	 * @return an {@code ArrayList<VINLookup.VINDetail>}
	 */
	public ArrayList<VINLookup.VINDetail> getList() { return vinList; }
	
	/**
	 * Add (append) a new VIN to the existing saved list.
	 * @param vin a new VIN including details
	 */
	public void addVIN(VINLookup.VINDetail vin) {
		// Duplicates are matched by VIN string only. A repeat VIN with a different make or year is
		// dropped, not updated.
		for (VINLookup.VINDetail d : vinList)
			if (vin.vin.equals(d.vin)) 
				return; // DO NOT ADD IF VIN IS ALREADY THERE!
		vinList.add(vin);
		commit();
	}
	
	/**
	 * Remove/delete an existing VIN from the current list.
	 * @param vin a VIN object
	 */
	public void removeVIN(VINLookup.VINDetail vin) {
		VINLookup.VINDetail remove = null;
		// Matches by VIN string, not object identity, and removes only the first match.
		for (VINLookup.VINDetail d : vinList)
			if (d.vin.equals(vin.vin)){
				remove = d;
				break;
			}
		if (remove != null) {
			vinList.remove(remove);
			commit();
		}
	}
	
	public void removeVIN(int index) {
		// Only the upper bound is checked. A negative index makes ArrayList.remove throw.
		if (index < vinList.size()) {
			vinList.remove(index);
			commit();
		}
	}
	
	// write current list out in preferences...
	private void commit() {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.syberex.scanner.SharedPreferences", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor pe = prefs.edit();
		pe.putString("vin_list", getJSONFromList(vinList));
		// commit() writes synchronously on the calling thread.
		pe.commit();
	}
	
	// read list of saved VINs from preferences...
	private void read() {
		SharedPreferences prefs = context.getSharedPreferences(
		        "com.syberex.scanner.SharedPreferences", 
				Context.MODE_PRIVATE);
		// When the key is absent, the empty string makes the JSONArray constructor throw, which
		// yields an empty list.
		String json = prefs.getString("vin_list", "");
		Log.d("syberex", "reading JSON: " + json);
		vinList = getListFromJSON(json);
	}
		
	public static VINList instance(Context context) {
		if (sharedVINList == null) {
			sharedVINList = new VINList(context);
		}
		return sharedVINList;
	}
	
	/**
	 * Each entry becomes {"vin","year","make"}. getListFromJSON reads back the same three keys.
	 */
	private String getJSONFromList(ArrayList<VINLookup.VINDetail> list) {
		JSONArray json = new JSONArray();
		for (VINLookup.VINDetail d : list) {
			JSONObject vin = new JSONObject();
			try {
				vin.put("vin", d.vin);
				vin.put("year", d.year);
				vin.put("make", d.make);
				json.put(vin);
			} catch (JSONException e) {
				// entries that cannot be serialized are skipped
			}
		}
		Log.d("syberex", "VINList JSON: " + json.toString());
		return json.toString();
	}
	
	private ArrayList<VINLookup.VINDetail> getListFromJSON(String json) {
		ArrayList<VINLookup.VINDetail> list = new ArrayList<VINLookup.VINDetail>();
		// init() must come before instance(), which returns null until then. The first read
		// therefore also loads the WMI map.
		VINLookup.init(context);
		VINLookup vinLookup = VINLookup.instance();
		try {
			// Entries before a malformed one are kept and later ones are lost. The next commit()
			// saves only what was kept.
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				VINLookup.VINDetail vin = vinLookup.vinDetail(
						jsonObject.getString("vin"), 
						jsonObject.getString("make"), 
						jsonObject.getString("year"));
				list.add(vin);
			}
		} catch (JSONException e) {
			// missing or malformed data: keep whatever was read so far
		}
		return list;
	}
}
