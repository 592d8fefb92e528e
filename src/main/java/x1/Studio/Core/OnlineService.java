/*
 * Keeps one TCP connection to the camera, opened by the first call and read on its own thread.
 * Binder calls write messages under the service's lock, while the reader thread turns each
 * incoming message into callbacks, passing on only the answers and frames for the current SD call
 * held in sdCall. Frames reach callbacks only after RegionVideoDataServer, and AVI writing happens
 * only through the binder's init, push and close calls. A lost link, unless the service dropped it
 * itself, ends in Disconnection.
 */
package x1.Studio.Core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import x.p2p.cam.R;

/**
 * The app's link to its cameras. A screen binds it, calls it through {@link IServiceCall} and hears
 * the camera's answers through the {@link IVideoServiceCallback} it registers.
 * <p>
 * The camera is reached over TCP at camera_host:camera_port (res/values/config.xml). A message is
 * a type byte and its fields as DataOutputStream writes them. Phone to camera: CALL callId, lan,
 * id (device id, or HKID in decimal), fileName, channel; CLOSE callId. Camera to phone: INVITE
 * callId, accepted, devId; OFFLINE devId; FRAME callId, encode, resolution, iFrame, time, length,
 * bytes; END callId; ELSEWHERE, when the account logged in on another connection.
 */
public class OnlineService extends Service {
	/**
	 * Type bytes shared with the camera: CALL and CLOSE go out, the others come in.
	 */
	public static final int CALL = 1, CLOSE = 2, INVITE = 3, OFFLINE = 4, FRAME = 5, END = 6,
		ELSEWHERE = 7;
	private static final String TAG = "OnlineService";

	/**
	 * Copy-on-write so the reader thread can iterate while the main thread registers or
	 * unregisters.
	 */
	private final List<IVideoServiceCallback> callbacks = new CopyOnWriteArrayList<>();
	/**
	 * Call ids count up from 1 as strings, so every call gets a new id.
	 */
	private int calls;
	private final Call binder = new Call();
	private String host;
	private int port;
	/**
	 * Null while there is no connection; changed only under the service's lock.
	 */
	private Socket link;
	private DataOutputStream out;
	/** The SD call whose answers reach the callbacks. */
	private volatile String sdCall;
	/** Whether its frames do yet. */
	private volatile boolean sdRegistered;

	@Override
	public void onCreate() {
		super.onCreate();
		host = getString(R.string.camera_host);
		port = getResources().getInteger(R.integer.camera_port);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// drop clears link first, so the reader's own drop then returns false and no Disconnection
		// is sent.
		drop(link);
		super.onDestroy();
	}

	private synchronized String call(boolean lan, String id, String fileName, int channel) {
		String callId = String.valueOf(++calls);
		// Set before connecting, so an INVITE that answers quickly is still recognized; a failed
		// connect leaves it set and returns null.
		sdCall = callId;
		try {
			if (link == null) {
				// Connects on the caller's thread and blocks until the connection is made or
				// fails.
				Socket s = new Socket(host, port);
				out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				link = s;
				// The reader is handed its own socket, so drop can tell a stale reader from the
				// current link.
				new Thread(() -> read(s), "camera link").start();
			}
			// Field order must match what the camera reads.
			out.writeByte(CALL);
			out.writeUTF(callId);
			out.writeBoolean(lan);
			out.writeUTF(id);
			out.writeUTF(fileName);
			out.writeInt(channel);
			out.flush();
			return callId;
		} catch (IOException e) {
			Log.w(TAG, "Camera unreachable: " + e);
			return null;
		}
	}

	private synchronized void close(String callId) {
		if (callId == null) {
			return;
		}
		// Answers and frames for the closed call stop reaching callbacks.
		if (callId.equals(sdCall)) {
			sdCall = null;
		}
		// With no link nothing is sent, and the call is only forgotten.
		if (link != null) {
			try {
				out.writeByte(CLOSE);
				out.writeUTF(callId);
				out.flush();
			} catch (IOException e) {
				Log.w(TAG, "Close not sent: " + e);
			}
		}
	}

