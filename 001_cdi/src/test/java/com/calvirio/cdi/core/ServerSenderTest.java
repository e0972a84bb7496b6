/*
 * Drives the server sender against an OkHttp MockWebServer and checks what becomes of each
 * cdi_batch row for each kind of answer. The send helper queues the server's answers, builds a
 * full task whose batches hold at most two records, and batches the records. The sender then posts
 * each batch; an answered batch leaves cdi_batch and its outcome goes into history. The result
 * code decides the outcome: 1001 and 0 succeed, 1012 fails only the listed items, 1099 fails the
 * whole batch, 1010 is tried three times, and 1407 waits about a minute without using a try.
 * Batches that meet no server or an unreadable answer stay, and rows left before the sender starts
 * are sent once it runs.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.CdiTestSupport;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.cdi.util.Utils;

import java.io.File;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerSenderTest extends CdiTestSupport {

    /**
     * JUnit creates a test instance per test method, so each test gets its own mock server.
     */
    private final MockWebServer server = new MockWebServer();

    @AfterEach
    void stopServer() throws Exception {
        // Shutting down frees the mock server's port after each test.
        server.shutdown();
    }

    /**
     * Batches the records of a full task (two a batch) whose server answers the given bodies.
     */
    private void send(String name, String url, int records, String... responses) throws Exception {
        for (String response : responses) {
            server.enqueue(new MockResponse().setBody(response));
        }
        context(false, ",\"maxNumPerPost\":2", task(name, "full", url));
        String[] json = new String[records];
        for (int i = 0; i < records; i++) {
            // Record 0 gets a JSON null ID; each later record gets its index as ID and n plus its
            // index as NAME.
            json[i] = "{\"ID\":" + (i == 0 ? "null" : "\"" + i + "\"") + ",\"NAME\":\"n" + i + "\"}";
        }
        integrateTask().integrateListSync(records(json), name, name + "S", "C" + name, null,
                name + "-C" + name + "-" + name + "S-" + Utils.createId(), true);
    }

    /**
     * Counts the task's rows still in cdi_batch; zero means every batch was answered and removed.
     */
    private int batches(String name) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM cdi_batch WHERE task_name = ?", Integer.class, name);
    }

    @Test
    void takenBatchesAreCountedAndDeleted() throws Exception {
        // Three records at two a batch make two posts, answered 1001 and then 0.
        send("ok", server.url("/api").toString(), 3, "{\"resultCode\":1001}", "{\"resultCode\":0}");
        await(() -> batches("ok") == 0, 10);
        RecordedRequest request = server.takeRequest();
        // The path is the task URL's /api followed by the customer code and the store code.
        assertEquals("/api/Cok/okS", request.getPath());
        // The first request carries the first batch, with two items.
        assertEquals(2, ((List<?>) Utils.parseToMap(request.getBody().readUtf8()).get("items")).size());
        // Both answers count as success for a batch of one and a batch of two, with no failures;
        // the values are sorted so the check does not depend on history order.
        assertEquals(List.of("1:0", "2:0"), history("ok").stream().map(h -> h.get("success") + ":" + h.get("failed")).sorted().toList());
    }

    @Test
    void partialSuccessCountsTheFailedItems() throws Exception {
        // Two records make one batch; the answer lists record 0's sku (null) as failed, so one
        // record succeeds and one fails.
        send("part", server.url("/api").toString(), 2, "{\"resultCode\":1012,\"message\":[{\"sku\":null}]}");
        await(() -> batches("part") == 0, 10);
        Map<String, Object> history = history("part").get(0);
        assertEquals(1, history.get("success"));
        assertEquals(1, history.get("failed"));
    }

    @Test
    void rejectionIsRecordedAsFailed() throws Exception {
        // 1099 fails both records, yet the row is removed like that of any other answered batch.
        send("deny", server.url("/api").toString(), 2, "{\"resultCode\":1099,\"message\":\"no permission\"}");
        await(() -> batches("deny") == 0, 10);
        assertEquals(0, history("deny").get(0).get("success"));
        assertEquals(2, history("deny").get(0).get("failed"));
    }

    @Test
    void internalErrorIsTriedThreeTimesThenTheBatchStays() throws Exception {
        // Four answers are queued, but only the three 1010 answers should be used; the 1001 would
        // show up as a fourth request.
        send("retry", server.url("/api").toString(), 1, "{\"resultCode\":1010}", "{\"resultCode\":1010}", "{\"resultCode\":1010}",
                "{\"resultCode\":1001}");
        await(() -> server.getRequestCount() == 3, 10);
        // The pause gives the sender time to make a fourth try if it were going to.
        Utils.sleep(1000);
        assertEquals(3, server.getRequestCount());
        assertEquals(1, batches("retry"));
        // No outcome is recorded while the batch stays unsent, so success is null.
        assertNull(history("retry").get(0).get("success"));
    }

    @Test
    void tooManyRequestsWaitsAMinuteWithoutUsingATry() throws Exception {
        // After 1407 come two 1010s and a 1001; if 1407 used a try, the third try would be the
        // second 1010 and the batch would stay, so a success on the fourth request shows it did
        // not.
        send("busy", server.url("/api").toString(), 1, "{\"resultCode\":1407}", "{\"resultCode\":1010}", "{\"resultCode\":1010}",
                "{\"resultCode\":1001}");
        long start = System.currentTimeMillis();
        await(() -> batches("busy") == 0, 90);
        // At least 59 seconds must pass: the minute's wait, less some slack for timing.
        assertTrue(System.currentTimeMillis() - start >= 59_000);
        assertEquals(4, server.getRequestCount());
        assertEquals(1, history("busy").get(0).get("success"));
    }

    /**
     * Inserts a ready batch row directly, with one item and a server URL that already carries
     * customer and store code.
     */
    private void leaveBatch(String batchId) {
        BatchRecord record = new BatchRecord();
        record.setBatchId(batchId);
        record.setData("{\"batchSize\":1,\"items\":[{\"sku\":\"1\"}]}");
        record.setServerUrl(server.url("/api/Cleft/leftS").toString());
        record.setStoreCode("leftS-0");
        record.setCustomerStoreCode("Cleft");
        record.setTaskName("left");
        cdiService.insertBatch(record);
    }

    @Test
    void batchesLeftUnsentAreSentWhenTheSenderStarts() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"resultCode\":1001}"));
        server.enqueue(new MockResponse().setBody("{\"resultCode\":1001}"));
        leaveBatch("left-0");
        // Building the context starts the sender, which sends left-0 without any new intake.
        GenericCdiServerContext context = context(false, "", task("left", "full", server.url("/api").toString()));
        await(() -> batches("left") == 0, 10);
        assertEquals("/api/Cleft/leftS", server.takeRequest().getPath());

        // A stopped sender sends nothing; started again, it sends what was left.
        context.getServerSender().stop();
        leaveBatch("left-1");
        // Even after touch with the row's store code, the stopped sender sends nothing within a
        // second.
        context.getServerSender().touch("leftS-0");
        Utils.sleep(1000);
        assertEquals(1, batches("left"));
        // Restarting makes the sender send left-1, which takes the second queued answer.
        context.getServerSender().start();
        await(() -> batches("left") == 0, 10);
    }

    @Test
    void batchStaysWhenNoServerListens() throws Exception {
        // No answers are queued and nothing listens at DEAD_URL, so the post cannot connect.
        send("down", DEAD_URL, 1);
        Utils.sleep(1000);
        assertEquals(1, batches("down"));
        assertNull(history("down").get(0).get("success"));
    }

    @Test
    void batchStaysWhenTheResponseCannotBeRead() throws Exception {
        // An HTML body is not a readable result, so after its one request the row stays.
        send("garbled", server.url("/api").toString(), 1, "<html>bad gateway</html>");
        await(() -> server.getRequestCount() == 1, 10);
        Utils.sleep(1000);
        assertEquals(1, batches("garbled"));
    }

    @Test
    void httpsPresentsTheClientCertificateOnlyWhereConfigured() throws Exception {
        HeldCertificate serverCertificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HeldCertificate clientCertificate = new HeldCertificate.Builder().build();
        // The server presents its own certificate, issued for localhost, and trusts the client
        // certificate.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate)
                .addTrustedCertificate(clientCertificate.certificate()).build().sslSocketFactory(), false);
        // requestClientAuth asks for a client certificate without requiring one, so the plain
        // task's request still completes.
        server.requestClientAuth();
        server.enqueue(new MockResponse().setBody("{\"resultCode\":1001}"));
        server.enqueue(new MockResponse().setBody("{\"resultCode\":1001}"));

        // The JVM default trust store is pointed at a PKCS12 file holding the server certificate,
        // so the HTTPS clients accept the mock server.
        File trustStore = new File(System.getProperty("integration.home"), "trust.p12");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", serverCertificate.certificate());
        store(trust, trustStore);
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        // The key store name joins the customer code and the certificate name of the
        // certificateMap entry below.
        storeKey(clientCertificate, "Ccert-client");

        String url = server.url("/api").toString();
        String certificate = ",\"certificateMap\":{\"c\":{\"customerCode\":\"Ccert\",\"certificateName\":\"client\",\"keyPass\":\""
                + AESUtils.encrypt("secret") + "\",\"storePass\":\"" + AESUtils.encrypt("secret") + "\"}}";
        // Both tasks post to the same HTTPS URL, but only the cert task's customer, Ccert, has a
        // certificate entry.
        context(false, certificate, task("cert", "full", url), task("plain", "full", url));
        for (String name : List.of("cert", "plain")) {
            integrateTask().integrateListSync(records("{\"ID\":\"1\"}"), name, name + "S", "C" + name, null,
                    name + "-C" + name + "-" + name + "S-" + Utils.createId(), true);
        }
        await(() -> batches("cert") + batches("plain") == 0, 10);
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            // A request carries a client certificate exactly when it went to the cert task's store
            // path.
            assertEquals(request.getPath().endsWith("/certS"), !request.getHandshake().peerCertificates().isEmpty());
        }
    }
}
