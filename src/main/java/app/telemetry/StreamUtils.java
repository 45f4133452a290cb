/*
 * Reads an InputStream one byte at a time into a buffer of BUFFER_SIZE (one
 * SizeConstants.KILOBYTE) initial capacity. A limit of 0 returns an empty array at once, -1 means
 * no limit, and any other value caps the bytes returned.
 */
package app.telemetry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    public static final int BUFFER_SIZE;

    /**
     * At the limit, one further byte has already been read from the stream and is not kept. For
     * example, maxBytes 2 on "abc" returns "ab", and "c" is consumed.
     */
    public static byte[] readBytes(InputStream input, int maxBytes) throws IOException {
        byte[] result;
        if(maxBytes == 0) {
            result = new byte[0];
        } else {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(BUFFER_SIZE);
            int totalRead = 0;

            while(true) {
                int nextByte = input.read();
                if(nextByte == -1) {
                    break;
                }

                if(maxBytes != -1) {
                    int thisRead;
                    thisRead = totalRead + 1;
                    if (totalRead >= maxBytes) {
                        break;
                    }
                    totalRead = thisRead;
                }

                buffer.write((byte)nextByte);
            }

            result = buffer.toByteArray();
        }

        return result;
    }

    static {
        BUFFER_SIZE = SizeConstants.KILOBYTE;
    }
}
