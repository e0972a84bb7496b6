/*
 * Checks what the program did while starting with the test settings. The startup client task's
 * file was sent and moved to backup, and the customer SFTP and FTP servers accept a task's login
 * and keep uploads under the root folder. The ports, users and passwords used here must match the
 * test settings.
 */
package com.calvirio.intsmart;

import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.ftp.FtpClientWrap;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupTest extends IntSmartTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void startRanTheClientTasksOverTheCreatedTables() throws Exception {
        // Startup adds no rows to cdi_store.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM cdi_store", Integer.class));
        GenericCdiServerContext context = initializeContext.getServerContext();
        // The file moved from it-local/startup to the backup's startup folder, so backupFile ran
        // after the sends.
        assertTrue(new File(context.getBackupDir(), "startup/goods.csv").isFile());
        assertFalse(new File(LOCAL, "startup/goods.csv").exists());
        // The one row "1:a" appears in both S1 and S2 history, so the file went to each of the two
        // stores.
        assertEquals(List.of("1:a"), items("startup", "S1"));
        assertEquals(List.of("1:a"), items("startup", "S2"));
        assertNotNull(initializeContext.getPrismartSchema());
    }

    @Test
    void sftpLoginWithTheTasksPasswordUploadsIntoItsFolder() throws Exception {
        assertNotNull(initializeContext.getSftpServer());
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try {
            // The right password logs in, and up.csv lands in sftp/sftpIn under the root folder.
            try (ClientSession session = client.connect("sftpIn", "127.0.0.1", 22023).verify(10_000).getSession()) {
                session.addPasswordIdentity("sftp-pw");
                session.auth().verify(10_000);
                try (SftpClient sftp = session.createSftpClient(); OutputStream out = sftp.write("up.csv")) {
                    out.write("code\n1\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            File uploaded = new File(initializeContext.getServerContext().getRootDir(), "sftp/sftpIn/up.csv");
            assertEquals("code\n1\n", Files.readString(uploaded.toPath()));
            // A new session with a wrong password must fail to authenticate.
            try (ClientSession session = client.connect("sftpIn", "127.0.0.1", 22023).verify(10_000).getSession()) {
                session.addPasswordIdentity("wrong");
                assertThrows(Exception.class, () -> session.auth().verify(10_000));
            }
        } finally {
            // Stops the client even when an assertion above fails.
            client.stop();
        }
    }

    @Test
    void ftpLoginWithTheTaskPasswordUploadsIntoItsFolder() throws Exception {
        assertNotNull(initializeContext.getFtpServer());
        // Written under it-local, then uploaded; the server keeps it in ftp/ftpIn under the root
        // folder.
        File local = new File(LOCAL, "ftp.csv");
        Files.writeString(local.toPath(), "code\n2\n");
        try (FtpClientWrap client = new FtpClientWrap()) {
            client.connectServer("127.0.0.1", 22022, "ftpIn", "ftp-pw", null);
            assertTrue(client.uploadFile(local.getAbsolutePath(), "up.csv"));
            client.closeServer();
        }
        File uploaded = new File(initializeContext.getServerContext().getRootDir(), "ftp/ftpIn/up.csv");
        assertEquals("code\n2\n", Files.readString(uploaded.toPath()));
    }
}
