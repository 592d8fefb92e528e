/*
 * Robolectric tests of RecordPlayer. Each test builds a fresh screen through start with the full
 * lifecycle and reads the VideoView through its shadow, the toast through ShadowToast and the
 * orientation the screen requested.
 */
package x1.Studio.Ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import x.p2p.cam.R;

@RunWith(RobolectricTestRunner.class)
public class RecordPlayerTest {
	/**
	 * A path expected not to exist on the machine that runs the tests.
	 */
	private static final String MISSING = "/no/such/recording.avi";

	private static RecordPlayer start(String filePath) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordPlayer.class)
			.putExtra("filePath", filePath);
		// setup runs create through resume, so the screen has already acted on the file before the
		// checks.
		return Robolectric.buildActivity(RecordPlayer.class, intent).setup().get();
	}

	private static ShadowVideoView video(RecordPlayer screen) {
		return shadowOf((VideoView) screen.findViewById(R.id.video));
	}

	@Test
	public void playsAnExistingFile() throws Exception {
		// An empty file is enough, since only its existence and path are checked.
		File file = File.createTempFile("recording", ".avi");
		ShadowVideoView video = video(start(file.getPath()));
		// The screen passes the file's absolute path.
		assertEquals(file.getAbsolutePath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void aMissingFileShowsTheToastAndStaysOpen() {
		RecordPlayer screen = start(MISSING);
		// The expected text, trailing space included, must match the string resource exactly.
		assertEquals("file no found ", ShadowToast.getTextOfLatestToast());
		assertNull(video(screen).getVideoPath());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void returnButtonAndBackKeyClose() {
		RecordPlayer screen = start(MISSING);
		screen.findViewById(R.id.BtnReturn).performClick();
		assertTrue(screen.isFinishing());

		// A fresh screen, since the first one is already finishing.
		screen = start(MISSING);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void rotateAsksForLandscapeThenPortrait() {
		RecordPlayer screen = start(MISSING);
		View rotate = screen.findViewById(R.id.btnChangeScreen);
		rotate.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		// The second click returns to portrait, so the button toggles between the two.
		rotate.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
	}
}
