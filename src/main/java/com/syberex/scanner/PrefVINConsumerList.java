/*
 * Keeps a single instance, created by the first instance(context) call. Construction replaces the
 * static labels with string resources, builds the key-to-label map, then loads each option's state
 * from SharedPreferences and writes it back. The static label lookups rebuild the map whenever it
 * is empty. Before construction they use the default English labels. A checkbox change is mapped
 * from its label back to a key, then stored in memory and on disk together.
 */
package com.syberex.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CheckBox;

import com.syberex.scanner.PrefAdapter.PrefDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

// PrefVINConsumerList holds current
// preferences. New preference changes are stored
// on disk and in memory, so the persistent settings
// can be read back in after the application is restarted.
// The prefList is the saved area for the preferences,
// the possible options are stored in vinPrefMap
public class PrefVINConsumerList {
    /**
     * EMBED_BROWSER_KEY gets no label in vinPrefMap and no entry in prefList.
     */
    public enum PREF_KEY {VIN_TO_SD_KEY, VIN_TO_SDX_KEY, EMBED_BROWSER_KEY};
    /**
     * Defaults used until the constructor overwrites them from resources.
     */
    public static String VIN_TO_SD_LABEL="Send to speedDial";
    public static String VIN_TO_SDX_LABEL="Find parts now";
    public static String EMBED_BROWSER_LABEL="Use embedded browser";
    private static HashMap<String, String> vinPrefMap = new HashMap<String, String>();
    private final Context context;
    private ArrayList<PrefDetail> prefList;
    /**
     * The first context passed in is kept for all later preference reads and writes.
     */
    private static PrefVINConsumerList sharedPrefList = null;

    private PrefVINConsumerList(Context context){
        VIN_TO_SD_LABEL = context.getString(R.string.label_send_to_sd);
        VIN_TO_SDX_LABEL = context.getString(R.string.label_send_to_sdx);
        EMBED_BROWSER_LABEL = context.getString(R.string.label_embed_browser);
        // context is assigned before createPrefList, which reads SharedPreferences through it and
        // sizes its list from the map built here.
        createVinPrefMap();
        this.context=context;
        prefList = createPrefList();
    }

    private static void createVinPrefMap() {
        // Clearing first lets a rebuild replace labels left by earlier defaults.
        vinPrefMap.clear();
        vinPrefMap.put(PREF_KEY.VIN_TO_SD_KEY.toString(), VIN_TO_SD_LABEL);
        vinPrefMap.put(PREF_KEY.VIN_TO_SDX_KEY.toString(), VIN_TO_SDX_LABEL);
    }

    /**
     * Returns null for a key with no label, such as EMBED_BROWSER_KEY.
     */
    public static String getVinPref(String prefKey) {
        validateVinPrefMap();
        return vinPrefMap.get(prefKey);
    }

    /**
     * Reverse lookup by linear scan. It returns "" when no label matches; if two keys shared a
     * label, the one the HashMap iterates first would win.
     */
    public static String getVinPrefKey(String pref) {
        String key="";
        validateVinPrefMap();
        Set<String> keys = vinPrefMap.keySet();
        Iterator<String> it = keys.iterator();
        while(it.hasNext()) {
            String tmpKey = it.next();
            String tmpValue = vinPrefMap.get(tmpKey);
            if(tmpValue.equals(pref)) {
                key = tmpKey;
                break;
            }
        }

        return key;
    }

    /**
     * The labels come out in HashMap iteration order, not enum order.
     */
    public static CharSequence[] getVinPrefLabelsAsCharSeq() {
        validateVinPrefMap();
        CharSequence[] charSeq = new CharSequence[vinPrefMap.size()];
        Set<String> keys = vinPrefMap.keySet();
        Iterator<String> it = keys.iterator();
        int idx = 0;
        while(it.hasNext()) {
            String tmpKey = it.next();
            charSeq[idx++] = vinPrefMap.get(tmpKey);
        }

        return charSeq;
    }

    private static void validateVinPrefMap() {
        if (vinPrefMap.isEmpty()) createVinPrefMap();
    }

    public ArrayList<PrefDetail> getList(){
        return prefList;
    }

    /**
     * Only the first entry whose key matches is updated. Text with no matching label maps to "",
     * which matches no entry, so nothing is saved.
     */
    public void setSelected(CheckBox checkbox){
        for(Iterator<PrefDetail> it2 = prefList.iterator(); it2.hasNext();){
            PrefDetail detail = it2.next();
            String selectedPref = checkbox.getText().toString();
            String selectedPrefKey = getVinPrefKey(selectedPref);
            if(detail.pref.equals(selectedPrefKey)){
                commitSharedPreference(detail, checkbox.isChecked());
                break;
            }
        }
    }

    private void commitSharedPreference(PrefDetail detail, boolean isSelected) {
        // make persistent
        SharedPreferences preferences = context.getSharedPreferences("com.syberex.scanner.SharedPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // make in memory update to prefList
        detail.setSelected(isSelected);
        // commit to disk
        editor.remove(detail.pref);
        editor.putBoolean(detail.pref, isSelected);
        editor.commit();
    }

    /**
     * When nothing is stored yet, VIN_TO_SD_KEY defaults to true and any other key to false. On
     * first run this gives [VIN_TO_SD_KEY=true, VIN_TO_SDX_KEY=false] in enum order. Each value is
     * written back, so the file afterwards holds explicit entries for both.
     */
    private ArrayList<PrefDetail> createPrefList() {
        ArrayList<PrefDetail> list = new ArrayList<PrefDetail>(vinPrefMap.size());
        PrefDetail det;
        SharedPreferences prefs = context
                .getSharedPreferences("com.syberex.scanner.SharedPreferences",
                        Context.MODE_PRIVATE);
        PREF_KEY[] keys = PREF_KEY.values();
        for (PREF_KEY key : keys) {
            det = null;
            switch (key) {
                case EMBED_BROWSER_KEY:
                    continue;
                case VIN_TO_SD_KEY:
                    boolean value = prefs.getBoolean(key.toString(), true);
                    det = new PrefDetail(key.toString(), value);
                    break;
                default:
                    boolean valueDefault = prefs.getBoolean(key.toString(), false);
                    det = new PrefDetail(key.toString(), valueDefault);
                    break;
            }
            if (det != null) {
                list.add(det);
                Log.d("PrefVINConsumerList.createDefaultPrefList()",
                        "added " + det.pref + " isSelect = " + det.isSelected);
                commitSharedPreference(det, det.isSelected);
            }
        }
        return list;
    }

    public static PrefVINConsumerList instance(Context context) {
        // Later calls return the existing instance and ignore their context argument.
        if (sharedPrefList == null) {
            sharedPrefList = new PrefVINConsumerList(context);
        }

        return sharedPrefList;
    }
}
