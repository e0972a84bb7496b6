package com.calvirio.cdi.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Chunk sort pieces keyed by a record field: JSON lines are ordered by the string value of the
 * record key.
 */
public class FileUtils {

    /**
     * Splits the source into unsorted chunks of up to lines lines in tmpDir. An empty source
     * gives no chunk.
     */
    public static List<File> createChunkFiles(File src, File tmpDir, int lines) throws IOException {
        List<File> chunkFiles = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(src.toPath(), StandardCharsets.UTF_8)) {
            List<String> chunk = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                chunk.add(line);
                if (chunk.size() >= lines) {
                    chunkFiles.add(writeChunk(chunk, tmpDir));
                    chunk.clear();
                }
            }
            if (!chunk.isEmpty()) {
                chunkFiles.add(writeChunk(chunk, tmpDir));
            }
        }
        return chunkFiles;
    }

    private static File writeChunk(List<String> lines, File tmpDir) throws IOException {
        File chunkFile = new File(tmpDir, "chunk_" + Utils.createId());
        Files.write(chunkFile.toPath(), lines, StandardCharsets.UTF_8);
        return chunkFile;
    }

    /**
     * Sorts the chunk in place by the string value of the record key; each line is parsed once.
     */
    public static void sortChunkFile(File chunkFile, String recordKey) throws IOException {
        List<String[]> keyedLines = new ArrayList<>();
        for (String line : Files.readAllLines(chunkFile.toPath(), StandardCharsets.UTF_8)) {
            keyedLines.add(new String[]{keyOf(line, recordKey), line});
        }
        keyedLines.sort(Comparator.comparing(keyedLine -> keyedLine[0]));
        try (BufferedWriter writer = Files.newBufferedWriter(chunkFile.toPath(), StandardCharsets.UTF_8)) {
            for (String[] keyedLine : keyedLines) {
                writer.write(keyedLine[1]);
                writer.newLine();
            }
        }
    }

    private static String keyOf(String line, String recordKey) throws IOException {
        return String.valueOf(JsonUtils.readJson(line, Map.class).get(recordKey));
    }

    /**
     * Holds one look-ahead line of a sorted chunk together with its key.
     */
    public static class ChunkReader implements Closeable {
        private final BufferedReader reader;
        private final String recordKey;
        private String currentKey;
        private String currentLine;

        public ChunkReader(File chunkFile, String recordKey) throws IOException {
            this.reader = Files.newBufferedReader(chunkFile.toPath(), StandardCharsets.UTF_8);
            this.recordKey = recordKey;
            readNextLine();
        }

        /**
         * The key, a NUL and the line: the order of the merge heap. NUL sorts below every
         * character, so the key decides first, as in sortChunkFile.
         */
        public String getCurrentLineWithKey() {
            return currentKey + '\0' + currentLine;
        }

        public String getCurrentLine() {
            return currentLine;
        }

        /**
         * Whether a current line was read, without advancing.
         */
        public boolean existNext() {
            return currentLine != null;
        }

        /**
         * Moves to the next line; at the end it returns false.
         */
        public boolean hasNext() throws IOException {
            return currentLine != null && readNextLine();
        }

        private boolean readNextLine() throws IOException {
            String line = reader.readLine();
            if (line == null) {
                currentLine = null;
                return false;
            }
            currentKey = keyOf(line, recordKey);
            currentLine = line;
            return true;
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    }
}
