package com.calvirio.cdi.crypt;

import com.calvirio.cdi.util.AESUtils;

import org.jasypt.encryption.StringEncryptor;

/**
 * Jasypt encryptor over AESUtils, so ENC(...) settings hold AESUtils text.
 */
public class Encryptor implements StringEncryptor {

    @Override
    public String encrypt(String message) {
        return AESUtils.encrypt(message);
    }

    @Override
    public String decrypt(String encryptedMessage) {
        return AESUtils.decrypt(encryptedMessage);
    }
}
