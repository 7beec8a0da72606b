package com.milerel.connect.utils;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Decrypts values written ENC(...) in the config, made with Jasypt's string encryption.
 */
public class EncryptionUtil {

    public static String decrypt(String value, String secret) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(secret);
        // Jasypt throws EncryptionOperationNotPossibleException when the secret does not match.
        return encryptor.decrypt(value);
    }
}
