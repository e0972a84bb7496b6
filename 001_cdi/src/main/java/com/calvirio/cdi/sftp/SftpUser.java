/*
 * Plain Lombok @Data holder of an SFTP user's name, password and working directory.
 */
package com.calvirio.cdi.sftp;

import lombok.Data;

@Data
public class SftpUser {
    private String userName;
    private String password;
    private String workingDir;
}
