/*
 * Runs an embedded Apache FtpServer bound to one fixed socket address, with users loaded from a
 * properties file holding clear-text passwords. start builds a fresh server each time: it loads
 * users, checks or creates each user's home directory, applies login limits, adds one listener and
 * one Ftplet, then starts. stop shuts it down and clears the reference so start may be called
 * again. Both methods are synchronized on the instance, so a start and a stop cannot interleave.
 */
package com.calvirio.cdi.ftp;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

/**
 * @program: FtpServerWrap
 * @description: ftp server Wrapper
 **/
public class FtpServerWrap {
    private InetSocketAddress address;
    /**
     * Null before the first start and after stop; start refuses to run while this server is not
     * stopped.
     */
    private FtpServer server;

    public FtpServerWrap(InetSocketAddress addr) {
        this.address = addr;
        this.server = null;
    }

    /**
     * Runs before the server is created, so a home path that is a file, is not writable, or cannot
     * be created with mkdirs aborts start with an FtpException before anything listens.
     */
    private void prepareUserHome(UserManager userManager) throws FtpException {
        String[] users = userManager.getAllUserNames();
        User user;
        for (String username : users) {
            user = userManager.getUserByName(username);
            File home = new File(user.getHomeDirectory());

            if (home.exists()) {
                if (!home.isDirectory()) {
                    throw new FtpException(String
                            .format("home directory %s of user %s exists, but not a directory.", home,
                                    username));
                }
                if (!home.canWrite()) {
                    throw new FtpException(String
                            .format("home directory %s of user %s exists, but hasn't write permission.", home,
                                    username));
                }
            } else {
                if (!home.mkdirs()) {
                    throw new FtpException(String
                            .format("home directory %s of user %s isn't exists, but no permission to create it.", home,
                                    username));
                }
            }
        }
    }

    /**
     *
     * @param propsFile
     *         use properties file to save user info
     * @param ftpEventListener
     *          ftp event listener
     * @param maxLogins
     *          maximum logins
     * @throws FtpException
     */
    synchronized public void start(File propsFile, FtpEventListener ftpEventListener, int maxLogins)
            throws FtpException {
        if ((server != null) && !server.isStopped()) {
            throw new IllegalStateException("FtpServer is still running.");
        }

        FtpServerFactory serverFactory = new FtpServerFactory();
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // Passwords in propsFile are compared as stored, without hashing.
        userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        userManagerFactory.setFile(propsFile);
        UserManager userManager = userManagerFactory.createUserManager();
        prepareUserHome(userManager);
        serverFactory.setUserManager(userManager);

        // login limit
        ConnectionConfigFactory ccf = new ConnectionConfigFactory();
        // Anonymous access is off, a client is disconnected after 3 failed logins, and each
        // failure is delayed 500 ms.
        ccf.setMaxLogins(maxLogins);
        ccf.setAnonymousLoginEnabled(false);
        ccf.setMaxAnonymousLogins(0);
        ccf.setMaxLoginFailures(3);
        ccf.setLoginFailureDelay(500);
        ccf.setMaxThreads(0);
        serverFactory.setConnectionConfig(ccf.createConnectionConfig());

        ListenerFactory listenerFactory = new ListenerFactory();
        // Binds to the numeric IP of address; an unresolved address has no InetAddress here and
        // this line throws NullPointerException.
        String addr = address.getAddress().getHostAddress();
        listenerFactory.setServerAddress(addr);
        listenerFactory.setPort(address.getPort());
        serverFactory.addListener("default", listenerFactory.createListener());

        Map<String, Ftplet> ftplets = new HashMap<>();
        // With no listener given, a default FtpEventListener still logs each finished upload.
        if (ftpEventListener == null) {
            ftpEventListener = new FtpEventListener();
        }
        ftplets.put("ftpEventListener", ftpEventListener);
        serverFactory.setFtplets(ftplets);

        server = serverFactory.createServer();
        server.start();
    }

    synchronized public void stop() throws FtpException {
        if ((server != null) && !server.isStopped()) {
            server.stop();
        }

        // Cleared even if the server had already stopped, so the next start builds from scratch.
        server = null;
    }
}
