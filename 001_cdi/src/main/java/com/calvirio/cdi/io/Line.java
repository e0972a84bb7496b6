/*
 * Holds one text line with its source file and line number; LineReader numbers lines from 1.
 */
package com.calvirio.cdi.io;

import java.io.File;

public class Line {

    private File file;
    private String text;
    private int lineNum;

    public Line(File file, String text, int lineNum) {
        this.file = file;
        this.text = text;
        this.lineNum = lineNum;
    }

    public File getFile() {
        return file;
    }

    public String getText() {
        return text;
    }

    public int getLineNum() {
        return lineNum;
    }

    @Override
    public String toString() {
        // Needs a non-null file, since it calls getAbsolutePath on it.
        return String.format("[%s:%d] %s", file.getAbsolutePath(), lineNum, text);
    }
}
