/*
 * Encrypts and decrypts text with triple DES in ECB mode under one key, which is read from
 * application properties when the class loads. The single-argument encrypt takes the payload's
 * UTF-8 bytes, pads them, enciphers them and returns hex. The single-argument decrypt reverses
 * each of those steps. generateKey returns a random key in the same hex form that the stored key
 * uses.
 */
package org.jpos.tcpay.service;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.jpos.iso.ISOUtil;
import org.jpos.tcpay.ApplicationProperties;

public class CryptoServiceImpl implements CryptoService {

    /**
     * PKCS5 padding fills the input out to whole 8-byte blocks. A 5-byte payload becomes one
     * 8-byte block, which is 16 hex characters. An 8-byte payload gains a full extra block, which
     * is 32 hex characters.
     */
    private static final String ALGORITHM_DES3 = "DESede/ECB/PKCS5Padding";
    private static final String ALGORITHM_DES = "DES/ECB/NoPadding";

    // 3DES key as a hex string, from crypto.3des.key in cfg/application.properties
    private static final String KEY = new ApplicationProperties().getPropertyFromFile("crypto.3des.key");


    @Override
    public String generateKey() {
        // A fresh random 3DES key (24 bytes) as a hex string, in the form KEY takes.
        byte[] key = new byte[24];
        new SecureRandom().nextBytes(key);
        return ISOUtil.byte2hex(key);
    }

    @Override
    public String encrypt(String payload) {

        // A null or empty payload returns null before any key or cipher work is done.
        if( StringUtils.isEmpty(payload) )
            return null;

        try {
            // The hex key is decoded again on every call, so this method depends on KEY holding
            // valid hex of a length that DESede accepts.
            SecretKey deskey = new SecretKeySpec(
                    ISOUtil.hex2byte(KEY),
                    "DESede"
            );

            Cipher c = Cipher.getInstance(ALGORITHM_DES3);
            c.init(Cipher.ENCRYPT_MODE, deskey);

            //Get encrypted data
            return ISOUtil.byte2hex(
                    c.doFinal(payload.getBytes(StandardCharsets.UTF_8))
            );

        } catch (Exception e) {
            // On any failure, such as a bad key or an unavailable algorithm, the trace is printed
            // and the method falls through to return null. Callers get the same null for failure
            // as for empty input.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String encrypt(String payload, String key, String iv) {

        return null;
    }

    @Override
    public String decrypt(String encryptedPayload) {

        // Input must be hex whose decoded length is a multiple of 8 bytes.
        if( StringUtils.isEmpty(encryptedPayload) )
            return null;

        try {
            SecretKey deskey = new SecretKeySpec(
                    ISOUtil.hex2byte(KEY),
                    "DESede"
            );

            // The same transformation and key as encrypt, so only ciphertext made by encrypt here
            // decrypts correctly. Wrong padding throws, and the method returns null.
            Cipher c = Cipher.getInstance(ALGORITHM_DES3);
            c.init(Cipher.DECRYPT_MODE, deskey);

            //Get decrypted data
            byte[] resp = c.doFinal(ISOUtil.hex2byte(encryptedPayload));
            // Decoding as UTF-8 matches the charset used by encrypt, so the original text
            // round-trips.
            return new String(resp, StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String decrypt(String encryptedPayload, String key, String iv) {
        return null;
    }
}
