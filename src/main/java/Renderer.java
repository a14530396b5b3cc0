import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Texts by language and bank, drawn with the device's font. /hdr is UTF-8 text: line 1 the default
 * language, then one line per language with the name its bank files start with. A bank file,
 * /NAME + bank + ".txt", is UTF-8 text with one text a line: line n (from 0) is text id n.
 */
final class Renderer {
    private static MIDlet midlet;
    private static String[] languageNames = new String[0];
    private static int defaultLanguage;
    private static int language;
    private static int bank;
    private static String[] texts = new String[0];
    private static Graphics graphics;
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static void init(MIDlet owner) {
        midlet = owner;
    }

    public static void loadHeader(byte[] header) throws Exception {
        String[] lines = splitLines(new String(header, "UTF-8"));
        defaultLanguage = Integer.parseInt(lines[0].trim());
        languageNames = new String[lines.length - 1];
        System.arraycopy(lines, 1, languageNames, 0, languageNames.length);
    }

    /**
     * A stored choice 0-4 is the language itself; anything else (-1: nothing stored) gives the
     * default language of /hdr.
     */
    public static int languageId(int choice) {
        return choice >= 0 && choice < languageNames.length ? choice : defaultLanguage;
    }

    public static void setLanguage(int newLanguage) {
        language = languageId(newLanguage);
        setBank(bank);
    }

    public static void setBank(int newBank) {
        bank = newBank;
        texts = new String[0];
        if (language < 0 || language >= languageNames.length) {
            return;
        }
        try {
            InputStream in = midlet.getClass().getResourceAsStream("/" + languageNames[language].trim() + bank + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer all = new StringBuffer();
            int ch;
            while ((ch = reader.read()) >= 0) {
                all.append((char) ch);
            }
            reader.close();
            texts = splitLines(all.toString());
        } catch (Exception e) {
        }
    }

    private static String[] splitLines(String all) {
        Vector lines = new Vector();
        int start = 0;
        int end;
        while ((end = all.indexOf('\n', start)) >= 0) {
            lines.addElement(all.substring(start, end > start && all.charAt(end - 1) == '\r' ? end - 1 : end));
            start = end + 1;
        }
        lines.addElement(all.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Text id of the current language and bank into out; an unknown id gives an empty text.
     */
    public static void loadText(int id, CharBuffer out) {
        out.reset();
        if (id >= 0 && id < texts.length) {
            String text = texts[id];
            int length = Math.min(text.length(), out.chars.length);
            for (int index = 0; index < length; index++) {
                out.setCharAt(index, text.charAt(index));
            }
        }
    }

    public static void begin(Graphics graphics) {
        setGraphics(graphics);
    }

    public static void setGraphics(Graphics graphics) {
        Renderer.graphics = graphics;
        graphics.setFont(font);
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    /**
     * Draws in the Graphics' colour. Text has no VCENTER anchor: it is turned into TOP moved up by
     * half a line; an anchor without a vertical part (1) is taken as TOP.
     */
    public static void drawText(CharBuffer text, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= font.getHeight() / 2;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        graphics.drawChars(text.chars, offset, length, x, y, anchor);
    }

    /**
     * Breaks text into lines no wider than width: at spaces where it can, inside a word where it
     * must, and always at breakChar. out[0] is the line count; line n (from 1) starts at
     * out[2n - 1] and is out[2n] chars long.
     */
    public static void wrapText(CharBuffer text, int offset, int length, short[] out, int width, short breakChar) {
        int count = 0;
        int start = offset;
        int end = offset + length;
        while (start < end && 2 * count + 2 < out.length) {
            int stop = start;
            int lastSpace = -1;
            while (stop < end && text.chars[stop] != breakChar) {
                if (font.charsWidth(text.chars, start, stop - start + 1) > width && stop > start) {
                    break;
                }
                if (text.chars[stop] == ' ') {
                    lastSpace = stop;
                }
                stop++;
            }
            int next = stop;
            if (stop < end && text.chars[stop] != breakChar && lastSpace > start) {
                stop = lastSpace;
                next = lastSpace + 1;
            } else if (stop < end && text.chars[stop] == breakChar) {
                next = stop + 1;
            }
            count++;
            out[2 * count - 1] = (short) start;
            out[2 * count] = (short) (stop - start);
            start = next;
        }
        out[0] = (short) count;
    }

    /**
     * Draws count lines from line first (1-based) of a wrapText result, one line height apart.
     */
    public static void drawWrapped(CharBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        for (int index = 0; index < count; index++) {
            int line = first + index;
            drawText(text, lines[2 * line - 1], lines[2 * line], x, y + index * font.getHeight(), anchor);
        }
    }
}
