/*
 * Stand-in for the camera and the network between it and the phone, a device that is not rebuilt:
 * a TCP server on loopback that answers OnlineService's messages (listed there) as the camera
 * would, and plays the recordings on its SD card, plain H.264 streams (Annex B), frame by frame at
 * its frame rate. It knows only its own device id and HKID, and serves one account: a newer
 * connection makes it tell the older one that the account logged in elsewhere.
 *
 * Start: java -cp target/classes camera.StandInCamera PORT DEVID HKID FPS RESOLUTION SD_FOLDER
 */
package camera;

import static x1.Studio.Core.OnlineService.CALL;
import static x1.Studio.Core.OnlineService.CLOSE;
import static x1.Studio.Core.OnlineService.ELSEWHERE;
import static x1.Studio.Core.OnlineService.END;
import static x1.Studio.Core.OnlineService.FRAME;
import static x1.Studio.Core.OnlineService.INVITE;
import static x1.Studio.Core.OnlineService.OFFLINE;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StandInCamera implements Closeable {
	private final String devId;
	private final int hkid;
	private final double fps;
	private final int resolution;
	private final File sd;
	private final ServerSocket server;
	private Link current;
	/** The calls that the phone closed. */
	public final Set<String> closed = ConcurrentHashMap.newKeySet();

	public StandInCamera(int port, String devId, int hkid, double fps, int resolution, File sd)
		throws IOException {
		this.devId = devId;
		this.hkid = hkid;
		this.fps = fps;
		this.resolution = resolution;
		this.sd = sd;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept, "camera").start();
	}

	public static void main(String[] args) throws IOException {
		new StandInCamera(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
			Double.parseDouble(args[3]), Integer.parseInt(args[4]), new File(args[5]));
		System.out.println("Camera " + args[1] + " (HKID " + args[2] + ") on loopback port "
			+ args[0] + ", " + args[3] + " fps, resolution " + args[4] + ", SD card " + args[5]);
	}

	private void accept() {
		try {
			while (true) {
				Link link = new Link(server.accept());
				Link old;
				synchronized (this) {
					old = current;
					current = link;
				}
				if (old != null) {
					try {
						old.send(o -> o.writeByte(ELSEWHERE));
					} catch (IOException e) {
						// it had ended already
					}
					old.socket.close();
				}
				new Thread(link, "camera link").start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	@Override
	public synchronized void close() throws IOException {
		server.close();
		if (current != null) {
			current.socket.close();
		}
	}

	/** Splits an Annex B stream into pictures, each with the NAL units before its first slice. */
	static List<byte[]> pictures(byte[] stream) {
		List<byte[]> pictures = new ArrayList<>();
		int start = 0;
		boolean slice = false;
		for (int i = 0; i + 4 < stream.length; i++) {
			if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
				int type = stream[i + 3] & 0x1f;
				boolean isSlice = type == 1 || type == 5;
				// a slice whose first_mb_in_slice is 0, or a parameter set, SEI or delimiter
				if (slice && (isSlice ? (stream[i + 4] & 0x80) != 0 : type >= 6 && type <= 9)) {
					int nal = i > 0 && stream[i - 1] == 0 ? i - 1 : i;
					pictures.add(Arrays.copyOfRange(stream, start, nal));
					start = nal;
					slice = false;
				}
				slice |= isSlice;
				i += 2;
			}
		}
		pictures.add(Arrays.copyOfRange(stream, start, stream.length));
		return pictures;
	}

	private interface Message {
		void write(DataOutputStream out) throws IOException;
	}

	private class Link implements Runnable {
		final Socket socket;
		final DataOutputStream out;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		synchronized void send(Message message) throws IOException {
			message.write(out);
			out.flush();
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					int type = in.readByte();
					String callId = in.readUTF();
					if (type == CLOSE) {
						closed.add(callId);
						System.out.println("Camera: call " + callId + " closed by the phone");
					} else if (type == CALL) {
						closed.remove(callId); // ids count again on each phone's link
						boolean lan = in.readBoolean();
						String id = in.readUTF();
						File file = new File(sd, in.readUTF());
						in.readInt();
						answer(callId, lan, id, file);
					}
				}
			} catch (IOException e) {
				// the link ended
			}
		}

		private void answer(String callId, boolean lan, String id, File file) throws IOException {
			if (!id.equals(lan ? String.valueOf(hkid) : devId)) {
				System.out.println("Camera: no device " + id);
				send(o -> {
					o.writeByte(OFFLINE);
					o.writeUTF(id);
				});
				return;
			}
			boolean found = file.isFile();
			System.out.println("Camera: call " + callId + " for " + file.getName()
				+ (found ? " accepted" : ": not on the card"));
			send(o -> {
				o.writeByte(INVITE);
				o.writeUTF(callId);
				o.writeBoolean(found);
				o.writeUTF(devId);
			});
			if (found) {
				new Thread(() -> play(callId, file), "camera play").start();
			}
		}

		private void play(String callId, File file) {
			try {
				List<byte[]> pictures = pictures(Files.readAllBytes(file.toPath()));
				for (int i = 0; i < pictures.size() && !closed.contains(callId); i++) {
					byte[] picture = pictures.get(i);
					int nal = 0;
					while (picture[nal] == 0) {
						nal++;
					}
					// a key frame carries its SPS
					int iFrame = (picture[nal + 1] & 0x1f) == 7 ? 2 : 0;
					int time = (int) (i * 1000 / fps);
					send(o -> {
						o.writeByte(FRAME);
						o.writeUTF(callId);
						o.writeInt(4);
						o.writeInt(resolution);
						o.writeInt(iFrame);
						o.writeInt(time);
						o.writeInt(picture.length);
						o.write(picture);
					});
					Thread.sleep((long) (1000 / fps));
				}
				if (!closed.contains(callId)) {
					send(o -> {
						o.writeByte(END);
						o.writeUTF(callId);
					});
					System.out.println("Camera: call " + callId + " played to the end");
				}
			} catch (IOException | InterruptedException e) {
				// the link ended
			}
		}
	}
}
