package com.velbetec.speechtrainer.pools;

import com.velbetec.speechtrainer.TrainerApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Creates the TCP sockets of the SIP and MRCP sessions. Every socket has a read timeout longer
 * than the server's longest silence (a no-input timeout, then a whole recognition), so a dead
 * server ends a read with SocketTimeoutException instead of blocking it for ever.
 */
public class SocketsPool {

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * @return A socket connected to the configured SIP server
	 */
	public static PoolableSocket createSipSocket() throws IOException {
		return createSipSocket(TrainerApplication.getConfig().getSipServerAddress(), TrainerApplication.getConfig().getSipServerPort());
	}

	public static PoolableSocket createSipSocket(String ip, int port) throws IOException {
		return createSocket(ip, port);
	}

	public static PoolableSocket createSocket(String ip, int port) throws IOException {
		final PoolableSocket socket = new PoolableSocket();
		try {
			socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			socket.setTcpNoDelay(true);
		} catch (IOException e) {
			socket.release();
			throw e;
		}
		return socket;
	}

	public static class PoolableSocket extends Socket {

		/**
		 * Gives the socket's resources back; the socket is closed if it is still open.
		 */
		public void release() {
			try {
				close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
