/**
 * A reusable char array for texts, filled by Renderer.loadText and the glyph line writers.
 */
final class CharBuffer {
    char[] chars;
    int length;

    CharBuffer() {
        this(1024);
    }

    CharBuffer(int capacity) {
        chars = new char[capacity];
    }

    public int length() {
        return length;
    }

    public String toString() {
        return new String(chars, 0, length);
    }

    public void reset() {
        length = 0;
    }

    /**
     * Appends value in decimal, with a minus sign when negative.
     */
    public void append(int value) {
        String digits = Integer.toString(value);
        for (int index = 0; index < digits.length(); index++) {
            setCharAt(length, digits.charAt(index));
        }
    }

    /**
     * Writes at any index below the capacity; writing past the end raises the length to index + 1.
     */
    public void setCharAt(int index, char ch) {
        chars[index] = ch;
        if (index >= length) {
            length = index + 1;
        }
    }

    public char charAt(int index) {
        return chars[index];
    }
}
