/*
 * Converts one Java-style unicode escape at the given index into a single char written to out. The
 * translator framework calls translate at each position and moves ahead by the returned count,
 * copying the character itself when zero comes back.
 */
package e.a.a.c.b;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.text.translate.CharSequenceTranslator;

public class UnicodeUnescaper extends CharSequenceTranslator {

    @Override
    public int translate(
            final CharSequence input,
            final int index,
            final Writer out) throws IOException {
        // Only a backslash followed by u starts an escape; any number of extra u's and one
        // optional plus are accepted. For example, the 8 characters backslash, u, u, +, 0, 0, 4, 1
        // give i = 4, write 'A' and return 8.
        if (input.charAt(index) == '\\' && index + 1 < input.length() && input.charAt(index + 1) == 'u') {
            // Counts the number of potentially duplicate u's in string
            int i = 2;
            while (index + i < input.length() && input.charAt(index + i) == 'u') {
                i++;
            }
            // An optional '+' may follow the u's
            if (index + i < input.length() && input.charAt(index + i) == '+') {
                i++;
            }
            
            // Four characters must remain after the prefix; otherwise the method throws instead of
            // passing the text through.
            if (index + i + 4 <= input.length()) {
                // Parse the next four characters as hex
                final CharSequence unicode = input.subSequence(index + i, index + i + 4);
                try {
                    final int value = Integer.parseInt(unicode.toString(), 16);
                    // Four hex digits are at most 0xFFFF, so the cast to char loses nothing.
                    out.write((char) value);
                } catch (final NumberFormatException nfe) {
                    throw new IllegalArgumentException(
                            "Unable to parse unicode value: " + unicode,
                            nfe);
                }
                return i + 4;
            }
            throw new IllegalArgumentException(
                    "Less than 4 hex digits in unicode value: '" +
                    input.subSequence(index, input.length()) +
                    "' due to end of CharSequence");
        }
        // Zero tells the caller that nothing was consumed at this index.
        return 0;
    }
}
