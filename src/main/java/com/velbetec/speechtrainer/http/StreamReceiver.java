/*
 * Reads an HTTP-style response from a socket in two steps: the header first, then a body of known
 * length. getResponseHeaderFromSocket reads one byte at a time and feeds each byte through a small
 * state machine until it sees the blank line that ends the header. getResponseContentFromSocket
 * then reads exactly the given number of bytes from the same socket stream. The header call must
 * come first, because both methods consume the same input stream and the body read begins at
 * whatever byte the header read stopped at.
 */
package com.velbetec.speechtrainer.http;

import com.velbetec.common.SpLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Receives data from a streamed network connection.
 */
public class StreamReceiver {

    private static final String TAG = "SP_ST StreamReceiver";

    /**
     * Derives the end of message header stream handler states.
     */
    private enum EndOfPartState {
        /**
         * States for matching the four-byte sequence \r\n\r\n in order; any byte that does not
         * continue the sequence drops the match back to this first state.
         */
        LookingForFirstSlashR,
        SawFirstSlashR,
        SawFirstSlashR_And_FirstSlashN,
        SawFirstSlashR_And_FirstSlashN_And_SecondSlashR,
        Done
    }

    /**
     * Gets the response header only from the socket.
     */
    public static String getResponseHeaderFromSocket (Socket socket) throws IOException {

        StringBuilder dataHeader = new StringBuilder ();

        // Gather the HTTP response header
        char dataChar = 0;
        int dataCharInput = 0;
        EndOfPartState endOfPartState = EndOfPartState.LookingForFirstSlashR;

        // Reads single bytes so that no byte past the header terminator is consumed; a buffered
        // read here could swallow the start of the body. Each byte value is appended as a char
        // with the same code.
        while ((dataCharInput = socket.getInputStream().read()) > 0) {

            dataChar = (char) dataCharInput;
            dataHeader.append(dataChar);

            switch (endOfPartState) {
                case LookingForFirstSlashR:
                    if (dataChar == '\r')
                        endOfPartState = EndOfPartState.SawFirstSlashR;
                    break;

                case SawFirstSlashR:
                    if (dataChar == '\n')
                        endOfPartState = EndOfPartState.SawFirstSlashR_And_FirstSlashN;
                    else
                        endOfPartState = EndOfPartState.LookingForFirstSlashR;
                    break;

                case SawFirstSlashR_And_FirstSlashN:
                    if (dataChar == '\r')
                        endOfPartState = EndOfPartState.SawFirstSlashR_And_FirstSlashN_And_SecondSlashR;
                    else
                        endOfPartState = EndOfPartState.LookingForFirstSlashR;
                    break;

                case SawFirstSlashR_And_FirstSlashN_And_SecondSlashR:
                    if (dataChar == '\n')
                        endOfPartState = EndOfPartState.Done;
                    else
                        endOfPartState = EndOfPartState.LookingForFirstSlashR;
                    break;

                default:
            }

            // The returned header includes the terminating \r\n\r\n.
            if (endOfPartState == EndOfPartState.Done) {
                return dataHeader.toString();
            }
        }

        // Reached only when read returns 0 or less before the terminator appears, so a header is
        // never returned partially.
        SpLog.e(TAG,"TCP Header error: "+dataHeader.toString());
        throw new IOException("End of stream before end of server message!");
    }

    /**
     * Gets memory contents from the socket.
     */
    public static String getResponseContentFromSocket (Socket socket, int contentLength) throws IOException {

        if (contentLength < 0) {
            throw new IOException("Invalid content length: " + contentLength);
        }

        int dataCharInput = 0;
        int remaining = contentLength;
        // The buffer is capped at 8192 bytes. A length of 20000 is read in calls of at most 8192,
        // 8192 and 3616 bytes. A length of 0 skips the loop and yields an empty string.
        final int chunkSize = Math.min(contentLength, 8192);
        final InputStream inputStream = socket.getInputStream();
        ByteArrayOutputStream contentData = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte [chunkSize];

        // Receive the entire response until the dataLength-th byte is read
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop tracks remaining bytes rather
            // than assuming one call fills the chunk.
            dataCharInput = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (dataCharInput < 0) {
                throw new IOException("End of stream before end of server message!");
            }
            contentData.write(chunk, 0, dataCharInput);
            remaining -= dataCharInput;
        }


        // Decodes with the platform default charset.
        String contentString = new String (contentData.toByteArray());

        return contentString;
    }
}
