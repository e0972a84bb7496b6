/*
 * Starts a GenericCdiServer on a test context, feeds records through IntegrateTask's non-sync
 * calls, and waits for the resulting history and batch rows. Work is handed over as files named
 * with the calvirio_msg suffix in the context's message folder or, when cdiFtpSwitch is on, over
 * the embedded FTP server. A multi-list batch is built over several calls that share one batch id.
 * Each test stops the server afterwards.
 */
package com.calvirio.cdi.listener;

import com.calvirio.cdi.CdiTestSupport;
import com.calvirio.cdi.GenericCdiServer;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.IntegrateTask;
import com.calvirio.cdi.ftp.FtpClientWrap;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.cdi.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Records handed to CDI reach batches through a started server's folder or FTP intake.
 */
class IntakeTest extends CdiTestSupport {

    /**
     * Each test starts this server on its own context, and stopServer stops it.
     */
    private final GenericCdiServer server = new GenericCdiServer();

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
    }

    private List<String> skus(String taskName) throws Exception {
        // Sorted so the check does not depend on history order; String.valueOf turns a null sku
        // into "null".
        return historyItems(taskName).stream().map(i -> String.valueOf(i.get("sku"))).sorted().collect(Collectors.toList());
    }

    @Test
    void folderIntakeBatchesListMultiListAndMapAndDropsBadMarkers() throws Exception {
        GenericCdiServerContext context = context(false, "", task("list", "full", DEAD_URL), task("multi", "full", DEAD_URL),
                task("map", "full", DEAD_URL));
        server.start(cdiService, context, storeService, 10);
        IntegrateTask integrateTask = integrateTask();

        integrateTask.integrateList(records("{\"ID\":\"1\"}", "{\"ID\":\"2\"}"), "list", "listS", "Clist", null);
        String batchId = "multi-Cmulti-multiS-" + Utils.createId();
        // Both calls share one batch id; the first passes false and the second true, and all three
        // records end up under the multi task.
        integrateTask.integrateMultiList(records("{\"ID\":\"1\"}"), "multi", "multiS", "Cmulti", batchId, false);
        integrateTask.integrateMultiList(records("{\"ID\":\"2\"}", "{\"ID\":\"3\"}"), "multi", "multiS", "Cmulti", batchId, true);
        Map<String, Map<String, Object>> goods = new LinkedHashMap<>();
        goods.put("a", records("{\"ID\":\"7\",\"NAME\":\"x\"}").get(0));
        // The outer key a only holds the record; the record's own ID 7 becomes the sku.
        integrateTask.integrateMap(goods, "map", "mapS", "Cmap", null);
        File badMarker = new File(context.getMsgDir(), "bad-name.calvirio_msg");
        // The marker's name does not follow the batch id form; intake deletes it.
        badMarker.createNewFile();

        // Intake runs in the background, so the checks wait for three history entries across the
        // three tasks.
        await(() -> history("list").size() + history("multi").size() + history("map").size() == 3, 30);
        assertEquals(List.of("1", "2"), skus("list"));
        assertEquals(List.of("1", "2", "3"), skus("multi"));
        assertEquals(List.of("7"), skus("map"));
        // The map task's batch targets the task URL followed by customer and store code, like any
        // other intake.
        assertEquals(DEAD_URL + "/Cmap/mapS", jdbc.queryForObject("SELECT server_url FROM cdi_batch WHERE task_name = 'map'", String.class));
        assertFalse(badMarker.exists());
        // Every marker, good or bad, is gone from the message folder once handled.
        assertEquals(0, context.getMsgDir().list().length);
        assertEquals(3, cdiService.getCountOfRecord());
    }

    @Test
    void failedChunkOfAMultiListBatchIsNotUploaded() throws Exception {
        GenericCdiServerContext context = context(false, "", task("chunk", "full", DEAD_URL));
        String batchId = "chunk-Cchunk-chunkS-" + Utils.createId();
        // A map that cannot be trimmed to the task's fields fails the chunk after its first line.
        List<Map<String, Object>> chunk = records("{\"ID\":\"1\"}");
        // Map.of builds an unmodifiable map.
        chunk.add(Map.of("ID", "2"));
        assertThrows(RuntimeException.class, () -> integrateTask().integrateMultiList(chunk, "chunk", "chunkS", "Cchunk", batchId, true));
        // Neither the chunk's temporary file nor its marker is left behind, so intake never picks
        // up the lines already written.
        assertFalse(new File(context.getTemporaryDir(), batchId).exists());
        assertFalse(new File(context.getMsgDir(), batchId + ".calvirio_msg").exists());
    }

    @Test
    void ftpIntakeBatchesTheUploadedFile() throws Exception {
        int port;
        // Binding to port 0 finds a free port, which is then released for the FTP server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // FTP intake is switched on at that port with an AES-encrypted password.
        GenericCdiServerContext context = context(false, ",\"cdiFtpSwitch\":true,\"cdiFtpHost\":\"127.0.0.1\",\"cdiFtpPort\":" + port
                + ",\"cdiFtpPassword\":\"" + AESUtils.encrypt("ftp-secret") + "\"", task("ftp", "full", DEAD_URL));
        server.start(cdiService, context, storeService, 10);

        integrateTask().integrateList(records("{\"ID\":\"1\"}", "{\"ID\":\"2\"}"), "ftp", "ftpS", "Cftp", null);

        await(() -> history("ftp").size() == 1, 20);
        assertEquals(List.of("1", "2"), skus("ftp"));
        // The batch number is read from the data JSON of the history entry.
        String batchNo = Utils.parseToMap(history("ftp").get(0).get("data").toString()).get("batchNo").toString();
        // The uploaded file is kept under ftp/default/<task>/<customer>/<store>, named by the
        // batch number without its last hyphen part; for a number x-y-z the name is x-y.
        assertTrue(new File(context.getRootDir(), "ftp/default/ftp/Cftp/ftpS/" + batchNo.substring(0, batchNo.lastIndexOf('-'))).isFile());
        // The configured password replaces the built-in one.
        assertThrows(IOException.class, () -> new FtpClientWrap().connectServer("127.0.0.1", port, "default", "<ftp-password>", null));
    }
}
