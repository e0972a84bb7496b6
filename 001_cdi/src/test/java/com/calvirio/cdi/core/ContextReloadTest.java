/*
 * Checks that GenericCdiServerContext.reload updates the context's per-task maps and its
 * system-wide clients, and that reloadCerClientWrapMap builds the client-certificate HTTPS client
 * for one customer. Reload takes new properties, a ReloadTypeEnum and a task name: ADD_UPDATE adds
 * that task's entries, DELETE removes them, and SYSTEM rebuilds settings such as the time zone and
 * the HTTP client wraps. After each reload the server sender must hold the same client objects as
 * the context.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.CdiTestSupport;
import com.calvirio.cdi.common.ReloadTypeEnum;
import com.calvirio.cdi.properties.CdiProperties.Certificate;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.cdi.util.OkHttpClientWrap;

import java.util.List;
import java.util.Map;

import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContextReloadTest extends CdiTestSupport {

    /**
     * Task r2 runs in increment mode and has an extra DAY field mapped to date with format
     * yyyyMMdd, spliced in after the name mapping.
     */
    private static final String DATED = task("r2", "increment", DEAD_URL)
            .replace("\"calvirio\":\"name\"}", "\"calvirio\":\"name\"},{\"customer\":\"DAY\",\"calvirio\":\"date\",\"dateFormat\":\"yyyyMMdd\"}");

    @Test
    void reloadFollowsAddedDeletedTasksAndSystemSettings() throws Exception {
        GenericCdiServerContext context = context(false, "", task("r1", "full", DEAD_URL));

        // ADD_UPDATE with name r2 adds r2, while r1, already loaded, stays.
        context.reload(properties("", task("r1", "full", DEAD_URL), DATED), ReloadTypeEnum.ADD_UPDATE, "r2");
        // These seven maps are fetched once, so the later checks on them show whether reload edits
        // these same instances.
        List<Map<String, ?>> maps = List.of(context.getTaskServerFieldsNameMap(), context.getTaskServerStoreCodeMap(),
                context.getTaskServerUrlMap(), context.getTaskJsonRecordKeys(), context.getTaskFieldsDateFormat(), context.getTaskMap(),
                context.getTaskStoreMap());
        maps.forEach(map -> assertTrue(map.containsKey("r2") && map.containsKey("r1")));
        assertEquals("ID", context.getTaskJsonRecordKeys().get("r2"));
        assertTrue(context.getTaskFieldsDateFormat().get("r2").containsKey("DAY"));
        assertEquals("Cr2", context.getTaskServerStoreCodeMap().get("r2").get("r2S").getCustomerCode());
        // A task without a sku mapping is refused on reload, as it is when the context is built.
        assertThrows(IllegalArgumentException.class, () -> context.reload(properties("",
                task("r3", "full", DEAD_URL).replace("\"sku\"", "\"code\"")), ReloadTypeEnum.ADD_UPDATE, "r3"));

        context.reload(properties("", task("r1", "full", DEAD_URL)), ReloadTypeEnum.DELETE, "r2");
        // The maps fetched before the delete no longer hold r2, so DELETE removes the entries from
        // the existing map objects rather than swapping in new ones.
        maps.forEach(map -> assertFalse(map.containsKey("r2")));

        OkHttpClientWrap before = context.getOkHttpClientWrap();
        // SYSTEM needs no task name; it applies the new timeZone and builds a new HTTP client
        // wrap.
        context.reload(properties(",\"timeZone\":\"UTC\"", task("r1", "full", DEAD_URL)), ReloadTypeEnum.SYSTEM, null);
        assertEquals("UTC", context.getTimeZone().getID());
        assertNotSame(before, context.getOkHttpClientWrap());
        // The sender holds the context's rebuilt wraps themselves, the same objects.
        assertSame(context.getOkHttpClientWrap(), context.getServerSender().getOkHttpClientWrap());
        assertSame(context.getOkHttpsClientWrap(), context.getServerSender().getOkHttpsClientWrap());
    }

    @Test
    void reloadCerClientWrapMapBuildsTheCertificateClientOfOneCustomer() throws Exception {
        // The key store name joins the customer code and the certificate name of the entry built
        // below, Cre and client.
        storeKey(new HeldCertificate.Builder().build(), "Cre-client");
        GenericCdiServerContext context = context(false, "", task("re", "full", DEAD_URL));
        context.getCdiSystem().setCertificateMap(Map.of("c", certificate("Cre")));
        // The result is keyed by the customer code Cre, not by the map key c.
        context.reloadCerClientWrapMap("Cre");
        assertTrue(context.getOkHttpsCertClientWrapMap().containsKey("Cre"));
        // The sender holds the same map object as the context.
        assertSame(context.getOkHttpsCertClientWrapMap(), context.getServerSender().getOkHttpsCertClientWrapMap());
    }

    /**
     * Both passwords are given AES-encrypted, the form in which the context reads them.
     */
    private static Certificate certificate(String customerCode) {
        Certificate certificate = new Certificate();
        certificate.setCustomerCode(customerCode);
        certificate.setCertificateName("client");
        certificate.setKeyPass(AESUtils.encrypt("secret"));
        certificate.setStorePass(AESUtils.encrypt("secret"));
        return certificate;
    }
}
