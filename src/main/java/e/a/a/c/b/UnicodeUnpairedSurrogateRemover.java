package e.a.a.c.b;

import java.io.Writer;

import org.apache.commons.text.translate.CodePointTranslator;

/**
 * Removes UTF16 unpaired surrogate code use in 3 or more bytes UTF8 encoding.
 * Code range D800 to DFFF
 */
public class UnicodeUnpairedSurrogateRemover extends CodePointTranslator {
    @Override
    public boolean translate(
            final int codepoint,
            final Writer out) {
        // Returns true, writing nothing, for code points D800 to DFFF; false for all others.
        return (codepoint < Character.MIN_SURROGATE ||
                codepoint > Character.MAX_SURROGATE) ? false
                : true;
    }


}
