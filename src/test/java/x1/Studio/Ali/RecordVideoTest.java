/*
 * Robolectric tests of RecordVideo against a camera listening on the configured camera_port, with
 * OnlineService bound before each test and the Host shadows giving a real surface. Each test plays
 * a file online or over the LAN, then waits with Host.runUntil for pixels of the sample picture on
 * the surface, for text on the screen, or for the screen to finish. The AVI test reads the saved
 * file's header and index by byte offset. tearDown destroys a screen not yet destroyed and closes
 * the camera.
 */
package x1.Studio.Ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import camera.StandInCamera;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import x.p2p.cam.R;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Terminal;
import x1.Studio.Core.TerminalLan;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.Surface.class, Host.ContextImpl.class})
public class RecordVideoTest {
	// The AVI takes the base name of FILE, becoming 20261216120000.avi.
	private static final String DEV_ID = "CAM001", FILE = "20261216120000.hkv";
	private static final int HKID = 4242;
	// Empty audio type, so the camera counts as having no audio.
	private static final Terminal ONLINE = new Terminal("Front door", DEV_ID, 0, "");

	private StandInCamera camera;
	private ActivityController<RecordVideo> controller;
	private RecordVideo screen;
	private Bitmap surface;

	@Before
	public void bind() throws Exception {
		Host.bind(new Intent(OnlineService.class.getName()));
	}

	@After
	public void tearDown() throws IOException {
		// Skips screens that closesWithin already destroyed.
		if (screen != null && !screen.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		if (camera != null) {
			camera.close();
		}
	}

	private static int port() {
		return RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.camera_port);
	}

	/** The camera on the sample card, at a frame rate; resolution 3 is the sample's 320x240. */
	private void camera(double fps) throws IOException {
		camera = new StandInCamera(port(), DEV_ID, HKID, fps, 3, new File("stubs/sd"));
	}

	private static Intent intent(Serializable terminal, String fileName) {
		return new Intent(RuntimeEnvironment.getApplication(), RecordVideo.class)
			.putExtra("filename", fileName).putExtra("NetType", terminal instanceof Terminal)
			.putExtra("terminal@mail.example", terminal);
	}

	private void play(Serializable terminal, String fileName) {
		controller = Host.start(intent(terminal, fileName));
		screen = controller.get();
		surface = Host.surface(screen.findViewById(R.id.SubVideo));
	}

	/** Online playback from a camera at that frame rate, up to the first picture. */
	private void playingAt(double fps) throws Exception {
		camera(fps);
		play(ONLINE, FILE);
		assertTrue(until(this::yellowDrawn));
	}

	private static boolean until(BooleanSupplier done) throws InterruptedException {
		// 10 s of real time, with the main looper kept in step.
		return Host.runUntil(done, 10000);
	}

