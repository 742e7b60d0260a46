/*
 * Builds tiny mono WAV files and opens them in WavPlayer under Robolectric to check which path
 * plays them. Dialogic and OKI ADPCM must go through the decoder into an AudioTrack, whose writes
 * are captured as samples. PCM, and ADPCM with the custom decoder off, must go to MediaPlayer.
 * Further tests cover the output device icon, the settings menu, no file, an unreadable file and
 * the decoder's clamps. open and waitFor join the decode thread and drain the main looper, so
 * completion has been handled before any check.
 */
package com.cynolia.wavplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WavPlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects every AudioTrack write in order across a test, so a replay appends after the first
	 * pass.
	 */
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();

	@Before
	public void listen() {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
	}

	// A mono WAV file with the given format tag, made known to Robolectric's MediaPlayer
	private Uri wav(int formatTag, byte... data) throws Exception {
		// The 44-byte header holds the RIFF header (12), the fmt chunk (8 + 16) and the data chunk
		// header (8).
		ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus 8. fmt holds the tag, 1 channel, 8000 Hz, 4000
		// bytes a second, block align 1 and 4 bits a sample; readChunks takes the tag at offset 20
		// and the rate at 24.
		b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) formatTag).putShort((short) 1).putInt(8000).putInt(4000)
				.putShort((short) 1).putShort((short) 4).put("data".getBytes()).putInt(data.length).put(data);
		// Every call overwrites the same cache file.
		File file = new File(app.getCacheDir(), "test.wav");
		Files.write(file.toPath(), b.array());
		Uri uri = Uri.fromFile(file);
		// MediaInfo gives a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return uri;
	}

	private WavPlayer open(Uri uri) throws Exception {
		// ACTION_MAIN carries no data, so getData is null and WavPlayer opens no file.
		Intent intent = (uri == null) ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, uri);
		WavPlayer player = Robolectric.buildActivity(WavPlayer.class, intent).setup().get();
		waitFor(player);
		return player;
	}

	private void waitFor(WavPlayer player) throws Exception {
		// decodeThread stays null on the MediaPlayer path, so there is nothing to join there.
		if (player.decodeThread != null) {
			player.decodeThread.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private short[] samples() {
		short[] samples = new short[written.size() / 2];
		ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	private String button(WavPlayer player) {
		return ((Button) player.findViewById(R.id.playpause)).getText().toString();
	}

	private int outputDevice(WavPlayer player) {
		return shadowOf(((ImageView) player.findViewById(R.id.outputdevice)).getDrawable()).getCreatedFromResId();
	}

	// 0x43: code 4 then code 3. Dialogic: 2 + 16 = 18, then at step 19: 2 + 4 + 9 = 15, so 33.
	// Played again after the end, a new decoder gives the same samples.
	@Test
	public void dialogicAdpcmIsDecodedIntoTheAudioTrackAndReplays() throws Exception {
		WavPlayer player = open(wav(0x0017, (byte) 0x43));
		assertArrayEquals(new short[] {18 * 16, 33 * 16}, samples());
		// The AudioTrack path never creates a MediaPlayer.
		assertNull(player.mediaPlayer);
		// The completion post has already run, so ended is true and the button offers Play.
		assertEquals("Play", button(player));
		// Because ended is true the click calls start again, with a new track, a new thread and a
		// new decoder.
		player.findViewById(R.id.playpause).performClick();
		waitFor(player);
		assertArrayEquals(new short[] {18 * 16, 33 * 16, 18 * 16, 33 * 16}, samples());
	}

	// OKI: 16 * 9 / 8 = 18, then 19 * 7 / 8 = 16, so 34.
	@Test
	public void okiAdpcmIsDecodedIntoTheAudioTrack() throws Exception {
		open(wav(0x0010, (byte) 0x43));
		assertArrayEquals(new short[] {18 * 16, 34 * 16}, samples());
	}

	@Test
	public void adpcmGoesToMediaPlayerWithoutTheCustomDecoderAndPauses() throws Exception {
		// Committed before open, so getPrefs in onCreate already sees it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CUSTOM_DECODER", false).commit();
		WavPlayer player = open(wav(0x0017, (byte) 0x43));
		assertEquals(0, written.size());
		// ended is still false here, so each click below toggles pause rather than restarting.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
		assertEquals("Pause", button(player));
		player.findViewById(R.id.playpause).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player.mediaPlayer).getState());
		assertEquals("Play", button(player));
		player.findViewById(R.id.playpause).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
	}

	@Test
	public void pcmGoesToMediaPlayerOnTheVoiceCallStreamForEarpiece() throws Exception {
		// Setting 1 selects STREAM_VOICE_CALL and the second icon in the tick's list, the
		// earpiece.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("OUTPUT_SETTING", 1).commit();
		// Tag 1 is neither 0x0017 nor 0x0010, so MediaPlayer plays it even with the custom decoder
		// on.
		WavPlayer player = open(wav(1, new byte[16]));
		assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(player.mediaPlayer).getTheAudioStreamType());
		assertEquals(R.drawable.earpiece_new, outputDevice(player));
	}

	@Test
	public void headsetPlugShowsTheHeadset() throws Exception {
		WavPlayer player = open(null);
		// No headset and the default setting 0 give the speaker icon.
		assertEquals(R.drawable.speaker_new, outputDevice(player));
		app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
		// The tick runs every 500 ms, so 600 ms covers one pass that sees the receiver's update
		// and the wired headset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(R.drawable.headset, outputDevice(player));
	}

	@Test
	public void settingsItemStartsPreferences() throws Exception {
		WavPlayer player = open(null);
		shadowOf(player).clickMenuItem(R.id.settings);
		assertEquals(Preferences.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withNoFileNothingPlays() throws Exception {
		WavPlayer player = open(null);
		// wav is null, so the click returns before start and nothing is created.
		player.findViewById(R.id.playpause).performClick();
		assertEquals("No file open", ((TextView) player.findViewById(R.id.filename)).getText().toString());
		assertNull(player.mediaPlayer);
		assertNull(player.audioTrack);
		assertEquals("Play", button(player));
	}

	@Test
	public void anUnreadableFileLeavesTheScreenWithAToast() throws Exception {
		// openInputStream fails, the catch clears wav and toasts with the last path segment, and
		// the activity stays open.
		WavPlayer player = open(Uri.fromFile(new File(app.getCacheDir(), "missing.wav")));
		assertEquals("Cannot play missing.wav", ShadowToast.getTextOfLatestToast());
		assertFalse(player.isFinishing());
		assertNull(player.mediaPlayer);
	}

	@Test
	public void decoderClampsSampleAndStepIndexAndHonoursTheSignBit() {
		DialogicDecoder decoder = new DialogicDecoder();
		// Code 0 lowers the step index below 0, which must stay 0 for the next step size of 16
		assertEquals(2 * 16, decoder.adpcm_decode((char) 0));
		// Code 8 sets only the sign bit, so with the step index held at 0 it subtracts the 2 that
		// code 0 added.
		assertEquals((2 - 2) * 16, decoder.adpcm_decode((char) 8));
		int sample = 0;
		// Sixty code 7s drive the sample past the top of its 12-bit range; it must stop at 2047,
		// scaled by 16.
		for (int i = 0; i < 60; i++) {
			sample = decoder.adpcm_decode((char) 7);
		}
		assertEquals(2047 * 16, sample);
		// Code 15, the largest negative step, must stop at -2048.
		for (int i = 0; i < 60; i++) {
			sample = decoder.oki_decode((char) 15);
		}
		assertEquals(-2048 * 16, sample);
	}
}
