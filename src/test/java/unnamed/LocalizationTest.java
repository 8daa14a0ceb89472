package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalizationTest {

    @Test
    public void readsAllLinesOfStringsTxtWithNullForAbsentOnes() {
        Localization strings = Localization.getInstance();
        // the language code stands on the last line, so every line before it was read
        assertTrue(strings.english);
        assertEquals("LEVEL", strings.getString(66));
        assertNull(strings.getString(0));
    }
}
