/*
 * Checks that AES-encrypted settings reach the program as plain text: an environment property, and
 * a server.sftp task's password, which becomes the password of the SFTP user named after the task.
 */
package com.calvirio.cdi.crypt;

import com.calvirio.cdi.CdiTestSupport;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.util.AESUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EncryptedSettingsTest extends CdiTestSupport {

    @Autowired
    private Environment environment;

    @Test
    void encryptedSettingIsReadBackPlain() {
        assertEquals("s3cret", environment.getProperty("test.secret"));
    }

    @Test
    void aesSftpPasswordBecomesTheSftpUsersPassword() throws Exception {
        // The task becomes a server.sftp one whose datasource holds an encrypted
        // sftpServerPassword.
        String task = task("sftp", "full", DEAD_URL).replace("\"client.database\"", "\"server.sftp\"")
                .replace("\"datasource\":{}", "\"datasource\":{\"sftpServerPassword\":\"" + AESUtils.encrypt("pw") + "\"}");
        GenericCdiServerContext context = context(false, ",\"sftpServerPort\":0", task);
        assertEquals("pw", context.getUserManager().getUserByUserName("sftp").getPassword());
    }
}
