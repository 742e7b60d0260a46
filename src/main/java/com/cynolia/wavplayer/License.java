/*
 * Shows the license asset in a text view and returns to Preferences on back. onCreate reads
 * license.txt from assets byte by byte into a fixed char buffer, then sets that buffer as the
 * view's text. If an IOException occurs, it is only printed and setText is skipped.
 */
package com.cynolia.wavplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class License extends Activity {
	
	// Displays the license file
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		TextView licenseContent = (TextView) this.findViewById(R.id.licenseText);
		// Exactly this many reads are made whatever the asset's length, and each byte becomes one
		// char, so the text shown is always 365 chars long.
		int filesize = 365;
		char[] licenseMessage = new char[filesize];
		try {
			InputStream is = getAssets().open("license.txt", AssetManager.ACCESS_BUFFER);
			for (int index = 0; index < filesize; index++) {
				licenseMessage[index] = (char) is.read();
			}
			licenseContent.setText(licenseMessage, 0, filesize);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Closes license screen and returns to preferences on pressing back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean procEvent = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back reopens Preferences and finishes this screen rather than just closing it.
			startActivity(new Intent(this, Preferences.class));
			finish();
			procEvent = true;
		} else {
			procEvent = super.onKeyDown(keyCode, event);
		}
		return procEvent;
	}
}