	/** Closes s; true when it was still the service's link. */
	private synchronized boolean drop(Socket s) {
		// A socket already replaced by a newer link is closed without touching link.
		boolean current = s != null && s == link;
		if (current) {
			link = null;
		}
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException ignored) {
		}
		return current;
	}

	private void read(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				int type = in.readByte();
				if (type == INVITE) {
					// Every field is read even when the message is for another call, which keeps
					// the stream aligned.
					boolean mine = in.readUTF().equals(sdCall);
					boolean accepted = in.readBoolean();
					String devId = in.readUTF();
					if (mine) {
						tell(cb -> cb.GetDoInviteCallback(0, accepted, devId, accepted ? 0 : -1));
					}
				} else if (type == OFFLINE) {
					String devId = in.readUTF();
					tell(cb -> cb.TerminalOfflineCallBack(devId));
				} else if (type == FRAME) {
					// A frame needs both the current call and RegionVideoDataServer; its bytes are
					// read in full either way.
					boolean mine = in.readUTF().equals(sdCall) && sdRegistered;
					int encode = in.readInt(), resolution = in.readInt(), iFrame = in.readInt();
					int time = in.readInt();
					byte[] packet = new byte[in.readInt()];
					in.readFully(packet);
					if (mine) {
						tell(cb -> cb.GetSdDataCallback(packet.length, packet, encode, resolution,
							iFrame, time));
					}
				} else if (type == END) {
					// END skips the registration check, so a call ends even before its frames are
					// let through.
					if (in.readUTF().equals(sdCall)) {
						tell(cb -> cb.GetSdDataCallback(-110, null, 0, 0, 0, 0));
					}
				} else if (type == ELSEWHERE) {
					// Dropped before the callbacks run, so a later call opens a new connection;
					// returning skips the Disconnection below.
					drop(s);
					tell(cb -> cb.LoggedInElsewhere());
					return;
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "Link ended: " + e);
		}
		// Only the loss of the current link is reported; a link dropped by onDestroy or already
		// replaced is not.
		if (drop(s)) {
			tell(cb -> cb.Disconnection());
		}
	}

	private interface Event {
		void to(IVideoServiceCallback callback) throws RemoteException;
	}

	/**
	 * Runs on the reader thread; a RemoteException is logged and the next callback still hears the
	 * event.
	 */
	private void tell(Event event) {
		for (IVideoServiceCallback callback : callbacks) {
			try {
				event.to(callback);
			} catch (RemoteException e) {
				Log.w(TAG, "Callback failed", e);
			}
		}
	}

	/**
	 * The binder that every bind returns; its AVI methods share its lock, so a push never meets a
	 * half-closed file.
	 */
	private class Call extends Binder implements IServiceCall {
		private AviRecord avi;

		@Override
		public void registerCallback(IVideoServiceCallback callback) {
			callbacks.add(callback);
		}

		@Override
		public void unregisterCallback(IVideoServiceCallback callback) {
			callbacks.remove(callback);
		}

		@Override
		public String CallSdVideo(String devId, String fileName, int channel) {
			return call(false, devId, fileName, channel);
		}

		@Override
		public String CallLanSdVideo(int hkid, String fileName, int channel) {
			return call(true, String.valueOf(hkid), fileName, channel);
		}

		@Override
		public void ReSdDataServer() {
			// Registration is cleared first, so no frame of the old call reaches callbacks while
			// CLOSE is sent.
			sdRegistered = false;
			close(sdCall);
		}

		@Override
		public void RegionVideoDataServer() {
			sdRegistered = true;
		}

		/** No audio flows in SD playback: nothing is registered. */
		@Override
		public int RegionAudioDataServer() {
			return -1;
		}

		@Override
		public void CloseVideo(String devId, String callId) {
			close(callId);
		}

		@Override
		public void CloseVideoLan(String callId) {
			close(callId);
		}

		/** No audio flows in SD playback, so there is no player to set. */
		@Override
		public void VolumeChanged() {
			Log.i(TAG, "VolumeChanged");
		}

		/**
		 * @param audioType 0: no audio track, as SD playback has none
		 * @param encode the camera's encode, 4 for H.264, the stream written
		 */
		@Override
		public synchronized void initAviRecord(int audioType, int fps, int width, int height,
			int encode, String folder, String name) {
			// Any earlier file is finished first.
			closeAviRecordAudio();
			try {
				// On failure avi stays null, and later pushes are skipped.
				avi = new AviRecord(new File(folder, name), fps, width, height);
			} catch (IOException e) {
				Log.w(TAG, "AVI not started", e);
			}
		}

		@Override
		public synchronized void pushAviRecordVideo(byte[] packet, int length) {
			try {
				if (avi != null) {
					avi.add(packet, length);
				}
			} catch (IOException e) {
				Log.w(TAG, "AVI frame lost", e);
			}
		}

		@Override
		public synchronized void closeAviRecordAudio() {
			try {
				if (avi != null) {
					avi.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "AVI not finished", e);
			}
			// Cleared even when close fails, so the next push or close ignores that file.
			avi = null;
		}
	}
}
