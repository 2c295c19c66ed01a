package com.velbetec.speechtrainer.rtp;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.codecs.CodecFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * RTP over UDP (RFC 3550): a 12-byte header (version 2, no padding, extension or CSRC, the codec's
 * payload type) before each payload. The sequence number grows by one a packet, the timestamp by
 * the samples the previous packet held.
 */
public class RtpSocketImpl implements RtpSocket {

	private static final int HEADER_SIZE = 12;

	private final DatagramSocket mSocket;
	private final InetAddress mServerAddress;
	private final int mServerPort;
	private final int mPayloadType;
	private final int mSsrc;
	private int mSequence;
	private int mTimestamp;
	private byte[] mPacket = new byte[HEADER_SIZE];

	public RtpSocketImpl(String serverIp, int serverPort, int localPort) throws SocketException, UnknownHostException {
		this.mServerAddress = InetAddress.getByName(serverIp);
		this.mServerPort = serverPort;
		this.mPayloadType = CodecFactory.getCodecDetails().getRtpNumber();
		this.mSsrc = TrainerApplication.getApplicationRandomizer().nextInt();
		this.mSequence = TrainerApplication.getApplicationRandomizer().nextInt(0x10000);
		this.mTimestamp = TrainerApplication.getApplicationRandomizer().nextInt();
		this.mSocket = new DatagramSocket(localPort);
	}

	@Override
	public synchronized void send(byte[] payload, int length, int samples) throws IOException {
		if (mPacket.length < HEADER_SIZE + length) {
			mPacket = new byte[HEADER_SIZE + length];
		}
		mPacket[0] = (byte) 0x80;
		mPacket[1] = (byte) (mPayloadType & 0x7f);
		putInt(mSequence << 16, 2, 2);
		putInt(mTimestamp, 4, 4);
		putInt(mSsrc, 8, 4);
		System.arraycopy(payload, 0, mPacket, HEADER_SIZE, length);
		mSocket.send(new DatagramPacket(mPacket, HEADER_SIZE + length, mServerAddress, mServerPort));
		mSequence = (mSequence + 1) & 0xffff;
		mTimestamp += samples;
	}

	/**
	 * Writes the top count bytes of value, most significant first, at offset.
	 */
	private void putInt(int value, int offset, int count) {
		for (int i = 0; i < count; i++) {
			mPacket[offset + i] = (byte) (value >>> (24 - 8 * i));
		}
	}

	@Override
	public void close() {
		mSocket.close();
	}
}