	/** The screen closes within the limit, and Android then destroys it. */
	private void closesWithin(long millis) throws InterruptedException {
		assertTrue(Host.runUntil(screen::isFinishing, millis));
		// Destroyed as Android would after finish, so the later checks see a destroyed screen.
		controller.pause().stop().destroy();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The sample's yellow bar, where the portrait layout draws it. */
	private boolean yellowDrawn() {
		// Pixel (68, 150) of the portrait surface.
		int pixel = surface.getPixel(68, 150);
		// Yellow means strong red and green with little blue.
		return Color.red(pixel) > 150 && Color.green(pixel) > 150 && Color.blue(pixel) < 80;
	}

	/** Clears the surface and waits for the next picture. */
	private boolean drawsAgain() throws InterruptedException {
		// Black first, so only a picture drawn after this call makes yellowDrawn true.
		surface.eraseColor(Color.BLACK);
		return until(this::yellowDrawn);
	}

	@Test
	public void playsOnlineRecordingAndSavesItAsAvi() throws Exception {
		camera(15);
		play(ONLINE, FILE);
		assertEquals("Front door", text(R.id.tvName));
		assertTrue(until(this::yellowDrawn));
		// Two or more digits, the first not zero: 42KBps/320X240 matches, while 7KBps or 0KBps
		// does not.
		assertTrue(until(() -> text(R.id.rateView).matches("([1-9][0-9]+)KBps/320X240")));
		closesWithin(10000);

		// The recording sits in a folder named for today's date in yyyy-MM-dd form.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File avi = new File(Global.GetRecordVideoFilePath() + today, "20261216120000.avi");
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", fourcc(b, 0));
		// The RIFF size leaves out the 8 bytes of its own id and size.
		assertEquals(avi.length() - 8, b.getInt(4));
		assertEquals("AVI ", fourcc(b, 8));
		// Offset 112 is the strh handler: 12 for RIFF, 12 for hdrl, 64 for avih and 12 for strl
		// reach 100, then come strh's id, size and type.
		assertEquals("H264", fourcc(b, 112));
		// The avih data starts at 32, and width is its ninth int: 32 + 8*4 = 64, with height
		// following at 68.
		assertEquals(320, b.getInt(64));
		assertEquals(240, b.getInt(68));
		// The fifth int of avih, at 32 + 4*4 = 48, is the frame count that close wrote.
		int frames = b.getInt(48);
		assertTrue(frames >= 15 && frames <= 60);
		// Offset 216 holds the movi list size, counted from its fourcc at 220, so the sum lands on
		// idx1.
		int idx1 = 220 + b.getInt(216);
		assertEquals("idx1", fourcc(b, idx1));
		// 16 bytes of index per frame.
		assertEquals(frames * 16, b.getInt(idx1 + 4));
		// The first entry's flags: the first frame must be a keyframe.
		assertEquals(0x10, b.getInt(idx1 + 12));
	}

	@Test
	public void followsAPictureLargerThanTheResolutionCodeSays() throws Exception {
		// resolution 1 is 320x180, for the sample's 320x240
		camera = new StandInCamera(port(), DEV_ID, HKID, 15, 1, new File("stubs/sd"));
		play(ONLINE, FILE);
		assertTrue(until(() -> text(R.id.rateView).endsWith("/320X240")));
		// the white block below the sample's colour bars, where the portrait layout draws it
		assertTrue(until(() -> Color.luminance(surface.getPixel(85, 335)) > 0.8f));
	}

	@Test
	public void callsAServiceThatConnectsAfterTheCallTaskWaitedAndVolumeUpBeforeIt() throws Exception {
		camera(15);
		// Builds the screen by hand so volume up is pressed and the wait happens before start.
		controller = Robolectric.buildActivity(RecordVideo.class, intent(ONLINE, FILE)).create();
		screen = controller.get();
		// The surface is given right after create, as Host.start does.
		surface = Host.giveSurface(screen.findViewById(R.id.SubVideo));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Thread.sleep(1500); // the main looper delivers the connection only after this
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		assertTrue(until(this::yellowDrawn));
	}

	private static String fourcc(ByteBuffer b, int at) {
		return new String(b.array(), at, 4);
	}

	@Test
	public void lanPlaybackWaitsWithTheDialogUntilThePicture() throws Exception {
		camera(15);
		play(new TerminalLan("Hall", HKID, 0, ""), FILE);
		assertEquals("Hall", text(R.id.tvName));
		Dialog waiting = ShadowDialog.getLatestDialog();
		// The waiting dialog shows str_Video_Calling2 as soon as the screen starts.
		assertEquals(screen.getString(R.string.str_Video_Calling2),
			((ShadowAlertDialog) Shadow.extract(waiting)).getMessage());
		// With a condition that is never true, runUntil just runs the looper for 300 ms.
		Host.runUntil(() -> false, 300); // while the call is made
		assertTrue(waiting.isShowing());
		assertTrue(until(this::yellowDrawn));
		// The first picture dismisses the dialog.
		assertFalse(waiting.isShowing());
	}

	@Test
	public void closesForAFileNotOnTheCardOrAnUnknownDevice() throws Exception {
		camera(15);
		// A file name the card does not hold, then below a device id the camera does not know.
		play(ONLINE, "20260101000000.hkv");
		closesWithin(5000);
		play(new Terminal("Gate", "CAM999", 0, ""), FILE);
		closesWithin(5000);
	}

	@Test
	public void closesWhenTheLinkBreaksOrTheAccountLogsInElsewhere() throws Exception {
		playingAt(5);
		// Breaks the link during playback.
		camera.close();
		closesWithin(2000);

		playingAt(5);
		// A second connection to the camera port while this one plays; it stays open until the
		// screen has closed.
		try (Socket otherPhone = new Socket(InetAddress.getLoopbackAddress(), port())) {
			closesWithin(2000);
		}
	}

	@Test
	public void closesWhenNoCameraAnswersOrVideoStops() throws Exception {
		long start = System.currentTimeMillis();
		// No camera was made here, so the call cannot connect.
		play(ONLINE, FILE);
		closesWithin(30000);
		// The screen waits at least 19 s before giving up.
		assertTrue(System.currentTimeMillis() - start >= 19000);
		assertEquals(screen.getString(R.string.str_Net_Error), ShadowToast.getTextOfLatestToast());

		// At 0.01 fps the next frame would come after 100 s, so the video stops after the first
		// picture.
		playingAt(0.01);
		shadowMainLooper().idleFor(Duration.ofSeconds(8));
		// Eight seconds of looper time without frames are not yet enough to close the screen; 11
		// are.
		assertFalse(screen.isFinishing());
		shadowMainLooper().idleFor(Duration.ofSeconds(3));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backAsksBeforeClosingAndOkEndsTheCall() throws Exception {
		playingAt(5);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// The negative button keeps playing.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowMainLooper().idle();
		assertFalse(ask.isShowing());
		// Pictures still arrive after the dialog closes.
		assertTrue(drawsAgain());
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.BtnReturn).performClick();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		closesWithin(1000);
		// Waits until camera.closed is no longer empty after the screen ends its call.
		assertTrue(until(() -> !camera.closed.isEmpty()));
	}

	@Test
	public void rotateLaysThePictureOutForEachOrientation() throws Exception {
		playingAt(5);
		View rotate = screen.findViewById(R.id.BtnScreenChange);
		rotate.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		// turn gives a new surface bitmap, so the checks below read the landscape one.
		turn("+land");
		// landscape fills the height, so the top row shows the picture's green bar
		assertTrue(until(() -> Color.green(surface.getPixel(235, 20)) > 150));

		rotate.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		turn("+port");
		// Back in portrait, the top row is black again and the yellow is back at its portrait
		// spot.
		assertTrue(until(() -> surface.getPixel(235, 20) == Color.BLACK && yellowDrawn()));
	}

	/** Turns the screen as Android does for a screen that handles the change itself. */
	private void turn(String orientation) {
		// Changes the qualifiers the resources use before the views are laid out again.
		RuntimeEnvironment.setQualifiers(orientation);
		// After a rotation the surface is given again, here as a new bitmap the size of the turned
		// screen.
		surface = Host.giveSurface(screen.findViewById(R.id.SubVideo));
		controller.configurationChange();
		// The same activity instance, since the screen handles the change rather than being
		// recreated.
		assertSame(screen, controller.get());
	}

	@Test
	public void volumeUpReachesTheServiceAndLeavingStopsPlayback() throws Exception {
		playingAt(5);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// The binder's VolumeChanged logs this message under the service's tag.
		assertTrue(ShadowLog.getLogsForTag("OnlineService").stream()
			.anyMatch(log -> log.msg.equals("VolumeChanged")));
		assertTrue(drawsAgain());

		// Leaving with pause, state save and stop must finish the screen by itself.
		controller.pause().saveInstanceState(new Bundle()).stop();
		assertTrue(screen.isFinishing());
		controller.destroy();
		// The camera sees the call closed once the screen is destroyed.
		assertTrue(until(() -> !camera.closed.isEmpty()));
	}
}
