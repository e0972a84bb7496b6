/*
 * Tests StoreService's history operations and CdiService's store and batch operations against the
 * database that CdiTestSupport provides. The first test fills history rows for the tasks "h" and
 * "other" and checks that paging, counting, lookup and deletion touch only the named task. The
 * second empties cdi_store, then checks how stores and batches are added and read back. Each test
 * first clears the tables it counts on, so rows left in the database earlier don't change the
 * expected numbers.
 */
package com.calvirio.cdi.service;

import com.calvirio.cdi.CdiTestSupport;
import com.calvirio.cdi.core.BatchRecord;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ServicesTest extends CdiTestSupport {

    /**
     * Only the batch id and task name vary; the store fields, data "{}" and amount stay fixed, so
     * rows differ only where the assertions look.
     */
    private static BatchRecord record(String batchId, String taskName) {
        BatchRecord record = new BatchRecord();
        record.setBatchId(batchId);
        record.setTaskName(taskName);
        record.setData("{}");
        record.setStoreCode("pub-0");
        record.setCustomerStoreCode("C");
        record.setServerUrl(DEAD_URL);
        record.setAmount("1");
        return record;
    }

    /**
     * Keeps the order the query returned, so the assertions check ordering as well as content.
     */
    private List<Object> batchIds(List<Map<String, Object>> rows) {
        return rows.stream().map(r -> r.get("batch_id")).collect(Collectors.toList());
    }

    @Test
    void historyIsPagedCountedReadAndDeletedByWhatIsNamed() {
        storeService.deleteTable("h");
        storeService.deleteTable("other");
        for (String batchId : List.of("b1", "b2", "b3")) {
            storeService.insertHistoryRecord(record(batchId, "h"));
        }
        storeService.insertHistoryRecord(record("b1", "other"));

        // The rows went in as b1, b2, b3, and offset 0 with size 2 returns b3, b2, so the newest
        // comes first; offset 2 then gives b1. A null or an empty batch id both mean no filter.
        assertEquals(List.of("b3", "b2"), batchIds(storeService.selectTaskMessage("h", null, 0, 2)));
        assertEquals(List.of("b1"), batchIds(storeService.selectTaskMessage("h", "", 2, 2)));
        assertEquals(List.of("b2"), batchIds(storeService.selectTaskMessage("h", "b2", 0, 10)));
        assertEquals(3, storeService.selectNum("h", null));
        assertEquals(1, storeService.selectNum("h", "b2"));
        // The result is keyed "taskName" and "batch_id"; an unknown id gives null, not an empty
        // map.
        Map<String, Object> one = storeService.selectByBatchId("h", "b2");
        assertEquals("h", one.get("taskName"));
        assertEquals("b2", one.get("batch_id"));
        assertNull(storeService.selectByBatchId("h", "none"));

        // Ages only h/b1 by ten days, so deleteByDay(7) removes exactly that one row even though
        // "other" also has a b1.
        jdbc.update("UPDATE cdi_history SET create_time = DATEADD(DAY, -10, CURRENT_TIMESTAMP) WHERE task_name = 'h' AND batch_id = 'b1'");
        assertEquals(1, storeService.deleteByDay(7));
        assertEquals(1, storeService.deleteByBatchId("h", "b2"));
        assertEquals(List.of("b3"), batchIds(storeService.selectTaskMessage("h", null, 0, 10)));
        // After the two deletions only b3 is left in "h", hence 1, while the row of "other"
        // survives.
        assertEquals(1, storeService.deleteTable("h"));
        assertEquals(1, storeService.selectNum("other", null));
    }

    @Test
    void storesAndBatchesAreAddedAndRead() {
        // With cdi_store empty, getStoreList returns null rather than an empty list.
        jdbc.update("DELETE FROM cdi_store");
        assertNull(cdiService.getStoreList());
        cdiService.insertStore("st1", 1);
        cdiService.insertStore("st2", 0);
        // Stores come back in insertion order, each with its own status.
        assertEquals(List.of("st1:1", "st2:0"), cdiService.getStoreList().stream()
                .map(s -> s.getStoreCode() + ":" + s.getStatus()).collect(Collectors.toList()));
        assertEquals(1, cdiService.getStoreByCode("st1").getStatus());
        assertNull(cdiService.getStoreByCode("none"));

        // "old" goes in before "new", so the oldest unsent batch is "old", and both are counted.
        cdiService.insertBatch(record("old", "t"));
        cdiService.insertBatch(record("new", "t"));
        assertEquals("old", cdiService.getOldestUnsendBatch().get(0).getBatchId());
        assertEquals(2, cdiService.getCountOfRecord());
    }
}
