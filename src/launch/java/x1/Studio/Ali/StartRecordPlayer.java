/*
 * Launcher run as a JUnit test under Robolectric with native graphics, so the saved screen shows
 * real rendering; it reports either the VideoView's path and state or the toast the screen raised.
 */
package x1.Studio.Ali;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import x.p2p.cam.R;

/**
 * Starts RecordPlayer on the file given as -DfilePath, prints what it shows and saves the screen
 * as target/record_player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRecordPlayer {
	@Test
	public void start() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordPlayer.class)
			.putExtra("filePath", System.getProperty("filePath"));
		RecordPlayer screen = Robolectric.buildActivity(RecordPlayer.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.video));
		// A path is set only when the screen accepted the file; otherwise it showed a toast
		// instead.
		if (video.getVideoPath() != null) {
			System.out.println("RecordPlayer plays " + video.getVideoPath() + ": "
				+ (video.getCurrentVideoState() == ShadowVideoView.START ? "started" : "not started"));
		} else {
			System.out.println("RecordPlayer shows the toast \"" + ShadowToast.getTextOfLatestToast()
				+ "\"");
		}
		// Host.screen draws the decor view that setup has already laid out.
		Host.save(Host.screen(screen), new File("target/record_player.png"));
	}
}
