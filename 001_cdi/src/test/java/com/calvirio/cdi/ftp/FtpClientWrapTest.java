/*
 * Runs FtpClientWrap against an FtpServerWrap on a loopback port. The server reads its one user
 * (u, password p, with write access) from a users properties file. The client then makes
 * directories, uploads, lists, downloads, deletes and removes a tree; each step is checked over
 * FTP or in the user's home folder. The test ends with a refused login and a call after close, and
 * each of these throws IOException.
 */
package com.calvirio.cdi.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FtpClientWrapTest {

    @Test
    void clientWorksAgainstTheEmbeddedServer(@TempDir File dir) throws Exception {
        File home = new File(dir, "home");
        // The keys use the ftpserver.user.<name>.<setting> layout.
        Properties users = new Properties();
        users.put("ftpserver.user.u.homedirectory", home.getAbsolutePath());
        users.put("ftpserver.user.u.userpassword", "p");
        users.put("ftpserver.user.u.writepermission", "true");
        File usersFile = new File(dir, "users.properties");
        try (OutputStream out = new FileOutputStream(usersFile)) {
            users.store(out, null);
        }
        int port;
        // Binding to port 0 gets a free port from the system; closing the socket releases it for
        // the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServerWrap server = new FtpServerWrap(new InetSocketAddress("127.0.0.1", port));
        server.start(usersFile, null, 5);
        File local = new File(dir, "local.txt");
        Files.writeString(local.toPath(), "hello");
        try (FtpClientWrap client = new FtpClientWrap()) {
            client.connectServer("127.0.0.1", port, "u", "p", null);
            assertTrue(client.makeDirectory("a"));
            assertTrue(client.changeWorkingDirectory("a"));
            assertTrue(client.makeDirectory("b"));
            assertTrue(client.existDirectory("b"));
            // Absolute paths start at the user's home, so /a/b is the b just made under a.
            assertTrue(client.existDirectory("/a/b"));
            assertFalse(client.existDirectory("c"));
            assertTrue(client.uploadFile(local.getAbsolutePath(), "f.txt"));
            // Only f.txt is listed; b, a directory, is left out.
            assertEquals(List.of("f.txt"), client.getFileList("."));
            // The upload lands in the working directory a, under the home folder.
            assertTrue(new File(home, "a/f.txt").isFile());
            File downloaded = new File(dir, "downloaded.txt");
            assertTrue(client.downloadFile("f.txt", downloaded.getAbsolutePath()));
            assertEquals("hello", Files.readString(downloaded.toPath()));
            assertTrue(client.deleteFile("f.txt"));
            // Uploading into b gives a a non-empty subtree for the recursive remove.
            assertTrue(client.uploadFile(local.getAbsolutePath(), "b/g.txt"));
            assertTrue(client.changeWorkingDirectory("/"));
            // With true, a is removed together with b and g.txt inside it.
            assertTrue(client.removeDirectory("a", true));
            assertFalse(new File(home, "a").exists());
            client.closeServer();

            // A refused login fails the connect, and close() ends the connection.
            assertThrows(IOException.class, () -> new FtpClientWrap().connectServer("127.0.0.1", port, "u", "wrong", null));
            FtpClientWrap closed = new FtpClientWrap();
            closed.connectServer("127.0.0.1", port, "u", "p", null);
            closed.close();
            // After close, a call to the server throws IOException.
            assertThrows(IOException.class, () -> closed.getFileList("."));
        } finally {
            server.stop();
        }
    }
}
