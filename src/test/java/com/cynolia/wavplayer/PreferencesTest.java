/*
 * Drives the Preferences screen through Robolectric and checks what its entries do. Changing list
 * entries stores ints under upper-case keys, updates summaries, titles and orientation at once,
 * and refuses the proximity output when the device has no proximity sensor. Stored values,
 * including the older AUDIO_STREAM key, load back into the lists. History and License, opened from
 * their entries, show their content and return to Preferences on back. Assertions read the same
 * default SharedPreferences that the screens write.
 */
package com.cynolia.wavplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** Preferences and the History and License screens that it opens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default store, the one WavPlayer.getPrefs reads as well.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * setup takes the screen through create, start and resume and returns the live instance.
	 */
	private Preferences preferences() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	/**
	 * findPreference belongs to the deprecated android.preference API, hence the suppression here
	 * and below.
	 */
	@SuppressWarnings("deprecation")
	private ListPreference list(Preferences preferences, String key) {
		return (ListPreference) preferences.findPreference(key);
	}

	// Opens the screen that the given entry of Preferences starts
	@SuppressWarnings("deprecation")
	private <T extends Activity> T openFrom(String key, Class<T> screen) {
		Preferences preferences = preferences();
		// Clicking an entry makes Preferences start an activity; getNextStartedActivity pops the
		// intent that was recorded, and the check after it fails if another screen was started.
		preferences.findPreference(key).performClick(preferences.getPreferenceScreen());
		Intent intent = shadowOf(preferences).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building from the recorded intent opens the screen just as Preferences asked for it.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private void assertBackStartsPreferences(Activity screen) {
		// A true return means the screen handled back itself, by starting Preferences and
		// finishing, as the next two checks require.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Preferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void listChangesAreStoredUnderUpperCaseKeysAndShown() {
		Preferences preferences = preferences();
		// setValue goes through the entry's change handling: the string "2" must be stored as int
		// 2 and applied to the summary and orientation straight away.
		list(preferences, "orientation").setValue("2");
		assertEquals(2, prefs.getInt("ORIENTATION", -1));
		assertEquals("Landscape", list(preferences, "orientation").getSummary());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preferences.getRequestedOrientation());
		list(preferences, "bufferScaleList").setValue("4");
		assertEquals(4, prefs.getInt("BUFFER_SCALE", -1));
		// The chosen scale shows in the title rather than the summary.
		assertEquals("Audio buffer scale (x4)", list(preferences, "bufferScaleList").getTitle());
	}

	@Test
	public void proximityOutputIsRefusedWithoutASensorAndKeptWithOne() {
		// The controller is kept so this first screen can be paused before the second one opens.
		ActivityController<Preferences> withoutSensor = Robolectric.buildActivity(Preferences.class).setup();
		Preferences preferences = withoutSensor.get();
		list(preferences, "playThruList").setValue("2");
		// Refused without a sensor: the list falls back to "0" and 0 is stored.
		assertEquals("0", list(preferences, "playThruList").getValue());
		assertEquals(0, prefs.getInt("OUTPUT_SETTING", -1));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("No proximity sensor"));
		withoutSensor.pause();

		// Adds a proximity sensor to the shadow SensorManager; a fresh screen then keeps choice 2.
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		preferences = preferences();
		list(preferences, "playThruList").setValue("2");
		assertEquals(2, prefs.getInt("OUTPUT_SETTING", -1));
	}

	@Test
	public void storedSettingsLoadIntoTheScreen() {
		// Only the older AUDIO_STREAM key is set, so voice call must map to choice 1, Earpiece, as
		// WavPlayer also derives it; ORIENTATION 3 must give reverse landscape.
		prefs.edit().putInt("AUDIO_STREAM", AudioManager.STREAM_VOICE_CALL).putInt("ORIENTATION", 3).commit();
		Preferences preferences = preferences();
		assertEquals("1", list(preferences, "playThruList").getValue());
		assertEquals("Earpiece", list(preferences, "playThruList").getSummary());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, preferences.getRequestedOrientation());
	}

	@Test
	public void historyListsItsVersionsAndTogglesTheEasterEgg() {
		History history = openFrom("history", History.class);
		ListView list = (ListView) history.findViewById(R.id.history_list);
		String[] array = history.getResources().getStringArray(R.array.history_array);
		// The array holds three strings per row, so a 12-entry array gives 4 rows.
		assertEquals(array.length / 3, list.getAdapter().getCount());
		TextView heading = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.historyheading);
		// Ties the test to the heading that the array's first row currently yields.
		assertEquals("Version 2.11", heading.getText().toString());

		// Long-pressing row 0 turns the easter egg on; row 1 leaves it as it is; row 0 again turns
		// it off.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertTrue(prefs.getBoolean("EASTER_EGG", false));
		assertEquals("Easter Egg Enabled!", ShadowToast.getTextOfLatestToast());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertTrue(prefs.getBoolean("EASTER_EGG", false));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The default of true here proves that false was stored rather than the key removed.
		assertFalse(prefs.getBoolean("EASTER_EGG", true));
		assertBackStartsPreferences(history);
	}

	@Test
	public void licenseShowsItsTextAndNothingMore() throws Exception {
		License license = openFrom("license", License.class);
		InputStream in = app.getAssets().open("license.txt");
		// The view must show the asset decoded as UTF-8, with nothing added.
		String text = new String(in.readAllBytes(), "UTF-8");
		assertEquals(text, ((TextView) license.findViewById(R.id.licenseText)).getText().toString());
		assertBackStartsPreferences(license);
	}
}
