/*
 * Drives the cryptography, security and utilities bridge actions as the page would, checking each
 * reply by the javascript: URL loaded into tab zero. Encryption output is cut out of the success
 * URL and fed back to decryption, once with the right key and once with another. Random bytes and
 * base64 conversion are checked for size, format and error callbacks.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptographyTest {
    /**
     * The first %s is key1, the only field that differs between the right and the wrong
     * decryption; the second is the plaintext or the cipher text.
     */
    private static final String PARAMS = "{\"algorithm\":\"aes-256-cbc\",\"key1\":\"%s\",\"key2\":\"pepper\","
            + "\"iv\":\"000102030405060708090a0b0c0d0e0f\",\"string\":\"%s\"}";

    @Test
    public void stringsRoundTripAndAWrongKeyFails() {
        WebActivity tab = Page.tab();
        // In the Java source the text holds a backslash followed by n, which the JSON reader turns
        // into a newline; the apostrophe and the newline test escaping on the way back.
        String sent = Page.call(tab, "applican.cryptography", "encryptString", String.format(PARAMS, "secret", "日本語 it's\\nmine"), 1);
        String prefix = "javascript:applican.cryptography._encryptStringSuccess('";
        assertTrue(sent, sent.startsWith(prefix));
        // The cipher is what lies between the prefix and the closing quote, parenthesis and
        // semicolon, so three characters come off the end.
        String cipher = sent.substring(prefix.length(), sent.length() - 3);

        // The decrypted text returns inside a single-quoted JavaScript string, so the apostrophe
        // is escaped as \' and the newline is written as \n.
        assertEquals("javascript:applican.cryptography._decryptStringSuccess('日本語 it\\'s\\nmine');",
                Page.call(tab, "applican.cryptography", "decryptString", String.format(PARAMS, "secret", cipher), 2));
        assertEquals("javascript:applican.cryptography._decryptStringError();",
                Page.call(tab, "applican.cryptography", "decryptString", String.format(PARAMS, "wrong", cipher), 3));
        assertEquals("javascript:applican.cryptography._encryptFileError('Not implemented');",
                Page.call(tab, "applican.cryptography", "encryptFile", "{}", 4));
    }

    @Test
    public void secureRandomGivesTheAskedNumberOfBytes() {
        WebActivity tab = Page.tab();
        assertTrue(Page.call(tab, "applican.security", "generateSecureRandom", "{\"bytes\":16}", 1)
                .matches("javascript:applican\\.security\\._generateSecureRandomSuccess\\('[0-9a-f]{32}'\\);"));
        assertEquals("javascript:applican.security._generateSecureRandomError();",
                Page.call(tab, "applican.security", "generateSecureRandom", "{\"bytes\":0}", 2));
    }

    @Test
    public void base64RoundTripsAndNonHexFails() {
        WebActivity tab = Page.tab();
        // The encoder takes hex and returns base64, and decoding gives back the same hex.
        assertEquals("javascript:applican.utilities._encodeBase64Success('aGVsbG8=');",
                Page.call(tab, "applican.utilities", "encodeBase64", "{\"string\":\"68656c6c6f\"}", 1));
        assertEquals("javascript:applican.utilities._decodeBase64Success('68656c6c6f');",
                Page.call(tab, "applican.utilities", "decodeBase64", "{\"string\":\"aGVsbG8=\"}", 2));
        // Three characters cannot be split into whole hex byte pairs, and the call gets the error
        // callback.
        assertEquals("javascript:applican.utilities._encodeBase64Error();",
                Page.call(tab, "applican.utilities", "encodeBase64", "{\"string\":\"abc\"}", 3));
    }
}
