/*
 * Exercises the batching path end to end against the test database: records pass through
 * integrateListSync into cdi_batch rows and history entries, with each task's settings given as
 * JSON to context(). Full mode batches every record once per server URL. Increment mode compares
 * each run with a stored baseline file and batches only the new and changed records. The pieces
 * this rests on are also checked on their own: the file comparator's diff, FileLineSorter and
 * UploadedFile's line editing. Each test builds its own context.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.CdiTestSupport;
import com.calvirio.cdi.diff.DifferenceHandler;
import com.calvirio.cdi.io.Line;
import com.calvirio.cdi.util.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchingTest extends CdiTestSupport {

    @Test
    void fullModeBatchesEveryRecordForEachServerUrl() throws Exception {
        // maxNumPerPost 2 caps a batch at two records, so three records make one batch of two and
        // one of one for each of the two server URLs, four rows in all.
        context(false, ",\"maxNumPerPost\":2", task("full", "full", DEAD_URL, DEAD_URL + "2"));
        // The sync call returns after batching, so the rows can be queried straight away; the
        // batch id joins task name, customer code, store code and a fresh id with hyphens.
        integrateTask().integrateListSync(records("{\"ID\":\"1\",\"NAME\":\"a\",\"EXTRA\":0}", "{\"ID\":\"2\",\"NAME\":\"b\"}",
                "{\"ID\":\"3\",\"NAME\":\"c\"}"), "full", "fullS", "Cfull", null, "full-Cfull-fullS-" + Utils.createId(), true);

        List<Map<String, Object>> batches = jdbc.queryForList("SELECT * FROM cdi_batch WHERE task_name = 'full' ORDER BY id");
        assertEquals(4, batches.size());
        // Each row's server_url is the task URL followed by the customer code and then the store
        // code.
        assertEquals(List.of(DEAD_URL + "/Cfull/fullS", DEAD_URL + "2/Cfull/fullS"),
                batches.stream().map(b -> b.get("server_url")).distinct().collect(Collectors.toList()));
        // The store code gets a -0 or -1 suffix that counts the batches of one URL and starts
        // again at each URL.
        assertEquals(List.of("fullS-0", "fullS-1", "fullS-0", "fullS-1"),
                batches.stream().map(b -> b.get("store_code")).collect(Collectors.toList()));
        List<Map<String, Object>> history = history("full");
        assertEquals(4, history.size());
        // The amounts add up to six: the three records sent once to each of the two URLs.
        assertEquals(List.of(1, 1, 2, 2), history.stream().map(h -> h.get("amount")).collect(Collectors.toList()));
        Map<String, Object> first = historyItems("full").get(0);
        assertEquals("1", first.get("sku"));
        assertEquals("a", first.get("name"));
        // Fields come out renamed (ID to sku, NAME to name) and a storeCode is added; EXTRA, which
        // the task does not map, is dropped.
        assertTrue(first.containsKey("storeCode") && !first.containsKey("EXTRA") && !first.containsKey("ID"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void incrementModeBatchesOnlyNewAndChangedRecords(boolean quickSort) throws Exception {
        // The name carries the flag, so the two parameter runs keep separate tasks and history
        // folders.
        String name = "inc" + quickSort;
        GenericCdiServerContext context = context(quickSort, "", task(name, "increment", DEAD_URL));
        File historyDir = new File(context.getRootDir(), "history/default/" + name);
        // Deleting the task's history folder removes any baseline left on disk, so the first run
        // treats all three records as new.
        FileUtils.deleteDirectory(historyDir);

        integrateTask().integrateListSync(records("{\"ID\":\"3\",\"NAME\":\"c\"}", "{\"ID\":\"1\",\"NAME\":\"a\"}",
                "{\"ID\":\"2\",\"NAME\":\"b\"}"), name, name + "S", "C" + name, null, name + "-C" + name + "-" + name + "S-" + Utils.createId(), true);
        // History items come out in key order whatever the input order, with either sort setting.
        assertEquals(List.of("1", "2", "3"), historyItems(name).stream().map(i -> i.get("sku")).collect(Collectors.toList()));

        // Emptying the task's table lets the next assertion see only what the second run batched.
        storeService.deleteTable(name);
        integrateTask().integrateListSync(records("{\"ID\":\"4\",\"NAME\":\"d\"}", "{\"ID\":\"2\",\"NAME\":\"b2\"}",
                "{\"ID\":\"1\",\"NAME\":\"a\"}"), name, name + "S", "C" + name, null, name + "-C" + name + "-" + name + "S-" + Utils.createId(), true);
        // Against the baseline 1:a, 2:b, 3:c, record 4 is new, 2 changed from b to b2, 1 is
        // unchanged and 3 is absent, so only 2:b2 and 4:d are batched; an absent record yields no
        // item.
        assertEquals(List.of("2:b2", "4:d"), historyItems(name).stream().map(i -> i.get("sku") + ":" + i.get("name"))
                .collect(Collectors.toList()));

        // After the run, previous holds the whole second input (three lines) as the baseline for
        // the next run, and the checksum file beside it holds that file's checksum.
        File backup = new File(historyDir, "C" + name + "/" + name + "S/previous");
        assertEquals(3, Files.readAllLines(backup.toPath()).size());
        assertEquals(Utils.checksumFile(backup), Files.readString(new File(backup.getParentFile(), "checksum").toPath()));
    }

    @Test
    void diffOfSortedFilesReachesInsertUpdateAndDelete(@TempDir File dir) throws Exception {
        File oldFile = new File(dir, "old");
        File newFile = new File(dir, "new");
        // Keys run in ascending order in both files.
        Files.write(oldFile.toPath(), List.of("{\"k\":\"1\",\"v\":1}", "{\"k\":\"2\",\"v\":2}", "{\"k\":\"4\",\"v\":4}"));
        Files.write(newFile.toPath(), List.of("{\"k\":\"2\",\"v\":3}", "{\"k\":\"3\",\"v\":3}", "{\"k\":\"4\",\"v\":4}",
                "{\"k\":\"5\",\"v\":5}"));
        List<String> events = new ArrayList<>();
        UploadedFileProcessor.fileComparator.diff(oldFile, newFile, new DifferenceHandler<Map<String, Object>>() {
            // A null line gives a null record; a parse failure is rethrown unchecked, since this
            // parse declares no checked exception.
            public Map<String, Object> parse(Line line) {
                try {
                    return line == null ? null : Utils.parseToMap(line.getText());
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            }

            // Records are matched across the two files by this key.
            public String getKey(Map<String, Object> record) {
                return record.get("k").toString();
            }

            public void update(Map<String, Object> left, Map<String, Object> right) {
                events.add("update " + left.get("v") + ">" + right.get("v"));
            }

            public void insert(Map<String, Object> record) {
                events.add("insert " + record.get("k"));
            }

            public void delete(Map<String, Object> record) {
                events.add("delete " + record.get("k"));
            }
        });
        // Old keys 1,2,4 against new 2,3,4,5: 1, only in old, is deleted; 2 differs in v (2 to 3)
        // and is updated; 3 and 5, only in new, are inserted; 4 is equal on both sides and raises
        // no event.
        assertEquals(List.of("delete 1", "update 2>3", "insert 3", "insert 5"), events);
    }

    @Test
    void sortGivesAnEmptyFileForNothingAndFailsWhenAGroupFails(@TempDir File dir) throws Exception {
        File empty = new File(dir, "empty");
        Files.write(empty.toPath(), new byte[0]);
        File target = new File(dir, "target");
        // The handler reads the ID field of each record.
        DifferentRecordHandler handler = new DifferentRecordHandler("ID", null);
        // An empty source yields a zero-length target, not an error.
        assertEquals(0, FileLineSorter.sort(empty, target, dir, handler).length());

        // 60 fragments merge in two parallel groups; the record without ID fails its group.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // A ThreadPoolTaskExecutor must be initialized before it accepts tasks.
        executor.initialize();
        FileLineSorter.softFilePoolTaskExecutor = executor;
        FileLineSorter.sortThreadNum = 2;
        // One line per fragment turns the 60 lines into 60 fragments.
        FileLineSorter.FRAGMENT_LINES = 1;
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // The record at index 7 has no ID field.
            lines.add(i == 7 ? "{\"NAME\":\"x\"}" : "{\"ID\":\"" + i + "\"}");
        }
        File source = new File(dir, "source");
        Files.write(source.toPath(), lines);
        // The failure of one group makes the whole sort throw.
        assertThrows(Exception.class, () -> FileLineSorter.sort(source, target, dir, handler));
        // Shutting down stops the pool's threads after the test.
        executor.shutdown();
    }

    @Test
    void changeLineAndAppendLineRewriteTheGivenFile(@TempDir File dir) throws Exception {
        File file = new File(dir, "previous");
        // The file is written and read back in the platform charset, so the non-ASCII names are
        // compared as the same text.
        Files.write(file.toPath(), List.of("{\"ID\":\"1\",\"NAME\":\"苹果\"}", "{\"ID\":\"2\",\"NAME\":\"梨\"}"), Charset.defaultCharset());
        // changeLine takes the new line first and the old line second; the line equal to the old
        // text is replaced where it stands.
        UploadedFile.changeLine(file, "{\"ID\":\"1\",\"NAME\":\"香蕉\"}", "{\"ID\":\"1\",\"NAME\":\"苹果\"}");
        // appendLine adds the line after the last one.
        UploadedFile.appendLine(file, "{\"ID\":\"3\",\"NAME\":\"桃\"}");
        assertEquals(List.of("{\"ID\":\"1\",\"NAME\":\"香蕉\"}", "{\"ID\":\"2\",\"NAME\":\"梨\"}", "{\"ID\":\"3\",\"NAME\":\"桃\"}"),
                Files.readAllLines(file.toPath(), Charset.defaultCharset()));
    }

    @Test
    void taskWithoutSkuFieldIsRefused() {
        // Renaming the sku mapping to code leaves the task without a sku field, and building the
        // context refuses it.
        assertThrows(IllegalArgumentException.class,
                () -> context(false, "", task("nosku", "full", DEAD_URL).replace("\"sku\"", "\"code\"")));
    }
}
