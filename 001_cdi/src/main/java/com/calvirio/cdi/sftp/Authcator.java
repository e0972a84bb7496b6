/*
 * Checks SFTP login passwords against per-user properties and, on success, sets that user's home
 * directory as the root of their virtual file system. The constructor installs its
 * VirtualFileSystemFactory on the given server, so the home set during authentication is the one
 * the server uses.
 */
package com.calvirio.cdi.sftp;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;

public class Authcator implements PasswordAuthenticator {

    private SshServer sshd;//ssh服务器

    private Properties userProperties;

    private final VirtualFileSystemFactory fileSystemFactory;//按用户名区分工作目录

    public Authcator(SshServer sshd, Properties userProperties) {
        this.userProperties = userProperties;
        this.sshd = sshd;
        this.fileSystemFactory = new VirtualFileSystemFactory();
        this.sshd.setFileSystemFactory(fileSystemFactory);
    }

    @Override
    public boolean authenticate(String username, String password, ServerSession session) {
        // 用户名 密码 工作目录从配置属性中获取
       Object userPassword = userProperties.get(String.format("sftpserver.user.%s.userpassword", username));

        // For user "u1" the key is "sftpserver.user.u1.userpassword". A missing key or an unequal
        // password rejects the login.
        if (userPassword != null && userPassword.toString().equals(password)) {
            // The matching homedirectory property must exist, because its value is read with
            // toString. The home path is set again on each successful login.
            final File userHome = new File(userProperties.get(String.format("sftpserver.user.%s.homedirectory", username)).toString());
            fileSystemFactory.setUserHomeDir(username, Paths.get(userHome.toURI()));
            return true;
        }
        return false;
    }
}
