/*
 * Callbacks that OnlineService calls on its link-reading thread, not the main thread; a
 * RemoteException from one is logged and the others are still called.
 */
package x1.Studio.Core;

import android.os.Binder;
import android.os.RemoteException;

/**
 * What OnlineService tells a screen.
 */
public interface IVideoServiceCallback {
	/**
	 * From OnlineService, iType is 0 and result is 0 when the call is accepted, -1 when it is
	 * refused.
	 */
	void GetDoInviteCallback(int iType, boolean iTag, String DevId, int result)
		throws RemoteException;

	void GetDataCallback(String CallId, int Size, byte[] MyBuf, int Encode, int Resolution,
		int IFrame, int TurnType, int Time) throws RemoteException;

	void TerminalOfflineCallBack(String DevId);

	/**
	 * Sent only when the current link is lost, not when the service dropped it itself.
	 */
	void Disconnection() throws RemoteException;

	void GetDoAudioInviteCallback(boolean iTag, String DevId) throws RemoteException;

	void AudioSayCallback(boolean iTag, String DevId) throws RemoteException;

	void LoggedInElsewhere() throws RemoteException;

	/** A packet of the SD stream; Size -110 with no bytes ends the recording. */
	void GetSdDataCallback(int Size, byte[] MyBuf, int Encode, int Resolution, int IFrame,
		int Time) throws RemoteException;

	/**
	 * A Binder that implements these callbacks.
	 */
	abstract class Stub extends Binder implements IVideoServiceCallback {
	}
}
