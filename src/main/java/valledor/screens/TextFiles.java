/*
 * Reads a whole stream in 4 KB chunks, closes it even on failure, and decodes the bytes with a
 * named charset into chars; readText uses UTF-8, readBook the charset that ValleDor.encoding
 * indexes.
 */
package valledor.screens;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import valledor.ValleDor;

public final class TextFiles {
    // 0 is the Russian default, 5 the Chinese one
    public static String[] encodings = {"windows-1251", "UTF-8", "KOI8-R", "IBM866", "UTF-16", "GBK"};

    public static char[] readText(InputStream in) throws IOException {
        return decode(in, "UTF-8");
    }

    // A book, in the chosen encoding
    static char[] readBook(InputStream in) throws IOException {
        return decode(in, encodings[ValleDor.encoding]);
    }

    private static char[] decode(InputStream in, String encoding) throws IOException {
        // A missing stream counts as a read error.
        if (in == null) {
            throw new IOException();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // A charset the platform lacks makes this throw an UnsupportedEncodingException, which is
        // an IOException.
        return new String(bytes.toByteArray(), encoding).toCharArray();
    }
}
