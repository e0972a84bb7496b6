/*
 * Sorts the records of a text file by key with an external merge sort, in two variants. sort reads
 * the source in fragments of FRAGMENT_LINES records, sorts each fragment in memory and writes it
 * to tmpDir, then merges fragments two at a time until one file is left, which is copied to the
 * target. When there are more than 50 fragments, groups of them are first merged in parallel on
 * softFilePoolTaskExecutor. kunSort chunks and sorts through FileUtils and finishes with one
 * heap-based k-way merge. The public static fields are shared configuration and must be set before
 * either method runs.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.io.KeyedLine;
import com.calvirio.cdi.io.Line;
import com.calvirio.cdi.io.LineReader;
import com.calvirio.cdi.util.FileUtils;
import com.calvirio.cdi.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 文件记录排序类，主要用于文件记录的归并排序
 *
 */
@SuppressWarnings("unchecked")
public class FileLineSorter {

    private static final Logger log = LogManager.getLogger(FileLineSorter.class);

    /**
     * Runs the group merges in sort; it is used only when a source yields more than 50 fragments.
     */
    public static ThreadPoolTaskExecutor softFilePoolTaskExecutor;

    /**
     * Number of groups that splitList builds for the parallel merge; it is a divisor there, so it
     * must be positive.
     */
    public static int sortThreadNum;

    /**
     * Records per fragment, and so the most records sort holds in memory at once while splitting;
     * if it is zero or less, readLines reads nothing and sort treats the source as empty. kunSort
     * passes it to FileUtils as the chunk size.
     */
    public static int FRAGMENT_LINES;

    /**
     * 记录排序间隔
     */
    public static long sortInterval;

    /**
     * 使用归并排序的文件记录排序方法
     *
     * @param src      原文件
     * @param target   目标文件
     * @param tmpDir   临时目录
     * @param keyedLine 记录排序字段以及比较
     * @return 排序后文件
     * @throws Exception
     */
    public static <T> File sort(File src, File target, File tmpDir, KeyedLine<T> keyedLine) throws Exception {

        // Fragments and merge outputs are created in tmpDir, so it must exist first; an existing
        // directory is left as is.
        tmpDir.mkdirs();

        // 第一步就是把文件按内存最大容纳行数来分为小文件，并小文件排序
        LinkedList<File> files = splitFile(src, tmpDir, keyedLine);

        // 如果文件数超过50，那么就用 sortThreadNum 个线程并行merge文件
        if (files.size() > 50) {
            // Collects the single merged file from each group; tasks add to it under its own lock
            // because several run at once.
            LinkedList<File> newFiles = new LinkedList<>();
            // With 51 fragments and sortThreadNum 20, num is ceil(51/20) = 3, so this gives
            // seventeen groups of three and three empty groups, and seventeen tasks have files to
            // merge.
            List<List<File>> filesList = splitList(files, sortThreadNum);
            // The latch counts every group, including empty ones. It is counted down in finally,
            // so await returns even when a group fails; the first failure is thrown after it.
            CountDownLatch threadsSignal = new CountDownLatch(filesList.size());
            // Keeps only the first exception any task throws, so it can be rethrown on the calling
            // thread once every task has finished.
            AtomicReference<Exception> failure = new AtomicReference<>();

            for (List<File> fileList : filesList) {
                softFilePoolTaskExecutor.submit(() -> {
                    try {
                        // This copies the subList view. mergeFiles polls and adds to its list, and
                        // doing that on a view would change the shared files list while other
                        // groups still read it.
                        LinkedList list = new LinkedList(fileList);
                        mergeFiles(list, tmpDir, keyedLine);
                        // An empty group (more groups than files) leaves nothing to add.
                        if (list.size() > 1)
                            throw new Exception("the list size not 1");
                        synchronized (newFiles) {
                            newFiles.addAll(list);
                        }
                    } catch (Exception e) {
                        log.error("{}", e.getMessage());
                        failure.compareAndSet(null, e);
                    } finally {
                        threadsSignal.countDown();
                    }
                });
            }
            threadsSignal.await();
            if (failure.get() != null) {
                throw failure.get();
            }
            // Replaces the fragments with one merged file per group. Their order follows task
            // completion, which the final merge does not depend on because each input is already
            // sorted.
            files.clear();
            filesList.clear();
            files.addAll(newFiles);
            newFiles.clear();
        }
        // With 50 or fewer fragments this is the only merge stage; afterwards at most one file
        // remains, and none when the source had no records.
        mergeFiles(files, tmpDir, keyedLine);
        File result = files.poll();
        if (result == null) {
            // An empty source sorts to an empty target.
            Files.write(target.toPath(), new byte[0]);
            return target;
        }
        // Copies the merged file to the target and removes the temporary copy; tmpDir itself is
        // left in place.
        Utils.copyFile(result, target);
        result.delete();
        return target;
    }

