/*
 * Serializable LAN camera record passed in an Intent extra, with the same audio rule as Terminal.
 */
package x1.Studio.Core;

import java.io.Serializable;

/**
 * A camera found on the LAN, called by its HKID.
 */
public class TerminalLan implements Serializable {
	/**
	 * Id and HKID are public and can be changed after construction.
	 */
	public String Id;
	public int HKID;
	private final int Channel;
	/** Empty when the camera has no audio. */
	private final String AudioType;

	public TerminalLan(String id, int hkid, int channel, String audioType) {
		Id = id;
		HKID = hkid;
		Channel = channel;
		AudioType = audioType;
	}

	public int getChannel() {
		return Channel;
	}

	public String getAudioType() {
		return AudioType;
	}

	public boolean IsSupportAudio() {
		// A null or empty AudioType means no audio.
		return AudioType != null && !AudioType.isEmpty();
	}
}
