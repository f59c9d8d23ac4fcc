// A tiny replacement NTP server for tests (a stand-in, not part of the app): it answers each
// 48-byte NTP request on a UDP port of this machine with the current time, version 3, server
// mode. The app is pointed at it with the system property ntp.server=127.0.0.1:<port>.
package ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public final class NtpServer implements AutoCloseable {
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private final DatagramSocket socket;
	private final Thread thread;
	/** Added to this machine's clock in the answers, so a test can see a known delta. */
	private final long shiftMillis;

	/** Starts answering on the loopback port (0 = any free port). */
	public NtpServer(int port, long shiftMillis) throws SocketException {
		this.shiftMillis = shiftMillis;
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		thread = new Thread(this::serve, "ntp server");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** The value for the system property ntp.server. */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	private void serve() {
		byte[] buffer = new byte[48];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				// This stub answers any request of 48 bytes or more, whatever the mode field in
				// its first byte says, unlike a real NTP server, which replies in server mode to
				// client-mode requests and does not answer packets that are themselves in server
				// mode.
				if (request.getLength() < 48)
					continue;
				long received = System.currentTimeMillis() + shiftMillis;
				byte[] answer = new byte[48];
				answer[0] = 0x1C; // leap 0, version 3, mode 4 (server)
				answer[1] = 1; // stratum 1
				answer[2] = 6;
				answer[3] = (byte) 0xEC;
				System.arraycopy("LOCL".getBytes(), 0, answer, 12, 4);
				writeTimestamp(answer, 16, received); // reference time
				System.arraycopy(buffer, 40, answer, 24, 8); // originate = the client's transmit time
				writeTimestamp(answer, 32, received);
				writeTimestamp(answer, 40, System.currentTimeMillis() + shiftMillis);
				socket.send(new DatagramPacket(answer, 48, request.getSocketAddress()));
			} catch (IOException e) {
				if (socket.isClosed())
					return;
			}
		}
	}

	private static void writeTimestamp(byte[] buffer, int offset, long millis) {
		long seconds = millis / 1000L + NTP_EPOCH_OFFSET;
		long fraction = (millis % 1000L) * 0x100000000L / 1000L;
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) seconds;
			seconds >>= 8;
		}
		for (int i = 7; i >= 4; i--) {
			buffer[offset + i] = (byte) fraction;
			fraction >>= 8;
		}
	}

	@Override
	public void close() {
		socket.close();
	}

	/** Runs a server on the port given (default 1123) until the process ends. */
	public static void main(String[] args) throws Exception {
		NtpServer server = new NtpServer(args.length > 0 ? Integer.parseInt(args[0]) : 1123, 0);
		System.out.println("NTP server on " + server.getAddress());
		server.thread.join();
	}
}
