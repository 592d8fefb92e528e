/*
 * Immutable, serializable camera record passed in an Intent extra; AudioType decides whether a
 * call asks for audio too.
 */
package x1.Studio.Core;

import java.io.Serializable;

/**
 * A camera reached online by its device id.
 */
public class Terminal implements Serializable {
	private final String Name;
	private final String DevId;
	private final int Channel;
	/** Empty when the camera has no audio. */
	private final String AudioType;

	public Terminal(String name, String devId, int channel, String audioType) {
		Name = name;
		DevId = devId;
		Channel = channel;
		AudioType = audioType;
	}

	public String getName() {
		return Name;
	}

	public String getDevId() {
		return DevId;
	}

	public int getChannel() {
		return Channel;
	}

	public String getAudioType() {
		return AudioType;
	}

	public boolean IsSupportAudio() {
		// Null and empty both mean no audio, so getTypeStringForCall then gives video alone.
		return AudioType != null && !AudioType.isEmpty();
	}

	/** The media a call asks the camera for. */
	public String getTypeStringForCall() {
		return IsSupportAudio() ? "video,audio" : "video";
	}
}
