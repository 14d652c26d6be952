/*
 * Splits UTF-8 bytes into lines at '\n' and drops one trailing '\r' from each line. The lines are
 * then read by index.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

// A text page: UTF-8 lines of a data entry.
public class DataReader
{
    public int lineCount;
    private final String[] lines;

    public DataReader(final byte[] data) throws IOException {
        final String text = new String(data, "UTF-8");
        final Vector found = new Vector();
        int start = 0;
        // A final '\n' adds no empty last line, and empty data gives lineCount 0. "a\n\nb" gives
        // "a", "", "b".
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            found.addElement(line);
            start = end + 1;
        }
        this.lines = new String[found.size()];
        found.copyInto(this.lines);
        this.lineCount = this.lines.length;
    }

    public String line(final int i) {
        return this.lines[i];
    }
}
