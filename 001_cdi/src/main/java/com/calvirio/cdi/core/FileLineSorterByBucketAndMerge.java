/*
 * Sorts a file of JSON lines by their ProdID field as a standalone program. main starts threadsNum
 * threads, and each one splits the same input into 2000-line chunk files in the system temp
 * directory, sorts every chunk in place by ProdID, merges all the chunks into an output file named
 * after the thread's index, and deletes the chunks. The merge keeps one ChunkReader per chunk in a
 * heap; each reader holds one look-ahead line, and the heap always hands out the reader whose line
 * has the smallest key.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.io.Line;
import com.calvirio.cdi.io.LineReader;
import com.calvirio.cdi.util.JsonUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class FileLineSorterByBucketAndMerge {
    private static String INPUT_FILE_PATH = "F:\\test\\demo\\cdi-sort\\random2-80w";
    private static String OUTPUT_FILE_PATH = "F:\\test\\demo\\cdi-sort\\random2-80w-output-%s.txt";
    private static int SORT_COLUMN_INDEX = 1;

    public static void main(String[] args) throws IOException, InterruptedException {
        // With one thread a single sort runs. With more, each thread repeats the whole sort on the
        // same input and writes its own output file through the %s in OUTPUT_FILE_PATH.
        int threadsNum = 1;
        Thread[] threads = new Thread[threadsNum];
        long allBegin = System.currentTimeMillis();
        for (int i = 0; i < threadsNum; i++) {
            // t copies i because a lambda can capture only an effectively final variable; it tags
            // the log lines and the output file name.
            int t = i;
            threads[i] = new Thread(() -> {

                long begin = System.currentTimeMillis();
                List<File> chunkFiles = null;
                try {
                    chunkFiles = createChunkFiles(INPUT_FILE_PATH, 2000);
                } catch (IOException e) {
                    // An IOException ends only this thread with an unchecked exception; join in
                    // main still returns, and the total time is still printed.
                    throw new RuntimeException(e);
                }
                long chunkTime = System.currentTimeMillis();
                System.out.println("chunk complete. " + t + "  " + (chunkTime - begin));
                for (File chunkFile : chunkFiles) {
                    try {
                        sortChunkFile(chunkFile, SORT_COLUMN_INDEX);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                long sortChunkTime = System.currentTimeMillis();
                System.out.println("Sort chunk complete. " + t + "  " + (sortChunkTime - chunkTime));
                try {
                    mergeSortedChunkFiles(chunkFiles, SORT_COLUMN_INDEX, String.format(OUTPUT_FILE_PATH, t));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                long mergeChunkTime = System.currentTimeMillis();
                for (File chunkFile : chunkFiles) {
                    // Chunks are deleted only after the merge has written the output.
                    chunkFile.delete();
                }
                System.out.println("Sort complete. " + t + "  " + (mergeChunkTime - sortChunkTime));
            });
        }

        for (int i = 0; i < threadsNum; i++) {
            threads[i].start();
        }

        for (int i = 0; i < threadsNum; i++) {
            // main waits for every thread before printing the total elapsed time in milliseconds.
            threads[i].join();
        }
        System.out.println("all cost : " + (System.currentTimeMillis() - allBegin));
    }

    public static List<File> createChunkFiles(String inputFilePath, int chunkSize) throws IOException {
        List<File> chunkFiles = new ArrayList<>();

        try (LineReader reader = new LineReader(new File(inputFilePath))) {
            List<Object> lines;
            // readLines returns null once the input is exhausted. A 4500-line input with chunkSize
            // 2000 gives chunks of 2000, 2000 and 500 lines; an empty input gives no chunks.
            while ((lines = readLines(reader, chunkSize)) != null) {
                // File.createTempFile puts each chunk in the default temporary directory under a
                // unique name.
                File chunkFile = File.createTempFile("chunk_", ".tmp");
                // Chunks are UTF-8, as sortChunkFile and the merge read them.
                try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(Files.newOutputStream(chunkFile.toPath()), StandardCharsets.UTF_8))) {
                    lines.forEach(l -> writer.println(l));
                    writer.flush();
                }
                chunkFiles.add(chunkFile);
            }
        }

        return chunkFiles;
    }

    public static void sortChunkFile(File chunkFile, int columnIndex) throws IOException {
        // Reads the whole chunk into memory, sorts it, then overwrites the same file.
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(chunkFile.toPath()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }

        // Every comparison parses both lines as JSON again. Keys compare as strings, so a ProdID
        // of 10 sorts before 9. A line without ProdID makes toString throw NullPointerException,
        // and unparsable JSON surfaces as a RuntimeException out of sort.
        lines.sort((o1, o2) -> {
            Map<String, Object> m1 = new HashMap<>();
            Map<String, Object> m2 = new HashMap<>();
            try {
                m1 = JsonUtils.readJson(o1, Map.class);
                m2 = JsonUtils.readJson(o2, Map.class);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return m1.get("ProdID").toString().compareTo(m2.get("ProdID").toString());
        });

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(chunkFile.toPath()), StandardCharsets.UTF_8))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        }
    }

    /**
     * The heap orders by ProdID, a NUL and the line: NUL sorts below every character, so ProdID
     * decides first and equal ProdIDs fall back to comparing the raw line text.
     */
    public static void mergeSortedChunkFiles(List<File> chunkFiles, int columnIndex, String outputFilePath) throws IOException {
        PriorityQueue<ChunkReader> minHeap = new PriorityQueue<>(Comparator.comparing(s -> s.currentLineWithKey));

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(outputFilePath)), StandardCharsets.UTF_8))) {
            for (File chunkFile : chunkFiles) {
                ChunkReader reader = new ChunkReader(chunkFile, columnIndex);
                // A chunk with no lines is closed at once and never enters the heap, so every
                // reader in the heap has a current line.
                if (reader.existNext()) {
                    minHeap.offer(reader);
                } else {
                    reader.close();
                }
            }

            while (!minHeap.isEmpty()) {
                ChunkReader reader = minHeap.poll();
                // The key prefix is cut at the first NUL.
                writer.write(reader.currentLineWithKey.substring(reader.currentLineWithKey.indexOf('\0') + 1));
                writer.newLine();

                // hasNext has already replaced the current line by the time the reader is offered
                // again, so the heap places it by its new key. When the chunk ends, readNextLine
                // has already closed the reader, and closing a BufferedReader again has no effect.
                if (reader.hasNext()) {
                    minHeap.offer(reader);
                } else {
                    reader.close();
                }
            }
        }
    }

    /**
     * Holds one look-ahead line of a sorted chunk, prefixed by its ProdID and a NUL.
     */
    private static class ChunkReader implements Closeable {
        private final BufferedReader reader;
        private final int columnIndex;
        /**
         * Null only when the chunk was empty at construction; at the end of the chunk, hasNext
         * leaves the last line in place.
         */
        private String currentLineWithKey;

        public ChunkReader(File chunkFile, int columnIndex) throws IOException {
            this.reader = new BufferedReader(new InputStreamReader(Files.newInputStream(chunkFile.toPath()), StandardCharsets.UTF_8));
            this.columnIndex = columnIndex;
            this.currentLineWithKey = readNextLine();
        }

        public boolean existNext() throws IOException {
            return currentLineWithKey != null;
        }

        /**
         * Unlike existNext, this consumes input: it returns true only after reading a new line
         * into currentLineWithKey, so each call moves the reader forward by one line.
         */
        public boolean hasNext() throws IOException {
            if (currentLineWithKey == null) {
                return false;
            }

            String nextLineWithKey = readNextLine();
            if (nextLineWithKey != null) {
                currentLineWithKey = nextLineWithKey;
                return true;
            } else {
                return false;
            }
        }

        public String getCurrentLine() {

            return currentLineWithKey.substring(columnIndex + 1);
        }

        /**
         * Closes the reader itself at end of file. For a line whose ProdID is A7, the result is
         * A7, a NUL, then the whole original line. The cast requires ProdID to be a JSON string,
         * and a missing ProdID becomes the text null in the key.
         */
        private String readNextLine() throws IOException {
            String line = reader.readLine();
            if (line == null) {
                close();
                return null;
            }

            Map<String, Object> map = JsonUtils.readJson(line,Map.class);
            String key = (String) map.get("ProdID");

            return key + '\0' + line;
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    }

    /**
     * Returns null rather than an empty list when no line is left, which ends the loop in
     * createChunkFiles; the cast to T is unchecked, and the caller only prints the text.
     */
    private static <T> List<T> readLines(LineReader reader, int maxLines) {
        List<T> lines = null;
        int num = 0;
        Line line;
        while (num < maxLines && (line = reader.readLine()) != null) {
            if (lines == null) {
                lines = new ArrayList<T>();
            }
            T l = (T) line.getText();
            lines.add(l);
            num++;
        }
        return lines;
    }
}
