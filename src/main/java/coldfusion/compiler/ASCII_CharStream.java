/*
 * Reads the whole input into memory and precomputes a line and a column for each character, so
 * every position query is an array lookup. readChar moves bufpos forward and backup moves it back,
 * never below -1. BeginToken marks where a token starts. GetImage and GetSuffix copy text between
 * these marks. Done releases the arrays, so it must be the last call.
 */
package coldfusion.compiler;

import java.io.IOException;
import java.io.Reader;

/**
 * The lexer's character source. It reads the whole text at once and keeps, for every character,
 * the line and column it is on (1-based; "\r\n", "\r" and "\n" each end a line).
 */
public class ASCII_CharStream implements CharStream {
    private char[] text;
    private int length;
    private int[] lines;
    private int[] columns;
    private int bufpos = -1;
    private int tokenBegin;

    public ASCII_CharStream(Reader in) {
        try {
            char[] buf = new char[8192];
            int n = 0;
            int r;
            // When the buffer fills, it is doubled before the next read, so read is never asked
            // for zero characters. For example, 8192 characters read grow the buffer to 16384.
            while ((r = in.read(buf, n, buf.length - n)) != -1) {
                n += r;
                if (n == buf.length) {
                    char[] bigger = new char[buf.length * 2];
                    System.arraycopy(buf, 0, bigger, 0, n);
                    buf = bigger;
                }
            }
            init(buf, n);
        } catch (IOException e) {
            throw new coldfusion.util.RuntimeWrapper(e);
        }
    }

    protected ASCII_CharStream(String s) {
        init(s.toCharArray(), s.length());
    }

    private void init(char[] buf, int n) {
        text = buf;
        length = n;
        // n + 1 entries; the extra slot holds the position just past the last character.
        lines = new int[n + 1];
        columns = new int[n + 1];
        int line = 1;
        int column = 0;
        for (int i = 0; i < n; i++) {
            char c = buf[i];
            column++;
            lines[i] = line;
            columns[i] = column;
            // In "a\r\nb", the '\r' does not end the line; the '\n' does. That gives a(1,1),
            // \r(1,2), \n(1,3), b(2,1).
            if (c == '\n' || (c == '\r' && (i + 1 >= n || buf[i + 1] != '\n'))) {
                line++;
                column = 0;
            }
        }
        lines[n] = line;
        columns[n] = column + 1;
    }

    public char readChar() throws IOException {
        // Reaching the end is reported as an IOException, which is how the lexer learns that input
        // is over.
        if (bufpos + 1 >= length) {
            throw new IOException("end of input");
        }
        return text[++bufpos];
    }

    public char BeginToken() throws IOException {
        // Set before readChar so that, if reading fails at the end, tokenBegin already points past
        // the last character.
        tokenBegin = bufpos + 1;
        char c = readChar();
        tokenBegin = bufpos;
        return c;
    }

    public void backup(int amount) {
        bufpos -= amount;
        if (bufpos < -1) {
            bufpos = -1;
        }
    }

    /**
     * Maps -1 (nothing read yet) to slot 0 and any index beyond the text to the end slot.
     */
    private int at(int i) {
        if (i < 0) {
            return 0;
        }
        return i > length ? length : i;
    }

    /** @deprecated use getEndColumn */
    public int getColumn() {
        return getEndColumn();
    }

    /** @deprecated use getEndLine */
    public int getLine() {
        return getEndLine();
    }

    public int getEndColumn() {
        return columns[at(bufpos)];
    }

    public int getEndLine() {
        return lines[at(bufpos)];
    }

    public int getBeginColumn() {
        return columns[at(tokenBegin)];
    }

    public int getBeginLine() {
        return lines[at(tokenBegin)];
    }

    public String GetImage() {
        // Clamped to the last character; the image is empty when no character of the token has
        // been read.
        int end = Math.min(bufpos, length - 1);
        if (end < tokenBegin) {
            return "";
        }
        return new String(text, tokenBegin, end - tokenBegin + 1);
    }

    public char[] GetSuffix(int len) {
        char[] ret = new char[len];
        int end = Math.min(bufpos, length - 1);
        int start = end - len + 1;
        if (start < 0) {
            int pad = -start;
            System.arraycopy(text, 0, ret, pad, len - pad);
        } else {
            System.arraycopy(text, start, ret, 0, len);
        }
        return ret;
    }

    public void Done() {
        lines = null;
        columns = null;
        text = null;
    }
}
