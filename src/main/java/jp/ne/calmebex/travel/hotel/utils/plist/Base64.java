/*
 * Holds one static decode method that runs the JDK's MIME decoder and turns its
 * IllegalArgumentException into an IOException, so plist reading reports bad data through one
 * checked exception.
 */
package jp.ne.calmebex.travel.hotel.utils.plist;

import java.io.IOException;

/**
 * Decodes the Base64 text of a plist &lt;data&gt; element. Writers wrap that text over several
 * lines, so the JDK's MIME decoder is used, which skips line breaks and other characters outside
 * the Base64 alphabet.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * @param text  Base64 text, possibly with whitespace inside
     * @return the decoded bytes
     * @throws IOException  if the text is not valid Base64
     */
    public static byte[] decode(String text) throws IOException {
        try {
            // Fully qualified because this class's own name hides java.util.Base64.
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid base64 data", e);
        }
    }
}
