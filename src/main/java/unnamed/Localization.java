/*
 * Reads 145 newline-terminated lines from a bundled text resource into strings when the class
 * loads, and entry 144 picks the language flag. Callers reach the shared instance through
 * getInstance and read lines by index.
 */
package unnamed;

import java.io.InputStream;

public final class Localization {
    public boolean english;
    public boolean german;
    public boolean spanish;
    public boolean french;
    public boolean italian;
    private static Localization instance = new Localization();
    /**
     * One slot per line of the resource; a line that reads NULL is stored as null.
     */
    private String[] strings = new String[145];

    private Localization() {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/lang/strings.txt");
            byte[] buf = new byte[1024];
            int len = 0;
            int pos = 0;
            for (int i = 0; i < strings.length; ++i) {                
                StringBuffer sb = new StringBuffer();
                while (true) {
                    // The buffer is refilled 1024 bytes at a time whenever the read position
                    // catches up with the bytes read.
                    if (pos == len) {
                        len = is.read(buf);
                        pos = 0;
                    }                    
                    // Each byte is one character, read unsigned so that accented ones keep their
                    // code.
                    char c = (char) (buf[pos++] & 0xff);
                    // Control bytes other than newline are dropped, so the carriage returns of
                    // CRLF endings never reach the strings.
                    if (c < ' ' && c != '\n') {
                        continue;
                    }
                    if (c == '\n') {
                        // terminate line
                        String str = sb.toString();
                        if (0 == "NULL".compareTo(str)) {
                            str = null;
                        }
                        strings[i] = str;
                        break;
                    }
                    sb.append(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                // nothing to close when the file is missing
            }
        }
        // At most one flag is set: a code other than EN, DE, ES, FR or IT leaves all five false.
        italian = false;
        french = false;
        spanish = false;
        german = false;
        english = false;
        String lang = getString(144);
        if ("EN".equals(lang)) {
            english = true;
        } else if ("DE".equals(lang)) {
            german = true;
        } else if ("ES".equals(lang)) {
            spanish = true;
        } else if ("FR".equals(lang)) {
            french = true;
        } else if ("IT".equals(lang)) {
            italian = true;
        }
    }

    public static Localization getInstance() {
        return instance;
    }

    public String getString(int idx) {
        // idx must lie in 0..144, or the array access throws.
        return strings[idx];
    }
}
