/*
 * The constructor peeks at up to three bytes, picks the charset from them and pushes back any that
 * are not a mark; reading and closing go straight to one InputStreamReader over that stream.
 */
package com.velbetec.speechtrainer.unit.builders;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text in the encoding its byte order mark names, skipping the mark; without one, in the
 * given default encoding.
 */
public class UnicodeReader extends Reader {

	private final InputStreamReader mReader;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		PushbackInputStream pushback = new PushbackInputStream(in, 3);
		byte[] bom = new byte[3];
		// read may be below 3, or -1 on an empty stream; each check tests it, so short input keeps
		// the default.
		int read = pushback.read(bom, 0, 3);
		String encoding = defaultEncoding;
		int unread = read;
		if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			unread = 0;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			unread = read - 2;
		} else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			unread = read - 2;
		}
		if (unread > 0) {
			// Returns the tail of what was read, e.g. a UTF-16 mark with read 3 gives unread 1:
			// the third byte, which is text.
			pushback.unread(bom, read - unread, unread);
		}
		mReader = new InputStreamReader(pushback, encoding);
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		return mReader.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		mReader.close();
	}
}
