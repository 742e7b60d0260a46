package com.cynolia.wavplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Player screen and the app's start. Plays the WAV file that the intent names: Dialogic (0x0017)
 * and OKI (0x0010) ADPCM through DialogicDecoder into an AudioTrack while CUSTOM_DECODER is on,
 * any other file through MediaPlayer.
 */
public class WavPlayer extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	private int AUDIO_STREAM = AudioManager.STREAM_MUSIC;
	private int OUTPUT_SETTING = 0;
	private int BUFFER_SCALE = 1;
	private boolean CUSTOM_DECODER = true;
	private boolean ENABLE_HEADSET = true;
	private TextView filename;
	private ImageView outputDevice;
	private Button playPause;
	private HeadsetConnectionReceiver headsetReceiver;
	private final Handler handler = new Handler();
	private Uri fileUri;
	private byte[] wav;
	private int formatTag = 0, sampleRate = 0, dataStart = 0, dataEnd = 0;
	private boolean playing = false;
	private boolean ended = true;
	MediaPlayer mediaPlayer;
	AudioTrack audioTrack;
	Thread decodeThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wavplayer);
		filename = (TextView) findViewById(R.id.filename);
		outputDevice = (ImageView) findViewById(R.id.outputdevice);
		playPause = (Button) findViewById(R.id.playpause);
		playPause.setOnClickListener(this);
		getPrefs();
		fileUri = getIntent().getData();
		if (fileUri == null) {
			filename.setText("No file open");
		} else {
			filename.setText(fileUri.getLastPathSegment());
			try {
				InputStream in = getContentResolver().openInputStream(fileUri);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				in.close();
				wav = out.toByteArray();
				readChunks();
			} catch (Exception e) {
				wav = null;
				cannotPlay();
			}
		}
		if (wav != null) {
			start();
		}
		showState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPrefs();
		// A new receiver answers true on its first call, so the output device is shown afresh.
		headsetReceiver = new HeadsetConnectionReceiver();
		if (ENABLE_HEADSET) {
			registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
		handler.post(tick);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(tick);
		if (ENABLE_HEADSET) {
			unregisterReceiver(headsetReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}

	/****************
	 *    CONFIG    *
	 ****************/

	// Reads what Preferences writes, with its defaults. Stream, buffer and decoder count from the
	// next start of the file.
	private void getPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Without OUTPUT_SETTING the older AUDIO_STREAM key decides, as in Preferences
		OUTPUT_SETTING = prefs.getInt("OUTPUT_SETTING",
				(prefs.getInt("AUDIO_STREAM", AudioManager.STREAM_MUSIC) == AudioManager.STREAM_VOICE_CALL) ? 1 : 0);
		AUDIO_STREAM = (OUTPUT_SETTING == 1) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
		BUFFER_SCALE = prefs.getInt("BUFFER_SCALE", 1);
		CUSTOM_DECODER = prefs.getBoolean("CUSTOM_DECODER", true);
		ENABLE_HEADSET = prefs.getBoolean("ENABLE_HEADSET", true);
	}

	/****************
	 *   PLAYBACK   *
	 ****************/

	// Finds the fmt and data chunks of a RIFF/WAVE file. Any other file keeps format tag 0.
	private void readChunks() {
		if (wav.length < 12 || !new String(wav, 0, 4).equals("RIFF") || !new String(wav, 8, 4).equals("WAVE")) {
			return;
		}
		int pos = 12;
		while (pos + 8 <= wav.length) {
			String id = new String(wav, pos, 4);
			int size = littleEndian(pos + 4, 4);
			if (id.equals("fmt ")) {
				formatTag = littleEndian(pos + 8, 2);
				sampleRate = littleEndian(pos + 12, 4);
			} else if (id.equals("data")) {
				dataStart = pos + 8;
				dataEnd = (int) Math.min((long) dataStart + (size & 0xFFFFFFFFL), wav.length);
			}
			if (size < 0) {
				break;
			}
			// Chunks are padded to an even size
			pos += 8 + size + (size & 1);
		}
	}

	private int littleEndian(int pos, int bytes) {
		int value = 0;
		for (int i = bytes - 1; i >= 0; i--) {
			value = (value << 8) | (wav[pos + i] & 0xFF);
		}
		return value;
	}

	// Plays the file from its start with the settings loaded last
	private void start() {
		release();
		try {
			if (CUSTOM_DECODER && (formatTag == 0x0017 || formatTag == 0x0010)) {
				int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT) * BUFFER_SCALE;
				final AudioTrack track = new AudioTrack(AUDIO_STREAM, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				audioTrack = track;
				track.play();
				decodeThread = new Thread() {
					public void run() {
						decode(track);
					}
				};
				decodeThread.start();
			} else {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AUDIO_STREAM);
				mediaPlayer.setDataSource(this, fileUri);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
			playing = true;
			ended = false;
		} catch (Exception e) {
			release();
			cannotPlay();
		}
	}

	// Each byte of the data chunk holds two codes, high nibble first. A new decoder each pass, as
	// DialogicDecoder keeps its state.
	private void decode(final AudioTrack track) {
		DialogicDecoder decoder = new DialogicDecoder();
		byte[] pcm = new byte[4096];
		int length = 0;
		for (int i = dataStart; i < dataEnd; i++) {
			for (int shift = 4; shift >= 0; shift -= 4) {
				char code = (char) ((wav[i] >> shift) & 0x0F);
				int sample = (formatTag == 0x0017) ? decoder.adpcm_decode(code) : decoder.oki_decode(code);
				pcm[length++] = (byte) sample;
				pcm[length++] = (byte) (sample >> 8);
			}
			if (length == pcm.length || i == dataEnd - 1) {
				// A released track refuses the write
				if (track.write(pcm, 0, length) < 0) {
					return;
				}
				length = 0;
			}
		}
		track.stop();
		handler.post(new Runnable() {
			public void run() {
				if (track == audioTrack) {
					onCompletion(null);
				}
			}
		});
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playing = false;
		ended = true;
		showState();
	}

	private void cannotPlay() {
		Toast.makeText(this, "Cannot play " + fileUri.getLastPathSegment(), Toast.LENGTH_LONG).show();
	}

	// Play and pause; after the end the file plays again from its start
	@Override
	public void onClick(View v) {
		if (wav == null) {
			return;
		}
		if (ended) {
			start();
		} else {
			playing = !playing;
			if (mediaPlayer != null) {
				if (playing) mediaPlayer.start(); else mediaPlayer.pause();
			}
			if (audioTrack != null) {
				if (playing) audioTrack.play(); else audioTrack.pause();
			}
		}
		showState();
	}

	private void showState() {
		playPause.setText(playing ? "Pause" : "Play");
		playPause.setCompoundDrawablesWithIntrinsicBounds(playing ? R.drawable.pause : R.drawable.play, 0, 0, 0);
	}

	// Shows the output device each time the receiver reports a change
	private final Runnable tick = new Runnable() {
		public void run() {
			if (headsetReceiver.headsetUpdated()) {
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				int[] devices = {R.drawable.speaker_new, R.drawable.earpiece_new, R.drawable.speaker_earpiece_new};
				outputDevice.setImageResource((ENABLE_HEADSET && audioManager.isWiredHeadsetOn())
						? R.drawable.headset : devices[OUTPUT_SETTING]);
			}
			handler.postDelayed(this, 500);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, Preferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
