/*
 * Serves game texts by number from /text.txt, which is read as UTF-8 on first use and split at
 * each newline into an array indexed by line. A second getText fills one %s slot in a text with an
 * argument string.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class TextTable {
    // Line n of /text.txt (counting from 0) is text n.
    private static String[] texts;

    public static final String getText(int id) {
        if (texts == null) {
            load();
        }
        // An id past the file's last line throws ArrayIndexOutOfBoundsException.
        return texts[id];
    }

    /**
     * The argument goes where the text has %s.
     */
    public static final String getText(int id, String arg) {
        String text = getText(id);
        // Only the first %s is filled in.
        int at = text.indexOf("%s");
        return new StringBuffer().append(text.substring(0, at)).append(arg).
                                  append(text.substring(at + 2)).toString();
    }

    private static final void load() {
        String all;
        try {
            InputStream in = TextTable.class.getResourceAsStream("/text.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            all = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // Any read failure, including an absent resource that leaves in null, surfaces from
            // getText as an unchecked exception.
            throw new RuntimeException(e.toString());
        }

        Vector lines = new Vector();
        int start = 0;
        int end;
        // A trailing newline gives a last, empty text, and a '\r' before '\n' stays at the end of
        // its line.
        while ((end = all.indexOf('\n', start)) != -1) {
            lines.addElement(all.substring(start, end));
            start = end + 1;
        }
        lines.addElement(all.substring(start));
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }
}
