/*
 * Tests that the database pull handler stores rows per store as each task expects: every row to
 * every store without a store mapping, every page when a limit applies, rows grouped and formatted
 * by a store mapping, and correct dates when stores are parsed together. Each test calls pull,
 * then reads the stored items or the task messages for one store.
 */
package com.calvirio.intsmart.handler;

import com.calvirio.cdi.util.Utils;
import com.calvirio.intsmart.IntSmartTestSupport;
import com.calvirio.intsmart.handler.impl.ClientDatabaseHandlerImpl;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientDatabaseHandlerTest extends IntSmartTestSupport {

    /**
     * Clears the task's stored table before the handler runs, so the assertions see only what this
     * run stored.
     */
    private void pull(String taskName) {
        storeService.deleteTable(taskName);
        new ClientDatabaseHandlerImpl(taskName, initializeContext).process();
    }

    @Test
    void withoutStoreMappingEveryRowWithSkuReachesEveryStoreOnce() throws Exception {
        pull("dbAll");
        for (String store : List.of("S1", "S2")) {
            // The items are sorted before they are compared, so this test does not depend on the
            // order the rows reach a store. Each of the four rows must still appear exactly once
            // in each store.
            assertEquals(List.of("1:a", "2:b", "3:c", "4:d"), items("dbAll", store).stream().sorted().toList());
        }
    }

    @Test
    void limitPagesThroughEveryRow() throws Exception {
        pull("dbPaged");
        assertEquals(List.of("1:a", "2:b", "3:c", "4:d", "5:e"), items("dbPaged", "P1"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void storeMappingGroupsFormattedRowsToConfiguredStores() throws Exception {
        pull("dbStores");
        assertEquals(List.of("1:a!", "2:b!"), items("dbStores", "S1"));
        assertEquals(List.of("3:c!"), items("dbStores", "S2"));
        // Picks the stored task message whose store_code is S2-0, then reads the first item out of
        // its data JSON to check the fields the formatting set.
        Map<String, Object> history = storeService.selectTaskMessage("dbStores", null, 0, 10).stream()
                .filter(h -> h.get("store_code").equals("S2-0")).findFirst().get();
        Map<String, Object> item = ((List<Map<String, Object>>) Utils.parseToMap(history.get("data").toString()).get("items")).get(0);
        // updated must equal the epoch milliseconds that SimpleDateFormat gives for 2026-12-03,
        // which is midnight in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-03").getTime(), ((Number) item.get("updated")).longValue());
        assertEquals("S2", item.get("storeCode"));
        assertEquals("C2", item.get("customerStoreCode"));
    }

    /**
     * Both stores' rows are parsed at once on the database pool, through the task's one formatter.
     */
    @Test
    @SuppressWarnings("unchecked")
    void datesOfStoresPulledAtOnceParseRight() throws Exception {
        pull("dbDates");
        long expected = new SimpleDateFormat("yyyy-MM-dd").parse("2026-05-06").getTime();
        int count = 0;
        for (Map<String, Object> history : storeService.selectTaskMessage("dbDates", null, 0, 100)) {
            for (Map<String, Object> item : (List<Map<String, Object>>) Utils.parseToMap(history.get("data").toString()).get("items")) {
                // Passing the item as the message shows which row failed.
                assertEquals(expected, item.get("updated"), item.toString());
                count++;
            }
        }
        // All 100000 items must be counted across the messages, so a dropped or duplicated row
        // fails here even when every date is right.
        assertEquals(100000, count);
    }
}