    /**
     * 使用归并排序方法进行分文件的merge
     *
     * @param files
     * @param tmpDir 临时目录
     * @param keyedLine
     * @throws Exception
     */
    private static <T> void mergeFiles(LinkedList<File> files, File tmpDir, KeyedLine<T> keyedLine) throws Exception {
        // Merges the first two files and puts the result back at the front, so the result absorbs
        // the next file on each pass. A,B,C,D becomes AB,C,D, then ABC,D, then ABCD: three merges
        // for four files, each one re-reading everything merged so far. Both inputs are deleted
        // after each merge.
        while (files.size() > 1) {
            File f1 = files.poll();
            File f2 = files.poll();
            files.addFirst(mergeSort(f1, f2, tmpDir, keyedLine));
            f1.delete();
            f2.delete();
            Utils.sleep(sortInterval);
        }
    }

    /**
     * 切割List
     *
     * @param list
     * @param groupSize
     * @return
     */
    private static List<List<File>> splitList(List<File> list, int groupSize) {
        int length = list.size();
        // num is ceil(length / groupSize). For example, 60 files over 8 groups gives num 8: groups
        // 0 to 6 hold 8 files each, 56 in all, and group 7 holds the last 4.
        int num = (length + groupSize - 1) / groupSize;
        List<List<File>> newList = new ArrayList<>(groupSize);
        // Always returns exactly groupSize groups, and min clamps both bounds to length, so
        // trailing groups can be empty. The groups are subList views of the input, which is why
        // sort copies each one before merging it.
        for (int i = 0; i < groupSize; i++) {
            int fromIndex = Math.min(i * num, length);
            int toIndex = Math.min((i + 1) * num, length);
            newList.add(list.subList(fromIndex, toIndex));
        }
        return newList;
    }

    /**
     * 比较两个文件中的一行，然后选其中一个小记录写入到目录中去，最后返回该文件
     */
    private static <T> File mergeSort(File f1, File f2, File tmpDir, KeyedLine<T> keyedLine) throws Exception {
        T left = null;
        T right = null;
        Line leftLine = null;
        Line rightLine = null;
        // The merged output goes to a new file in tmpDir named by Utils.createId; the caller
        // deletes the two inputs.
        File result = new File(tmpDir, Long.toString(Utils.createId()));
        try (LineReader leftReader = new LineReader(f1); LineReader rightReader = new LineReader(f2); PrintWriter writer = new PrintWriter(new FileWriter(result))) {
            // The forward flags mark which side needs a fresh record; the side not written keeps
            // its parsed value for the next comparison.
            boolean forward1 = true;
            boolean forward2 = true;
            while (true) {
                if (forward1) {
                    leftLine = leftReader.readLine();
                    left = keyedLine.parse(leftLine);
                }
                if (forward2) {
                    rightLine = rightReader.readLine();
                    right = keyedLine.parse(rightLine);
                }
                // The loop ends only when both parsed values are null; while just one side is
                // null, compareKey still decides which record is written.
                if (left == null && right == null)
                    break;
                int diff = keyedLine.compareKey(left, right);
                if (diff < 0) {
                    writer.println(keyedLine.format(left));
                    forward1 = true;
                    forward2 = false;
                } else if (diff > 0) {
                    writer.println(keyedLine.format(right));
                    forward1 = false;
                    forward2 = true;
                } else {
                    writer.println(keyedLine.format(right));
                    forward1 = true;
                    forward2 = true;
                    log.warn("two lines' key is duplicated." + keyedLine.format(right));
                }
                writer.flush();
            }
        } catch (Exception e) {
            // Any failure, including one from parse or compareKey, is rethrown unchecked with the
            // last left and right lines read; the partly written result file stays in tmpDir.
            throw new RuntimeException("sort file error, left=" + leftLine + " right=" + rightLine);
        }
        return result;
    }

