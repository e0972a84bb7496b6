package com.calvirio.cdi.diff;

import com.calvirio.cdi.io.LineReader;

import java.io.File;
import java.io.IOException;

/**
 * Walks two files sorted by key side by side: a key only in the old file is deleted, one only in
 * the new file inserted, and one in both whose formatted records differ updated.
 */
public class FileComparator {

    public <T> void diff(File oldFile, File newFile, DifferenceHandler<T> handler) throws IOException {
        try (LineReader oldReader = new LineReader(oldFile); LineReader newReader = new LineReader(newFile)) {
            T left = handler.parse(oldReader.readLine());
            T right = handler.parse(newReader.readLine());
            while (left != null || right != null) {
                // compareKey orders a missing record after any key, so the file with records left
                // is drained.
                int diff = handler.compareKey(left, right);
                if (diff < 0) {
                    handler.delete(left);
                    left = handler.parse(oldReader.readLine());
                } else if (diff > 0) {
                    handler.insert(right);
                    right = handler.parse(newReader.readLine());
                } else {
                    if (!handler.format(left).equals(handler.format(right))) {
                        handler.update(left, right);
                    }
                    left = handler.parse(oldReader.readLine());
                    right = handler.parse(newReader.readLine());
                }
            }
        }
    }
}
