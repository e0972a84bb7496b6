/*
 * Wraps an Apache SSHD server that accepts password logins and serves SFTP and SCP, taking user
 * credentials and home directories from a Properties object. start builds and launches a fresh
 * server and stop shuts it down. Both methods are synchronized on the instance, so they can't
 * interleave. Home directories are checked or created before the server starts, so a bad directory
 * makes start fail with an IOException.
 */
package com.calvirio.cdi.sftp;

import com.calvirio.cdi.listener.SftpFileUploadedListener;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuth;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.scp.ScpCommandFactory;
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory;

/**
 * SFTP服务器.
 *
 */
public class SftpServerWrap {

    private InetSocketAddress address;
    private SshServer sshd;
    /**
     * start uses only the port of this address, and the server field stays null until start runs.
     */
    public SftpServerWrap(InetSocketAddress address) {
        this.address = address;
        sshd = null;
    }

    /**
     * Each listed user's home must either be an existing, writable directory or be creatable with
     * mkdirs. The first failure throws an IOException, so the users after it are left unchecked.
     */
    private void prepareUserHome(UserManager userManager) throws IOException {
        Set<String> sftpUsers = userManager.getAllUserNames();
        for (String username : sftpUsers) {
            SftpUser user = userManager.getUserByUserName(username);
            File home = new File(user.getWorkingDir());
            if (home.exists()) {
                if (!home.isDirectory()) {
                    throw new IOException(String.format("home directory %s of user %s exists, but not a directory.", home, username));
                }

                if (!home.canWrite()) {
                    throw new IOException(String.format("home directory %s of user %s exists, but hasn't write permission.", home, username));
                }
            } else {
                if (!home.mkdirs()) {
                    throw new IOException(String.format("home directory %s of user %s isn't exists, but no permission to create it.",
                            home, username));
                }
            }
        }
    }

    public synchronized void start(Properties ftpUsersProp, SftpFileUploadedListener sftpEventListener, final Set<String> sftpUsers) throws IOException {
        sshd = SshServer.setUpDefaultServer();
        Authcator au = new Authcator(sshd, ftpUsersProp);
        // sftpUsers only decides whose homes get prepared. Login is checked by Authcator against
        // the properties alone.
        UserManager userManager = new UserManager(sftpUsers, ftpUsersProp);
        prepareUserHome(userManager);
        sshd.setPort(address.getPort());
        // The host key is kept in key.pem, resolved against the process's working directory, and
        // uses RSA.
        SimpleGeneratorHostKeyProvider simpleGeneratorHostKeyProvider = new SimpleGeneratorHostKeyProvider(new File("key.pem"));
        simpleGeneratorHostKeyProvider.setAlgorithm("RSA");
        sshd.setKeyPairProvider(simpleGeneratorHostKeyProvider);

        List<NamedFactory<UserAuth>> userAuthFactories = new ArrayList<NamedFactory<UserAuth>>();
        userAuthFactories.add(new UserAuthPasswordFactory());
        sshd.setUserAuthFactories(userAuthFactories);

        //权限验证处理
        sshd.setPasswordAuthenticator(au);
        sshd.setCommandFactory(new ScpCommandFactory());
        List<NamedFactory<Command>> namedFactoryList = new ArrayList<NamedFactory<Command>>();
        SftpSubsystemFactory sftpSubsystemFactory = new SftpSubsystemFactory();
        // File events from the SFTP subsystem are passed to the given listener.
        sftpSubsystemFactory.addSftpEventListener(sftpEventListener);
        namedFactoryList.add(sftpSubsystemFactory);

        sshd.setSubsystemFactories(namedFactoryList);

        sshd.start();//启动服务
    }

    public synchronized void stop() throws IOException {
        // Stopping is skipped when no server exists or it is already closed. The field is reset to
        // null either way, so a later stop does nothing.
        if(sshd != null && !sshd.isClosed()) {
            sshd.stop();
        }
        sshd = null;
    }
}
