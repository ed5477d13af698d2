/*
 * Collects the small text helpers the pool code shares: parsing numbers and booleans from trimmed
 * TextBuffer text, with fallback variants that absorb NumberFormatException, path joining,
 * substring replacement, time and count formatting, hex output, URL encoding for request fields
 * and reading class-path resources. Builders come from the pool and are turned into a new
 * TextBuffer with snapshot, and intermediate substrings are deleted as soon as they are appended.
 */
package neat.pool;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text/number conversion and error-text helpers. Every TextBuffer returned is new and belongs to the caller.
 */
public class Errors
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** The throwable and its stack trace as text. */
    public static String describe(Throwable t)
    {
        // Prints the full stack trace, causes included, into a string.
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        t.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }

    /** name resolved against base: base up to and including its last '/', then name. */
    public static TextBuffer combine(TextBuffer name, TextBuffer base)
    {
        // Example: name "b.png" and base "img/a.txt" give slash 3, folder "img/" and "img/b.png";
        // a base with no '/' gives a copy of name unchanged.
        int slash = base.lastIndexOf('/');
        if (slash < 0) {
            return name.duplicate();
        }
        PooledStringBuilder builder = PooledStringBuilder.obtain();
        TextBuffer folder = base.substring(0, slash + 1);
        builder.append(folder);
        folder.delete();
        builder.append(name);
        return builder.snapshot();
    }

    public static boolean parseBoolean(TextBuffer text)
    {
        // Trimmed and case-insensitive, so " TRUE " is true; anything else, even "yes" or empty
        // text, throws NumberFormatException like the number parsers do, which the fallback
        // variant relies on.
        String value = text.toString().trim();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        throw new NumberFormatException(value);
    }

    public static char parseChar(TextBuffer text)
    {
        return text.charAt(0);
    }

    public static byte parseByte(TextBuffer text)
    {
        return Byte.parseByte(text.toString().trim());
    }

    public static short parseShort(TextBuffer text)
    {
        return Short.parseShort(text.toString().trim());
    }

    public static int parseInt(TextBuffer text)
    {
        // Surrounding whitespace is trimmed and range follows Integer.parseInt, so " 42 " gives 42
        // and "3000000000" throws NumberFormatException.
        return Integer.parseInt(text.toString().trim());
    }

    public static long parseLong(TextBuffer text)
    {
        return Long.parseLong(text.toString().trim());
    }

    public static float parseFloat(TextBuffer text)
    {
        return Float.parseFloat(text.toString().trim());
    }

    public static double parseDouble(TextBuffer text)
    {
        return Double.parseDouble(text.toString().trim());
    }

    /** The value of text, or fallback for null, empty or unparsable text. */
    public static int parseInt(TextBuffer text, int fallback)
    {
        try {
            // Only a null reference is checked up front; empty or out-of-range text throws
            // NumberFormatException in parseInt and so also yields fallback.
            return (text == null) ? fallback : parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static long parseLong(TextBuffer text, long fallback)
    {
        try {
            return (text == null) ? fallback : parseLong(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static boolean parseBoolean(TextBuffer text, boolean fallback)
    {
        try {
            return (text == null) ? fallback : parseBoolean(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** An '@' name without its '@', URL-encoded. */
    public static TextBuffer encodeName(TextBuffer name)
    {
        // Drops the first character without checking that it is '@'; for "@a b" the rest "a b"
        // encodes to "a+b".
        TextBuffer bare = name.substring(1);
        TextBuffer result = TextBuffer.obtainFrom(encode(bare));
        bare.delete();
        return result;
    }

    /** The whole class-path resource as bytes, null if absent or unreadable. */
    public static byte[] readResource(TextBuffer path)
    {
        // A null class loader stands for the bootstrap loader; in that case null is returned
        // without searching.
        ClassLoader loader = Errors.class.getClassLoader();
        InputStream in = (loader == null) ? null : loader.getResourceAsStream(path.toString());
        if (in == null) {
            return null;
        }
        try {
            try {
                // The stream is closed even when reading fails; a read or close error yields null,
                // the same as a missing resource.
                return in.readAllBytes();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The first length bytes of data as hex digits. */
    public static TextBuffer fromBytes(byte[] data, int length)
    {
        char[] chars = new char[length * 2];
        for (int i = 0; i < length; i++) {
            // High nibble first, in lowercase: byte 0x3C becomes "3c", and byte -1 becomes "ff"
            // because the mask removes the sign bits left by the shift.
            chars[2 * i] = HEX[(data[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return TextBuffer.fromCharArray(chars);
    }

    /** text with every occurrence of target replaced. */
    public static TextBuffer replace(TextBuffer text, TextBuffer target, TextBuffer replacement)
    {
        int length = target.getLength();
        if (length == 0) {
            // An empty target would match at the same position forever, so the text is copied
            // unchanged.
            return text.duplicate();
        }
        PooledStringBuilder builder = PooledStringBuilder.obtain();
        int from = 0;
        int found;
        // Matches are taken left to right without overlap: "a.b.c" with "." replaced by "/" gives
        // "a/b/c", and "aaa" with target "aa" gives one replacement followed by the last "a".
        while ((found = text.indexOfFrom(target, from)) >= 0) {
            TextBuffer part = text.substring(from, found);
            builder.append(part);
            part.delete();
            builder.append(replacement);
            from = found + length;
        }
        TextBuffer rest = text.substring(from);
        builder.append(rest);
        rest.delete();
        return builder.snapshot();
    }

    /** A duration in milliseconds as h:mm:ss (m:ss under an hour), with .mmm when withMillis. */
    public static TextBuffer formatTime(int ticks, boolean withMillis)
    {
        PooledStringBuilder builder = PooledStringBuilder.obtain();
        // The sign is written once and only the magnitude is formatted: -1500 with withMillis
        // gives "-0:01.500".
        if (ticks < 0) {
            builder.append('-');
            ticks = -ticks;
        }
        // Example 3725500: seconds 3725, hours 1, minutes 62 % 60 = 2, seconds 5, so "1:02:05",
        // plus ".500" with millis; 65000 gives "1:05" because minutes are not padded when there is
        // no hour.
        int seconds = ticks / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            builder.append(hours);
            builder.append(':');
            appendDigits(builder, minutes, 2);
        } else {
            builder.append(minutes);
        }
        builder.append(':');
        appendDigits(builder, seconds, 2);
        if (withMillis) {
            builder.append('.');
            appendDigits(builder, ticks % 1000, 3);
        }
        return builder.snapshot();
    }

    /** A number as text: all digits when exact, else shortened to thousands (k) or millions (M). */
    public static TextBuffer toText(int value, boolean exact)
    {
        // Values from -999 to 999 always print in full. Division truncates toward zero, so 1999
        // gives "1k", -1500 gives "-1k" and 2500000 gives "2M".
        if (exact || (value > -1000 && value < 1000)) {
            return TextBuffer.fromInt(value);
        }
        PooledStringBuilder builder = PooledStringBuilder.obtain();
        if (value > -1000000 && value < 1000000) {
            builder.append(value / 1000);
            builder.append('k');
        } else {
            builder.append(value / 1000000);
            builder.append('M');
        }
        return builder.snapshot();
    }

    /** Writes an error report to System.err. */
    public static void report(String title, TextBuffer text)
    {
        System.err.println(title);
        System.err.println(text);
        System.err.flush();
    }

    /** Appends one field of a request message: '&', name, '=', the encoded value. */
    public static void writeField(PooledStringBuilder builder, TextBuffer name, TextBuffer value)
    {
        // Every field, the first included, is preceded by '&'; the name is appended as is, and
        // only the value is encoded.
        builder.append('&');
        builder.append(name);
        builder.append('=');
        writeValue(builder, value);
    }

    /** Appends a value of a request message, URL-encoded. */
    public static void writeValue(PooledStringBuilder builder, TextBuffer value)
    {
        builder.append(encode(value));
    }

    private static String encode(TextBuffer text)
    {
        try {
            // Form encoding: spaces become '+' and other reserved characters become %XX of their
            // UTF-8 bytes. Every Java platform supports UTF-8, so the exception branch does not
            // run in practice.
            return URLEncoder.encode(text.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static void appendDigits(PooledStringBuilder builder, int value, int digits)
    {
        // Adds one '0' for each power of ten below 10^digits that value falls under: with 3
        // digits, 5 gives "005" and 42 gives "042"; a value already that wide or wider gets no
        // padding.
        for (int scale = 10; --digits > 0; scale *= 10) {
            if (value < scale) {
                builder.append('0');
            }
        }
        builder.append(value);
    }
}
