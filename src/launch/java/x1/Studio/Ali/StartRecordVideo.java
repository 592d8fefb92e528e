/*
 * Launcher that binds OnlineService, starts RecordVideo on the camera given by system properties,
 * and polls the screen while Host.runUntil advances the main looper. Each change in the name,
 * rate, dialog or toast text is printed once. When the screen finishes or the time runs out, it is
 * destroyed, the AVI files under the recordings folder are listed and the surface bitmap is saved.
 */
package x1.Studio.Ali;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import x.p2p.cam.R;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Terminal;
import x1.Studio.Core.TerminalLan;

/**
 * Starts RecordVideo with -Dfilename, -DNetType (true: online, the default) and -Dterminal (online
 * "name,devId", LAN "Id,HKID"), prints what it shows as that changes until it closes or
 * -Dseconds (60) pass, and the AVI written under target/sdcard, and saves the last picture drawn
 * as target/record_video.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.Surface.class, Host.ContextImpl.class})
public class StartRecordVideo {
	@Test
	public void start() throws Exception {
		// Redirects external storage so that Global.GetRecordVideoFilePath points under
		// target/sdcard.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
		boolean online = Boolean.parseBoolean(System.getProperty("NetType", "true"));
		// Required: without -Dterminal this throws NullPointerException, and a value with no comma
		// fails at terminal[1].
		String[] terminal = System.getProperty("terminal").split(",");
		// Channel 0 and an empty audio type, so the camera counts as having no audio; the LAN HKID
		// must parse as an int.
		Serializable extra = online ? new Terminal(terminal[0], terminal[1], 0, "")
			: new TerminalLan(terminal[0], Integer.parseInt(terminal[1]), 0, "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordVideo.class)
			.putExtra("filename", System.getProperty("filename")).putExtra("NetType", online)
			.putExtra("terminal@mail.example", extra);
		// Must come before start so that the screen's bind reaches this service.
		Host.bind(new Intent(OnlineService.class.getName()));
		ActivityController<RecordVideo> controller = Host.start(intent);
		RecordVideo screen = controller.get();
		Bitmap surface = Host.surface(screen.findViewById(R.id.SubVideo));
		// A one-element array so the lambda can keep the last printed text.
		String[] shown = {""};
		Host.runUntil(() -> {
			String now = shows(screen);
			if (!now.equals(shown[0])) {
				System.out.println(shown[0] = now);
			}
			return screen.isFinishing();
		}, Long.getLong("seconds", 60) * 1000);
		controller.pause().stop().destroy();
		System.out.println("Screen closed");
		// Files.walk throws NoSuchFileException when the folder was never made.
		try (Stream<java.nio.file.Path> files = Files.walk(Paths.get(Global.GetRecordVideoFilePath()))) {
			files.filter(f -> f.toString().endsWith(".avi")).forEach(f -> System.out.println(
				"AVI " + f + ", " + f.toFile().length() + " bytes"));
		}
		// Host.start never replaces the surface, so this bitmap holds the last picture drawn.
		Host.save(surface, new File("target/record_video.png"));
	}

	private static String shows(RecordVideo screen) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Assumes the latest dialog is an AlertDialog; a dismissed one reads as none, and if no
		// toast was shown yet the line prints null.
		String text = dialog != null && dialog.isShowing()
			? ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString() : "none";
		return "name: " + ((TextView) screen.findViewById(R.id.tvName)).getText()
			+ " | rate: " + ((TextView) screen.findViewById(R.id.rateView)).getText()
			+ " | dialog: " + text + " | toast: " + ShadowToast.getTextOfLatestToast()
			+ (screen.isFinishing() ? " | closing" : "");
	}
}
