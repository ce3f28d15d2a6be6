/*
 * Loads the game's text from two UTF-8 resource files of 109 lines each into texts, one table per
 * language, and returns lines by index for the current language. loadTables must run before
 * getString, and it takes each table's first line as that language's display name.
 */
package com.galsavel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import javax.microedition.io.Connector;

public final class TextTable {
    /**
     * Two string tables, English and Japanese, filled by loadTables.
     */
    public static final String[][] texts=new String[2][];
    /**
     * Selects which table getString reads; only 0 and 1 exist.
     */
    public static int language = 0;
    public static String[] languageNames;

    /**
     * Returns the text at the given index for the current language,
     * or null when the index is out of range.
     */
    public static String getString(int i) {
        if (i < 0) {
            return null;
        }
        if (i >= 109) {
            return null;
        }
        // Valid indexes are 0 to 108, matching the line count read per file.
        return texts[language][i];
    }

    /**
     * テキストのロード
     */
    public static void loadTables() {
        texts[0] = loadFile("en.txt");
        texts[1] = loadFile("jp.txt");

        languageNames = new String[2];
        languageNames[0] = texts[0][0];
        languageNames[1] = texts[1][0];

        System.gc();
    }

    /**
     * Decodes one line of UTF-8 by hand from one-, two- and three-byte sequences; '\r' is skipped,
     * and '\n' or end of stream ends the line without being kept.
     */
    private static String readLine(InputStream in) throws IOException,
            UTFDataFormatException {

        int c;
        StringBuffer s = new StringBuffer();
        int b2, b3;

        for (;;) {
            try {
                c = in.read();
            } catch (EOFException e) {
                break; // нечего читать
            }
            if (c == -1) {
                break;
            }
            c &= 0xff;
            // A lead byte of 0xF0 or above, or a stray continuation byte, makes the line invalid.
            if ((c & 0xf0) == 0xf0 || (c & 0xc0) == 0x80) {
                throw new UTFDataFormatException();
            }

            char ch;
            if ((c & 0x80) == 0) { // 0xxxxxxx
                if (c == '\r') {
                    continue;
                } else {
                    if (c == '\n') {
                        break;
                    }
                }
                ch = (char) c;
            } else {
                if ((c & 0xe0) == 0xc0) { // 110xxxxx
                    b2 = in.read();
                    if (b2 == -1) {
                        throw new UTFDataFormatException();
                    }
                    // Two-byte form: 5 bits from the lead byte and 6 from the next, so 0xC3 0xA9
                    // gives 0xE9.
                    ch = (char) (((c & 0x1f) << 6) | (b2 & 0x3f));
                } else {
                    if ((c & 0xf0) == 0xe0) { // 1110xxxx
                        b2 = in.read();
                        if (b2 == -1) {
                            throw new UTFDataFormatException();
                        }
                        b3 = in.read();
                        if (b3 == -1) {
                            throw new UTFDataFormatException();
                        }
                        // Three-byte form: 4 + 6 + 6 bits, so 0xE3 0x81 0x82 gives 0x3042.
                        ch = (char) (((c & 0x0f) << 12) | ((b2 & 0x3f) << 6) | (b3 & 0x3f));
                    } else {
                        ch = '?';
                    }
                }
            }

            s.append(ch);
        }
        return s.toString();
    }

    private static String[] loadFile(String filename) {
        String[] temp = new String[109];
        InputStream is = null;

        try {
            is = Connector.openInputStream("resource:///" + filename);

            // Exactly 109 lines are read; past the end, each readLine returns an empty string.
            for (int i = 0; i < 109; i++) {
                String line = readLine(is);
                temp[i] = line;
            }
            return temp;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
