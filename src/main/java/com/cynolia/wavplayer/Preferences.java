/*
 * Settings screen that copies values between the preference widgets and a set of upper-case keys
 * in the default SharedPreferences. onCreate finds the widgets and checks for a proximity sensor.
 * onResume loads the stored keys into fields (getPrefs), shows them in the widgets
 * (setPrefStringValues), then starts listening. Each change writes the widget values back under
 * the upper-case keys (setPrefs), reloads them and refreshes the widgets. onPause stops listening
 * and finishes the activity.
 */
package com.cynolia.wavplayer;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.List;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	public static final String PREFS_NAME = "WavPlayerPrefs";
	/**
	 * Derived in getPrefs: output setting 0 gives STREAM_MUSIC and 1 gives STREAM_VOICE_CALL; any
	 * other setting keeps the stream already held.
	 */
	private int AUDIO_STREAM = AudioManager.STREAM_MUSIC;
	private int OUTPUT_SETTING = 0;
	/**
	 * STAY_AWAKE and EXTENDED_INTERFACE have no widget here; setPrefs writes back whatever
	 * getPrefs loaded, so they pass through unchanged.
	 */
	private boolean STAY_AWAKE = true;
	private boolean CLOSE_ON_COMPLETE = true;
	private int BUFFER_SCALE = 1;
	private boolean SENSE_PROXIMITY = true;
	private boolean VIBRATE_FEEDBACK = true;
	private boolean EXTENDED_INTERFACE = true;
	private boolean CUSTOM_DECODER = true;
	private int DEFAULT_VOLUME = 0;
	private int ORIENTATION = 0;
	private boolean ENABLE_HEADSET = true;
	private boolean SCROLL_FILENAMES = false;
	private int THEME_BAR = 1;
	private int THEME_COLOR = 0;
	private CheckBoxPreference closeOnCompletePreference;
	private CheckBoxPreference senseProximityPreference;
	private CheckBoxPreference vibrateFeedbackPreference;
	private CheckBoxPreference customDecoderPreference;
	private CheckBoxPreference enableHeadsetPreference;
	private CheckBoxPreference scrollFilenamesPreference;
	/**
	 * Set in onCreate and used to refuse output setting 2 when no proximity sensor exists.
	 */
	private boolean hasProximitySensor = true;
	private ListPreference playThruPreference;
	private ListPreference bufferScalePreference;
	private ListPreference defaultVolumePreference;
	private ListPreference orientationPreference;
	private ListPreference seekbarStylePreference;
	private ListPreference seekbarColorPreference;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
		List<Sensor> proximitySensorList = ((SensorManager) this
				.getSystemService(SENSOR_SERVICE)).getSensorList(Sensor.TYPE_PROXIMITY);
		hasProximitySensor = proximitySensorList.size() >= 1;
		// These keys must match the keys in the preferences layout; a missing one yields null,
		// which fails with a NullPointerException on first use in setPrefStringValues.
		playThruPreference = (ListPreference) getPreferenceScreen().findPreference("playThruList");
		closeOnCompletePreference = (CheckBoxPreference) getPreferenceScreen().findPreference("closeOnComplete");
		bufferScalePreference = (ListPreference) getPreferenceScreen().findPreference("bufferScaleList");
		senseProximityPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("senseProximity");
		vibrateFeedbackPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("vibrateFeedback");
		customDecoderPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("customDecoder");
		defaultVolumePreference = (ListPreference) getPreferenceScreen().findPreference("defaultVolume");
		orientationPreference = (ListPreference) getPreferenceScreen().findPreference("orientation");
		enableHeadsetPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("enableHeadset");
		scrollFilenamesPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("scrollFilenames");
		seekbarStylePreference = (ListPreference) getPreferenceScreen().findPreference("seekbarstyle");
		seekbarColorPreference = (ListPreference) getPreferenceScreen().findPreference("seekbarcolor");
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop listening for preference changes
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		settings.unregisterOnSharedPreferenceChangeListener(this);
		
		// Finishing here means leaving the screen any way ends it, so the next visit runs onCreate
		// again.
		if(!this.isFinishing()){
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fields are loaded before the widgets are filled from them, and the listener is
		// registered only after that.
		getPrefs();
		setPrefStringValues();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		settings.registerOnSharedPreferenceChangeListener(this);
	}

	/****************
	 *    CONFIG    *
	 ****************/

	private void setPrefs() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Each list's values must be numeric strings, or parseInt throws NumberFormatException.
		int newOutputSetting = Integer.parseInt(this.playThruPreference.getValue());
		int newBufferScale = Integer.parseInt(this.bufferScalePreference.getValue());
		int newDefaultVolume = Integer.parseInt(this.defaultVolumePreference.getValue());
		int newOrientation = Integer.parseInt(this.orientationPreference.getValue());
		int newSeekbarStyle = Integer.parseInt(this.seekbarStylePreference.getValue());
		int newSeekbarColor = Integer.parseInt(this.seekbarColorPreference.getValue());
		// Write settings to disk
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("OUTPUT_SETTING", newOutputSetting);
		editor.putBoolean("STAY_AWAKE", STAY_AWAKE);
		editor.putBoolean("CLOSE_ON_COMPLETE", this.closeOnCompletePreference.isChecked());
		editor.putInt("BUFFER_SCALE", newBufferScale);
		editor.putBoolean("SENSE_PROXIMITY", this.senseProximityPreference.isChecked());
		editor.putBoolean("VIBRATE_FEEDBACK", this.vibrateFeedbackPreference.isChecked());
		editor.putBoolean("EXTENDED_INTERFACE", EXTENDED_INTERFACE);
		editor.putBoolean("CUSTOM_DECODER", this.customDecoderPreference.isChecked());
		editor.putInt("DEFAULT_VOLUME", newDefaultVolume);
		editor.putInt("ORIENTATION", newOrientation);
		editor.putBoolean("ENABLE_HEADSET", this.enableHeadsetPreference.isChecked());
		editor.putBoolean("SCROLL_FILENAMES", this.scrollFilenamesPreference.isChecked());
		editor.putInt("THEME_BAR", newSeekbarStyle);
		editor.putInt("THEME_COLOR", newSeekbarColor);
		// commit writes synchronously, so getPrefs, called right after in
		// onSharedPreferenceChanged, reads the new values.
		editor.commit();
	}

	private void getPrefs() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// -1 marks a value never stored, which triggers the derivation from AUDIO_STREAM below.
		OUTPUT_SETTING = prefs.getInt("OUTPUT_SETTING", -1);
		STAY_AWAKE = prefs.getBoolean("STAY_AWAKE", true); 
		CLOSE_ON_COMPLETE = prefs.getBoolean("CLOSE_ON_COMPLETE", true);
		BUFFER_SCALE = prefs.getInt("BUFFER_SCALE", 1);
		SENSE_PROXIMITY = prefs.getBoolean("SENSE_PROXIMITY", true);
		VIBRATE_FEEDBACK = prefs.getBoolean("VIBRATE_FEEDBACK", true);
		EXTENDED_INTERFACE = prefs.getBoolean("EXTENDED_INTERFACE", true);
		CUSTOM_DECODER = prefs.getBoolean("CUSTOM_DECODER", true);
		DEFAULT_VOLUME = prefs.getInt("DEFAULT_VOLUME", 0);
		ORIENTATION = prefs.getInt("ORIENTATION", 0);
		ENABLE_HEADSET = prefs.getBoolean("ENABLE_HEADSET", true);
		SCROLL_FILENAMES = prefs.getBoolean("SCROLL_FILENAMES", false);
		THEME_BAR = prefs.getInt("THEME_BAR", 1);
		THEME_COLOR = prefs.getInt("THEME_COLOR", 0);
		// Derive the output setting from the older AUDIO_STREAM key when none is stored
		if (OUTPUT_SETTING == -1) {
			AUDIO_STREAM = prefs.getInt("AUDIO_STREAM", AudioManager.STREAM_MUSIC);
			// A stored AUDIO_STREAM equal to STREAM_VOICE_CALL gives setting 1; any other value,
			// or none, gives 0.
			if (AUDIO_STREAM == AudioManager.STREAM_VOICE_CALL) {
				OUTPUT_SETTING = 1;
			} else {
				OUTPUT_SETTING = 0;
			}
		}
		if (OUTPUT_SETTING == 0) {
			AUDIO_STREAM = AudioManager.STREAM_MUSIC;
		}
		if (OUTPUT_SETTING == 1) {
			AUDIO_STREAM = AudioManager.STREAM_VOICE_CALL;
		}
		// Require orientation
		switch (ORIENTATION) {
			case 0: // Automatic
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			case 1: // Portrait
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2: // Landscape
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 3: // Reverse landscape
				// REVERSE_LANDSCAPE exists only from Gingerbread on, so older systems get plain
				// landscape.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;
			// Out-of-range values leave the requested orientation as it was.
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean procEvent = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Unregisters here as well as in onPause, which runs after finish.
			settings.unregisterOnSharedPreferenceChangeListener(this);
			finish();
			procEvent = true;
		} else {
			procEvent = super.onKeyDown(keyCode, event);
		}
		return procEvent;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The output widget is checked on every change, whichever key changed.
		int newOutputSetting = Integer.parseInt(this.playThruPreference.getValue());
		// Example: with no sensor, choosing 2 resets the widget to the stored setting; if that is
		// also 2, it becomes 0 first. setPrefs below then stores the restored value.
		if (!hasProximitySensor && newOutputSetting == 2) {
			if (OUTPUT_SETTING == 2) {
				OUTPUT_SETTING = 0;
			}
			this.playThruPreference.setValueIndex(OUTPUT_SETTING);
			Toast.makeText(this, "\nNo proximity sensor. "
					+ "Previous value restored.\n" , Toast.LENGTH_LONG).show();
		}
		// Order matters: the widget values are written, then reloaded into fields, which
		// recomputes AUDIO_STREAM and the orientation. The widgets are then refreshed from those
		// fields, so they show exactly what was stored.
		setPrefs();
		getPrefs();
		setPrefStringValues();
		this.closeOnCompletePreference.setChecked(CLOSE_ON_COMPLETE);
		this.senseProximityPreference.setChecked(SENSE_PROXIMITY);
		this.vibrateFeedbackPreference.setChecked(VIBRATE_FEEDBACK);
		this.customDecoderPreference.setChecked(CUSTOM_DECODER);
		this.enableHeadsetPreference.setChecked(ENABLE_HEADSET);
		this.scrollFilenamesPreference.setChecked(SCROLL_FILENAMES);
	}
	
	private void setPrefStringValues() {
		//Play thru
		this.playThruPreference.setSummary(getOptionString(R.array.soundOptions, OUTPUT_SETTING));
		// setValueIndex uses the stored number as a position in the list, so each list's values
		// must equal their positions (0, 1, 2, and so on).
		this.playThruPreference.setValueIndex(OUTPUT_SETTING);
		//Buffer scale
		this.bufferScalePreference.setTitle("Audio buffer scale (x" + BUFFER_SCALE + ")");
		this.bufferScalePreference.setValue(BUFFER_SCALE + "");
		//Default Volume
		this.defaultVolumePreference.setSummary(getOptionString(R.array.defaultVolumeOptions, DEFAULT_VOLUME));
		this.defaultVolumePreference.setValueIndex(DEFAULT_VOLUME);
		//Orientation
		this.orientationPreference.setSummary(getOptionString(R.array.orientationOptions, ORIENTATION));
		this.orientationPreference.setValueIndex(ORIENTATION);
		//Seekbar Style
		this.seekbarStylePreference.setSummary(getOptionString(R.array.seekbarStyleOptions, THEME_BAR));
		this.seekbarStylePreference.setValueIndex(THEME_BAR);
		//Seekbar Color
		this.seekbarColorPreference.setSummary(getOptionString(R.array.seekbarColorOptions, THEME_COLOR));
		this.seekbarColorPreference.setValueIndex(THEME_COLOR);
	}
	
	/**
	 * Any index outside the array, negative or too large, is caught and returns "Undefined"; for
	 * example, value 5 with three options.
	 */
	private String getOptionString(int resource,int value){
		String[] stringArray = getResources().getStringArray(resource);
		String string = "Undefined";
		try {
			string = stringArray[value];
		} catch (Exception e) {
		}
		return string;
	}
}
