/*
 * Methods the OnlineService binder offers a screen: register callbacks, call a camera's SD file by
 * device id or HKID, let its frames through, close the call, and write received packets to an AVI
 * file.
 */
package x1.Studio.Core;

/**
 * What a screen calls on the bound OnlineService.
 */
public interface IServiceCall {
	void registerCallback(IVideoServiceCallback callback);

	void unregisterCallback(IVideoServiceCallback callback);

	/** Asks the camera with that device id to play a file from its SD card; returns the call's id. */
	String CallSdVideo(String devId, String fileName, int channel);

	/** The same for a camera on the LAN, by its HKID. */
	String CallLanSdVideo(int hkid, String fileName, int channel);

	/** Drops any SD stream left from before. */
	void ReSdDataServer();

	/** From now on the SD stream's frames reach the callbacks. */
	void RegionVideoDataServer();

	/**
	 * OnlineService always returns -1.
	 */
	int RegionAudioDataServer();

	void CloseVideo(String devId, String callId);

	void CloseVideoLan(String callId);

	void VolumeChanged();

	/** Starts an AVI file, folder + separator + name. */
	void initAviRecord(int audioType, int fps, int width, int height, int encode, String folder,
		String name);

	/**
	 * Appends the first length bytes of packet as one frame.
	 */
	void pushAviRecordVideo(byte[] packet, int length);

	/**
	 * Finishes the AVI file that initAviRecord started.
	 */
	void closeAviRecordAudio();
}
