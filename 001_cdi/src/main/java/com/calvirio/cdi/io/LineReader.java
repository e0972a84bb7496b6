/*
 * Reads a text file one line at a time as Line objects, counting lines so each Line carries its
 * position. The character-level read of Reader is unsupported, so callers use readLine, moveTo and
 * close.
 */
package com.calvirio.cdi.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class LineReader extends Reader {

    private File         file;
    private BufferedReader reader;
    private int          lineNum = 0;

    public LineReader(File file) throws FileNotFoundException {
        this.file = file;
        this.reader = new BufferedReader(new FileReader(file));
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    public Line readLine() {
        try {
            String line = reader.readLine();
            // At end of file the counter stays unchanged and null is returned on every further
            // call.
            if (line == null) {
                return null;
            }

            // Incremented before the Line is built, so the first line gets number 1.
            lineNum++;
            return new Line(file, line, lineNum);
        } catch (IOException ioe) {
            throw new IllegalStateException("unexpected EOF.", ioe);
        }
    }

    public int getLineNum() {
        return lineNum;
    }

    public void moveTo(int num) throws IOException {
        if (num < lineNum) {
            throw new IllegalStateException(
                    String.format("cannot move backward, current=%d required=%d.", lineNum, num));
        }

        for (int i = lineNum; i < num; ++i) {
            readLine();
        }
    }
}
