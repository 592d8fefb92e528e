/*
 * Robolectric support for the launchers and tests that drive RecordVideo and RecordPlayer. Surface
 * and ContextImpl are shadows that a test class lists in its Config, and Surface gives every
 * SurfaceView one Holder. giveSurface creates or replaces that Holder's bitmap, and surface reads
 * it back. bind must run before start so that a bindService for that intent gets the service's
 * binder. start gives the surface and idles the main looper before the rest of the lifecycle,
 * runUntil then advances the main looper with wall-clock time while worker threads run, and screen
 * and save capture pictures to PNG files.
 */
package x1.Studio.Ali;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSurfaceView;

import x.p2p.cam.R;

/**
 * Android's part for the screens under Robolectric: it binds a service as the system does, gives a
 * SurfaceView a surface, runs the main looper in step with real time and saves pictures.
 */
public class Host {
	/** SurfaceView whose holder hands out a canvas on the surface's bitmap, once it has one. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		/**
		 * One holder per shadowed view, so every getHolder call returns the same callbacks and
		 * bitmap.
		 */
		private final Holder holder = new Holder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * ContextImpl that takes an implicit service intent from an app that targets SDK 20 or lower,
	 * as Android does (Robolectric's refuses it whatever the target).
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ContextImpl extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Example: a targetSdkVersion of 19 skips Robolectric's check, so any intent passes;
			// 21 or more keeps the check.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}
	}

	static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Volatile because giveSurface replaces it on the test thread while a drawing thread may
		 * lock the canvas; it is null until the first giveSurface.
		 */
		volatile Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			Bitmap surface = bitmap;
			// Null until a surface is given, so drawing code must skip that frame; each lock gets
			// a fresh Canvas on the current bitmap, and dirty is ignored.
			return surface == null ? null : new Canvas(surface);
		}
	}

	/** Binds the service that the manifest declares for the intent, as Android does. */
	public static void bind(Intent intent) throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// resolveService matches the intent against the manifest's filters; with no match it
		// returns null and this line throws NullPointerException.
		ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
		// create runs onCreate before onBind is asked for the binder.
		Service service = Robolectric.buildService(
			Class.forName(info.name).asSubclass(Service.class), intent).create().get();
		// Registers that binder so a later bindService with an equal intent connects to this
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName(info.packageName, info.name), service.onBind(intent));
	}

	/**
	 * Starts the screen with its surface and the service it bound, both handed over as soon as
	 * onCreate ends, as Android does well before the first picture arrives: Robolectric's first
	 * start of a screen, while it loads Android's classes, can take seconds.
	 */
	public static ActivityController<RecordVideo> start(Intent intent) {
		ActivityController<RecordVideo> controller =
			Robolectric.buildActivity(RecordVideo.class, intent).create();
		// Given right after create, so any SurfaceHolder callback the screen added in onCreate
		// hears surfaceCreated before start.
		giveSurface(controller.get().findViewById(R.id.SubVideo));
		// Runs what is already posted, such as the service connection, before start.
		shadowMainLooper().idle();
		return controller.start().postCreate(null).resume().visible().topActivityResumed(true);
	}

	/** What the view's surface shows. */
	public static Bitmap surface(SurfaceView view) {
		// Throws ClassCastException unless the Surface shadow is active.
		return ((Holder) view.getHolder()).bitmap;
	}

	/** Gives the view a surface the size of the screen: created the first time, changed after. */
	public static Bitmap giveSurface(SurfaceView view) {
		Holder holder = (Holder) view.getHolder();
		DisplayMetrics screen = view.getResources().getDisplayMetrics();
		// A holder that already has a bitmap is being resized, not created.
		boolean changed = holder.bitmap != null;
		// A new bitmap on every call: pictures drawn on an older one stay there, so callers must
		// switch to the returned bitmap.
		holder.bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels,
			Bitmap.Config.ARGB_8888);
		if (changed) {
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, screen.widthPixels, screen.heightPixels);
		} else {
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		}
		return holder.bitmap;
	}

	/** Runs the main looper in step with real time until done, or the limit; true when done. */
	public static boolean runUntil(BooleanSupplier done, long limitMillis) throws InterruptedException {
		// last trails now, so each pass advances the looper's clock by the real time since the
		// previous pass; the first pass advances it by 0.
		long start = System.currentTimeMillis(), last = start;
		// done is checked before the limit, so a condition that is already true returns true even
		// with a limit of 0.
		while (!done.getAsBoolean()) {
			long now = System.currentTimeMillis();
			// Example: with a limit of 300 and done never true, the first pass after more than 300
			// ms returns false.
			if (now - start > limitMillis) {
				return false;
			}
			shadowMainLooper().idleFor(Duration.ofMillis(now - last));
			last = now;
			// Gives worker threads time to deliver between looper steps.
			Thread.sleep(20);
		}
		// Runs tasks already due at the moment done turns true.
		shadowMainLooper().idle();
		return true;
	}

	/** What the screen's window shows. */
	public static Bitmap screen(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a width or height of 0 makes createBitmap
		// throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
			Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		return picture;
	}

	public static void save(Bitmap picture, File png) throws IOException {
		// The mkdirs result is ignored; a folder that cannot be made shows up as
		// FileNotFoundException on the next line.
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png);
	}
}
