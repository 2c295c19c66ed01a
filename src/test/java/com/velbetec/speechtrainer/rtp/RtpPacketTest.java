/*
 * Sends two packets through RtpSocketImpl to a loopback DatagramSocket and checks the bytes
 * against the RFC 3550 fixed header: 12 header bytes, then the payload. The first byte 0x80 is
 * version 2 with no padding, extension or CSRC, and the second is payload type 102. Between
 * packets the sequence number rises by one, the timestamp rises by the first call's 640, and the
 * SSRC stays the same.
 */
package com.velbetec.speechtrainer.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RTP packets: RFC 3550 header, Speex payload type, sequence and timestamp steps. */
@RunWith(RobolectricTestRunner.class)
public class RtpPacketTest {

	@Test
	public void packetsCarryHeaderThenPayload() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			RtpSocketImpl rtp = new RtpSocketImpl("127.0.0.1", server.getLocalPort(), 0);
			// Only the first 3 of the 4 bytes are sent, so the packet is 12 + 3 = 15 bytes.
			rtp.send(new byte[] { 1, 2, 3, 9 }, 3, 640);
			rtp.send(new byte[] { 4, 5 }, 2, 320);
			rtp.close();

			ByteBuffer first = receive(server);
			ByteBuffer second = receive(server);
			assertEquals(15, first.limit());
			assertEquals((byte) 0x80, first.get(0));
			// Marker bit clear and payload type 102, the type that the SIP answer's audio line
			// also announces.
			assertEquals(102, first.get(1));
			assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOfRange(first.array(), 12, 15));
			// Masked to compare sequence numbers as unsigned 16-bit values, which wrap at 65536.
			assertEquals((first.getShort(2) + 1) & 0xffff, second.getShort(2) & 0xffff);
			assertEquals(first.getInt(4) + 640, second.getInt(4));
			// Bytes 8 to 11 hold the SSRC, the same for every packet from one socket.
			assertEquals(first.getInt(8), second.getInt(8));
			assertEquals(14, second.limit());
		}
	}

	private static ByteBuffer receive(DatagramSocket server) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		server.receive(packet);
		// copyOf trims the 100-byte buffer to the received length, so limit() is the packet size.
		return ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength()));
	}
}
