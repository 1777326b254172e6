/*
 * Checks UnicodeUnescaper and UnicodeUnpairedSurrogateRemover on sample strings. Escapes with
 * repeated u or a plus sign are decoded, other backslash sequences are kept as they are, and short
 * or non-hex values throw. Only lone surrogates are removed.
 */
package e.a.a.c.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TranslatorsTest {

    private final UnicodeUnescaper unescaper = new UnicodeUnescaper();

    @Test
    public void unescaperTurnsEscapesIntoCharacters() {
        assertEquals("Ab", unescaper.translate("\\u0041b"));
        assertEquals("A", unescaper.translate("\\uuu0041"));
        assertEquals("A", unescaper.translate("\\u+0041"));
        assertEquals("no escape \\n", unescaper.translate("no escape \\n"));
    }

    @Test
    public void unescaperRefusesShortOrNonHexValues() {
        assertThrows(IllegalArgumentException.class, () -> unescaper.translate("\\u004"));
        assertThrows(IllegalArgumentException.class, () -> unescaper.translate("\\u00zz"));
    }

    @Test
    public void surrogateRemoverDropsOnlyUnpairedSurrogates() {
        UnicodeUnpairedSurrogateRemover remover = new UnicodeUnpairedSurrogateRemover();

        assertEquals("ab", remover.translate("a\uD800b"));
        // A high surrogate followed by its low half is one valid pair and is kept as it is.
        assertEquals("a\uD83D\uDE00b", remover.translate("a\uD83D\uDE00b"));
    }
}
