/*
 * Lists history entries read from a string resource, toggles a stored flag on a long press of one
 * entry, and returns to Preferences on back. onCreate groups the flat array into HistoryItem
 * triples and gives them to HistoryAdapter for the list rows. onItemLongClick looks up the pressed
 * item by position and calls setEasterEgg, which flips the EASTER_EGG boolean in the default
 * SharedPreferences.
 */
package com.cynolia.wavplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class History extends Activity implements AdapterView.OnItemLongClickListener {
	List<HistoryItem> historyItems;
	ListView listView;
	String[] historyArray;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        historyArray = getResources().getStringArray(R.array.history_array);
        historyItems = new ArrayList<HistoryItem>();
        
        // String array to Arraylist conversion
        for (int i=0; i < historyArray.length; i+=3) {
        	// The array is read as heading, date, detail triples; if its length is not a multiple
        	// of three, historyArray[i+1] or [i+2] throws ArrayIndexOutOfBoundsException.
        	historyItems.add(new HistoryItem(historyArray[i], historyArray[i+1], historyArray[i+2]));
		}

		listView = (ListView) findViewById(R.id.history_list);
		HistoryAdapter adapter = new HistoryAdapter(this, R.layout.history_item, historyItems);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
    }

	// Closes history screen and returns to preferences on pressing back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean procEvent = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens Preferences and finishes this activity instead of letting the default
			// handler close it.
			startActivity(new Intent(this, Preferences.class));
			finish();
			procEvent = true;
		} else {
			procEvent = super.onKeyDown(keyCode, event);
		}
		return procEvent;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only an exact heading match toggles the flag; returning true marks the long press as
		// handled either way.
		if(historyItems.get(position).getHistoryHeading().equals("Version 2.11")) {
			setEasterEgg();
        }
		return true;
	}
	
	private void setEasterEgg() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = settings.edit();	
		boolean EASTER_EGG = settings.getBoolean("EASTER_EGG", false);
		EASTER_EGG = !EASTER_EGG;
		editor.putBoolean("EASTER_EGG", EASTER_EGG);
		// commit writes synchronously, so the flag is stored before the toast reports it.
		editor.commit();
		Toast.makeText(this, "Easter Egg "+((EASTER_EGG) ? "Enabled!" : "Disabled!"), Toast.LENGTH_SHORT).show();
	}
}
