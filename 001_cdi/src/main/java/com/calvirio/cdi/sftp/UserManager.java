/*
 * Holds the set of SFTP user names and the properties that describe them. Each lookup builds an
 * SftpUser from the "sftpserver.user.<name>.userpassword" and
 * "sftpserver.user.<name>.homedirectory" keys.
 */
package com.calvirio.cdi.sftp;

import java.util.Properties;
import java.util.Set;

public class UserManager {

    private Set<String> sftpUsers;
    private Properties userProperties;

    public UserManager(Set<String> sftpUsers, Properties userProperties) {
        this.sftpUsers = sftpUsers;
        this.userProperties = userProperties;
    }

    public Set<String> getAllUserNames() {
        return sftpUsers;
    }

    /**
     * A new SftpUser is created on each call. Both properties must exist for the name, because
     * their values are read with toString.
     */
    public SftpUser getUserByUserName(String userName){
        SftpUser user = new SftpUser();
        user.setUserName(userName);
        user.setPassword(userProperties.get(String.format("sftpserver.user.%s.userpassword", userName)).toString());
        user.setWorkingDir(userProperties.get(String.format("sftpserver.user.%s.homedirectory", userName)).toString());
        return user;
    }

    public Set<String> getSftpUsers() {
        return sftpUsers;
    }

    public Properties getUserProperties() {
        return userProperties;
    }
}
