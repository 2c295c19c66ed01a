/*
 * Stand-in for the speech recognizer the app speaks to (a SIP/MRCPv2 speech server, which can't
 * be had here). On 127.0.0.1: SIP over TCP on port 8060 (INVITE, ACK, OPTIONS, BYE), one MRCPv2
 * channel a session (RECOGNIZE, STOP) on a TCP port of its own, and RTP on a UDP port of its own.
 * The Speex audio is decoded with the pure-Java decoder of javasound-speex; Recognition computes
 * the answer from that audio and the grammar.
 */
package com.velbetec.stubs.recognizer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xiph.speex.SpeexDecoder;

public class RecognizerServer {

	public static final int SIP_PORT = 8060;
	private static final int SAMPLES_PER_FRAME = 320;

	private final Random mRandom = new Random();
	private final List<Session> mSessions = new ArrayList<Session>();
	private ServerSocket mSipServer;

	public static void main(String[] args) throws IOException {
		new RecognizerServer().start();
		System.out.println("Recognizer stand-in listening on 127.0.0.1:" + SIP_PORT);
	}

	public void start() throws IOException {
		mSipServer = new ServerSocket(SIP_PORT, 50, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = mSipServer.accept();
						daemon(new Runnable() {
							@Override
							public void run() {
								serveSip(socket);
							}
						});
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	public synchronized void stop() {
		try {
			mSipServer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (Session session : mSessions) {
			session.close();
		}
		mSessions.clear();
	}

	private static void daemon(Runnable runnable) {
		final Thread thread = new Thread(runnable, "RecognizerServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** A message read off a stream: its start line and headers, and its body. */
	static final class Message {
		final String header;
		final String body;

		Message(String header, String body) {
			this.header = header;
			this.body = body;
		}

		String value(String name) {
			final Matcher m = Pattern.compile("(?im)^" + name + "\\s*:\\s*(.*?)\\s*$").matcher(header);
			return m.find() ? m.group(1) : null;
		}

		int intValue(String name, int defaultValue) {
			final String value = value(name);
			return (value == null) ? defaultValue : Integer.parseInt(value);
		}
	}

	/** Reads a header up to its blank line, then Content-Length bytes of body; null at the end. */
	static Message readMessage(InputStream in) throws IOException {
		final ByteArrayOutputStream header = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			header.write(c);
			final byte[] h = header.toByteArray();
			final int n = h.length;
			if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
				final Message head = new Message(new String(h, StandardCharsets.ISO_8859_1), "");
				final byte[] body = new byte[head.intValue("Content-Length", 0)];
				int read = 0;
				while (read < body.length) {
					final int r = in.read(body, read, body.length - read);
					if (r < 0) {
						return null;
					}
					read += r;
				}
				return new Message(head.header, new String(body, StandardCharsets.ISO_8859_1));
			}
		}
		return null;
	}

	private void serveSip(Socket socket) {
		Session session = null;
		String toTag = Integer.toHexString(mRandom.nextInt());
		try {
			final InputStream in = new BufferedInputStream(socket.getInputStream());
			final OutputStream out = socket.getOutputStream();
			Message request;
			while ((request = readMessage(in)) != null) {
				final String method = request.header.substring(0, request.header.indexOf(' '));
				if (method.equals("INVITE")) {
					final String key = sdpValue(request.body, "a=key:");
					final String sig = sdpValue(request.body, "a=sig:");
					final Matcher audio = Pattern.compile("m=audio\\s+(\\d+)\\s+RTP").matcher(request.body);
					if (key == null || key.isEmpty() || key.equals("null") || sig == null || sig.isEmpty() || sig.equals("null")) {
						writeSip(out, request, "403 Forbidden", toTag, null);
					} else if (!audio.find()) {
						writeSip(out, request, "488 Not Acceptable Here", toTag, null);
					} else {
						if (session != null) {
							session.close();
						}
						session = new Session(socket.getInetAddress(), Integer.parseInt(audio.group(1)));
						synchronized (this) {
							mSessions.add(session);
						}
						final String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\n"
								+ "m=application " + session.mMrcpServer.getLocalPort() + " TCP/MRCPv2 1\r\n"
								+ "a=setup:passive\r\na=connection:new\r\na=channel:" + session.mChannelId + "\r\na=cmid:1\r\n"
								+ "m=audio " + session.mRtp.getLocalPort() + " RTP/AVP 102\r\n"
								+ "a=rtpmap:102 speex/16000\r\na=recvonly\r\na=mid:1\r\n";
						writeSip(out, request, "200 OK", toTag, sdp);
					}
				} else if (method.equals("ACK")) {
					continue;
				} else if (method.equals("OPTIONS")) {
					writeSip(out, request, "200 OK", toTag, null);
				} else if (method.equals("BYE")) {
					writeSip(out, request, "200 OK", toTag, null);
					if (session != null) {
						session.close();
						session = null;
					}
				} else {
					writeSip(out, request, "501 Not Implemented", toTag, null);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (session != null) {
				session.close();
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String sdpValue(String sdp, String prefix) {
		for (String line : sdp.split("\r\n")) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length()).trim();
			}
		}
		return null;
	}

	private static void writeSip(OutputStream out, Message request, String status, String toTag, String sdp) throws IOException {
		final StringBuilder response = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
		for (String name : new String[] { "Via", "From", "Call-ID", "CSeq" }) {
			response.append(name).append(": ").append(request.value(name)).append("\r\n");
		}
		final String to = request.value("To");
		response.append("To: ").append(to.contains("tag=") ? to : to + ";tag=" + toTag).append("\r\n");
		response.append("Contact: <sip:127.0.0.1:").append(SIP_PORT).append(">\r\n");
		if (sdp != null) {
			response.append("Content-Type: application/sdp\r\n");
		}
		response.append("Content-Length: ").append(sdp == null ? 0 : sdp.length()).append("\r\n\r\n");
		if (sdp != null) {
			response.append(sdp);
		}
		out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** One SIP session: its MRCP channel and its RTP stream, decoded into 20 ms frames. */
	final class Session {
		final ServerSocket mMrcpServer;
		final DatagramSocket mRtp;
		final String mChannelId = Integer.toHexString(mRandom.nextInt() & 0xfffffff) + "@speechrecog";
		final LinkedBlockingQueue<short[]> mFrames = new LinkedBlockingQueue<short[]>();
		private Socket mMrcp;
		private Recognition mRecognition;

		Session(InetAddress clientAddress, int clientRtpPort) throws IOException {
			// Each session here takes a single MRCP connection: serveMrcp accepts once with a
			// backlog of 1, so any later connection to this port is never served.
			mMrcpServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			mRtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			daemon(new Runnable() {
				@Override
				public void run() {
					serveMrcp();
				}
			});
			daemon(new Runnable() {
				@Override
				public void run() {
					receiveRtp();
				}
			});
		}

		private void serveMrcp() {
			try {
				mMrcp = mMrcpServer.accept();
				final InputStream in = new BufferedInputStream(mMrcp.getInputStream());
				Message request;
				while ((request = readMessage(in)) != null) {
					final String[] start = request.header.split("\r\n")[0].split("\\s+");
					final String method = start[2];
					final String requestId = start[3];
					if (method.equals("RECOGNIZE")) {
						stopRecognition();
						mFrames.clear();
						writeMrcp(requestId + " 200 IN-PROGRESS", null, null);
						synchronized (this) {
							mRecognition = new Recognition(this, requestId, request);
						}
						daemon(mRecognition);
					} else if (method.equals("STOP")) {
						stopRecognition();
						// The stub answers STOP with a bare 200 COMPLETE. Under RFC 6787, the
						// response to a STOP that ended a request carries an
						// Active-Request-Id-List header naming the stopped requests.
						writeMrcp(requestId + " 200 COMPLETE", null, null);
					} else {
						writeMrcp(requestId + " 405 COMPLETE", null, null);
					}
				}
			} catch (IOException e) {
				// the session closed
			} finally {
				stopRecognition();
			}
		}

		private synchronized void stopRecognition() {
			if (mRecognition != null) {
				mRecognition.stop();
				mRecognition = null;
			}
		}

		/**
		 * Writes an MRCP message whose start line goes on with rest ("reqId status state", or
		 * "EVENT reqId state"); its length counts the whole message, its own digits included.
		 */
		synchronized void writeMrcp(String rest, String headers, String body) throws IOException {
			final String tail = " " + rest + "\r\nChannel-Identifier: " + mChannelId + "\r\n"
					+ (headers == null ? "" : headers)
					+ (body == null ? "" : "Content-Type: application/nlsml+xml\r\nContent-Length: " + body.length() + "\r\n")
					+ "\r\n" + (body == null ? "" : body);
			final int base = "MRCP/2.0 ".length() + tail.length();
			int length = base + Integer.toString(base).length();
			if (Integer.toString(length).length() != Integer.toString(base).length()) {
				length = base + Integer.toString(length).length();
			}
			mMrcp.getOutputStream().write(("MRCP/2.0 " + length + tail).getBytes(StandardCharsets.ISO_8859_1));
			mMrcp.getOutputStream().flush();
		}

		/**
		 * Speex frames are whole bytes each and of one length in a stream (constant bit rate), so a
		 * packet holds payload / frames bytes a frame, the frames counted from the timestamp step
		 * to the next packet.
		 */
		private void receiveRtp() {
			final SpeexDecoder decoder = new SpeexDecoder();
			decoder.init(1, 16000, 1, false);
			final byte[] buffer = new byte[2048];
			byte[] pending = null;
			long pendingTimestamp = 0;
			int frameLength = 0;
			try {
				while (true) {
					final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					mRtp.receive(packet);
					// This stub always takes the RTP header as 12 bytes, and it does not check the
					// payload type, sequence number or SSRC. RFC 3550 allows longer headers, with
					// CSRC entries and a header extension, and packets may arrive out of order or
					// from another source; here such packets are decoded in arrival order and with
					// the wrong offset.
					if (packet.getLength() < 12 || (buffer[0] & 0xc0) != 0x80) {
						continue;
					}
					final long timestamp = ((buffer[4] & 0xffL) << 24) | ((buffer[5] & 0xff) << 16) | ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff);
					if (pending != null) {
						final int frames = (int) (((timestamp - pendingTimestamp) & 0xffffffffL) / SAMPLES_PER_FRAME);
						frameLength = (frames > 0 && pending.length % frames == 0) ? pending.length / frames : pending.length;
						decode(decoder, pending, frameLength);
					}
					pending = new byte[packet.getLength() - 12];
					System.arraycopy(buffer, 12, pending, 0, pending.length);
					pendingTimestamp = timestamp;
				}
			} catch (IOException e) {
				// the session closed
			}
		}

		private void decode(SpeexDecoder decoder, byte[] payload, int frameLength) {
			for (int offset = 0; offset + frameLength <= payload.length; offset += frameLength) {
				try {
					decoder.processData(payload, offset, frameLength);
					final short[] frame = new short[SAMPLES_PER_FRAME];
					decoder.getProcessedData(frame, 0);
					mFrames.add(frame);
				} catch (IOException e) {
					mFrames.add(new short[SAMPLES_PER_FRAME]);
				}
			}
		}

		void close() {
			stopRecognition();
			mRtp.close();
			try {
				mMrcpServer.close();
				if (mMrcp != null) {
					mMrcp.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
