/*
 * Tests that Localization reads its strings.txt into numbered strings and a language flag. The
 * first test uses the shared instance and the project's own file. The others use load, which
 * builds a separate copy of the class with its own static state and serves chosen bytes, or none,
 * as the file. Those copies can only be reached through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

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

    @Test
    public void accentedLettersAreReadAsTheirOwnCharacters() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The single byte 0xC9 is É in ISO-8859-1, so the string must come back as three
        // characters: E, T and É.
        text.write(new byte[] {'E', 'T', (byte) 0xC9, '\n'});
        // The first line plus 143 fillers puts FR on the 145th line, the last one.
        for (int i = 1; i < 144; ++i) {
            text.write("NULL\n".getBytes("ISO-8859-1"));
        }
        text.write("FR\n".getBytes("ISO-8859-1"));
        Object strings = load(text.toByteArray());
        // The loaded class differs from this test's Localization, so its members are reached by
        // reflection and not by a cast.
        assertEquals("ET\u00c9", strings.getClass().getMethod("getString", int.class).invoke(strings, 0));
        assertTrue(strings.getClass().getField("french").getBoolean(strings));
    }

    @Test
    public void missingStringsTxtLeavesEveryStringAndLanguageUnset() throws Exception {
        Object strings = load(null);
        assertNull(strings.getClass().getMethod("getString", int.class).invoke(strings, 144));
        assertFalse(strings.getClass().getField("english").getBoolean(strings));
    }

    /** Loads Localization afresh, in a class loader of its own that serves text as its strings.txt. */
    private static Object load(final byte[] text) throws Exception {
        ClassLoader loader = new ClassLoader(LocalizationTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only Localization is defined again; every other class comes from the parent, so
                // the tests share them.
                if (!name.equals(Localization.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = getParent().getResourceAsStream("unnamed/Localization.class");
                try {
                    for (int b; (b = in.read()) >= 0;) {
                        bytes.write(b);
                    }
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
                // Defining the class in this loader gives it fresh statics, so getInstance builds
                // a new instance instead of returning the shared one.
                return defineClass(name, bytes.toByteArray(), 0, bytes.size());
            }

            public InputStream getResourceAsStream(String name) {
                // Any resource name gets a new stream over the same bytes; null text makes the
                // file look absent.
                return null == text ? null : new ByteArrayInputStream(text);
            }
        };
        return loader.loadClass(Localization.class.getName()).getMethod("getInstance").invoke(null);
    }
}
