/*
 * Remembers that a broadcast arrived; headsetUpdated() returns and clears that flag, so each
 * arrival is reported to one poll, and the first poll reports true.
 */
package com.cynolia.wavplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetConnectionReceiver extends BroadcastReceiver {
	
	private boolean headsetUpdated = true;

	public HeadsetConnectionReceiver() { }

	@Override
	public void onReceive(Context context, Intent intent) {
		headsetUpdated = true;
	}
	
	public boolean headsetUpdated(){
		boolean headsetUpdated_temp = headsetUpdated;
		headsetUpdated = false;
		return headsetUpdated_temp;
	}

}
