/*
 * Starts WavPlayer under Robolectric and prints what it ended up showing and playing. The intent
 * is built from the wav system property. A listener catches every AudioTrack write before the
 * activity is built. The run then waits for the decode thread and drains the main looper before
 * reading the screen, the MediaPlayer shadow, the captured samples and the latest toast.
 */
package com.cynolia.wavplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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

/**
 * The app's start under Robolectric, which stands in for the device: not a test (mvn test skips it).
 * mvn -q test -Dtest=Launch -Dwav=path/to/file.wav (or no -Dwav to start with no file)
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		// With no path the intent carries no data, so WavPlayer shows "No file open" and starts no
		// playback.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String path = System.getProperty("wav", "");
		if (!path.isEmpty()) {
			// The absolute file keeps a relative command-line path from turning into a relative
			// file URI.
			Uri uri = Uri.fromFile(new File(path).getAbsoluteFile());
			intent = new Intent(Intent.ACTION_VIEW, uri);
			// The host's part: Robolectric's MediaPlayer plays only sources it is told of
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Registered before setup, since onCreate already starts playback and the decode thread
		// may write at once.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
		// setup drives the activity through create, start and resume, so the file is read,
		// playback starts and onResume posts the first tick.
		WavPlayer player = Robolectric.buildActivity(WavPlayer.class, intent).setup().get();
		// Joining first matters: decode posts its completion to the main handler only after its
		// last write, and the idle below then runs it.
		if (player.decodeThread != null) {
			player.decodeThread.join();
		}
		// Runs what is due on the main looper: the tick posted in onResume, which sets the output
		// device image, and any completion post.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("File name:     " + ((TextView) player.findViewById(R.id.filename)).getText());
		System.out.println("Output device: " + player.getResources().getResourceEntryName(
				shadowOf(((ImageView) player.findViewById(R.id.outputdevice)).getDrawable()).getCreatedFromResId()));
		if (player.mediaPlayer != null) {
			ShadowMediaPlayer media = shadowOf(player.mediaPlayer);
			System.out.println("MediaPlayer:   " + media.getState() + " on stream " + media.getTheAudioStreamType());
		}
		if (written.size() > 0) {
			// Two bytes per 16-bit sample; an odd trailing byte is dropped.
			short[] samples = new short[written.size() / 2];
			// Little-endian, matching decode, which writes the low byte of each sample first.
			ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			StringBuilder first = new StringBuilder();
			for (int i = 0; i < Math.min(16, samples.length); i++) {
				first.append(samples[i]).append(' ');
			}
			System.out.println("AudioTrack:    " + samples.length + " samples written, first: " + first);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast:         " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("Button:        " + ((Button) player.findViewById(R.id.playpause)).getText());
	}
}