    /**
     * 把文件按固定行数分割到临时目录，并且文件中的记录按关键字进行排序
     */
    private static <T> LinkedList<File> splitFile(File src, File tmpDir, KeyedLine<T> keyedLine) throws Exception {

        LinkedList<File> files = new LinkedList<>();
        try (LineReader reader = new LineReader(src)) {
            List<T> lines;
            // readLines returns null, not an empty list, once the reader has no more lines, and
            // that ends the loop; an empty source gives an empty list of fragments.
            while ((lines = readLines(reader, FRAGMENT_LINES, keyedLine)) != null) {
                // Each fragment is sorted in memory and written with format. mergeSort later
                // parses these lines back, so format and parse must round-trip the key.
                Collections.sort(lines, keyedLine::compareKey);
                File fragment = new File(tmpDir, Long.toString(Utils.createId()));
                try (PrintWriter writer = new PrintWriter(new FileWriter(fragment))) {
                    lines.forEach(l -> writer.println(keyedLine.format(l)));
                    writer.flush();
                }
                files.add(fragment);
            }
        }
        return files;
    }

    /**
     * 读取指定行数的记录，最后放到一个列中返回
     */
    private static <T> List<T> readLines(LineReader reader, int maxLines, KeyedLine<T> keyedLine) {

        // Stays null until a line is read, so the caller can tell the end of input from a short
        // last batch. For example, 2500 records with maxLines 1000 give batches of 1000, 1000 and
        // 500, then null.
        List<T> lines = null;
        int num = 0;
        Line line;
        // num < maxLines is tested first, so no extra line is consumed once a batch is full.
        while (num < maxLines && (line = reader.readLine()) != null) {
            if (lines == null) {
                lines = new ArrayList<>();
            }
            T l = keyedLine.parse(line);
            lines.add(l);
            num++;
        }
        return lines;
    }

    /**
     * 使用归并排序的文件记录排序方法
     *
     * @param src
     * @param target
     * @param tmpDir
     * @param recordKey
     * @throws Exception
     */
    public static void kunSort(File src, File target, File tmpDir, String recordKey) throws Exception {
        if (!tmpDir.exists() || !tmpDir.isDirectory()) {
            tmpDir.mkdirs();
        }
        long begin = System.currentTimeMillis();
        // Chunks are sorted one after another on this thread, then merged in a single pass into
        // the target; the log reports milliseconds for each phase and the total.
        List<File> files = FileUtils.createChunkFiles(src, tmpDir, FRAGMENT_LINES);
        long split = System.currentTimeMillis();
        for (File file : files) {
            FileUtils.sortChunkFile(file, recordKey);
        }
        long sort = System.currentTimeMillis();
        mergeSortedChunkFiles(files, target.getAbsolutePath(), recordKey);
        long merge = System.currentTimeMillis();
        log.info("file={}, chunk={}, sort={}, merge={}, total={}", src.getName(), (split - begin), (sort - split), (merge - sort), (merge - begin));
    }


    public static void mergeSortedChunkFiles(List<File> chunkFiles, String outputFilePath, String recordKey) throws IOException {
        // The heap orders readers by the text that getCurrentLineWithKey returns, so poll yields
        // the reader with the smallest pending key.
        PriorityQueue<FileUtils.ChunkReader> minHeap = new PriorityQueue<>(Comparator.comparing(s -> s.getCurrentLineWithKey()));
        // Every reader opened is closed at the end, also when the merge fails.
        List<FileUtils.ChunkReader> readers = new ArrayList<>();
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(outputFilePath)), StandardCharsets.UTF_8))) {
            for (File chunkFile : chunkFiles) {
                FileUtils.ChunkReader reader = new FileUtils.ChunkReader(chunkFile, recordKey);
                readers.add(reader);
                // A chunk with no lines is closed at once and never enters the heap.
                if (reader.existNext()) {
                    minHeap.offer(reader);
                } else {
                    reader.close();
                }
            }

            while (!minHeap.isEmpty()) {
                FileUtils.ChunkReader reader = minHeap.poll();
                String line = reader.getCurrentLine();
                writer.write(line);
                writer.newLine();

                // The reader is advanced only after it has left the heap and is offered again
                // afterwards, so the heap places it by its new line; changing its key while it is
                // inside the heap would break the heap order.
                if (reader.hasNext()) {
                    minHeap.offer(reader);
                } else {
                    reader.close();
                }
            }
        } finally {
            for (FileUtils.ChunkReader reader : readers) {
                reader.close();
            }
        }
    }
}
