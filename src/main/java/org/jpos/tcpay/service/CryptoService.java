/*
 * Declares key generation, plus string encryption and decryption with either a default key or a
 * given key and IV.
 */
package org.jpos.tcpay.service;

public interface CryptoService {

    String generateKey();
    String encrypt(String payload);
    String encrypt(String payload, String key, String iv);
    String decrypt(String encryptedPayload);
    String decrypt(String encryptedPayload, String key, String iv);
}
