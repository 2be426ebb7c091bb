package com.obdatra.app.Business.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {
    /**
     * Decrypts a chapter file that the server encrypted with AES (ECB, PKCS5 padding), using the
     * key's bytes as the raw key: 16, 24 or 32 of them.
     */
    public static byte[] decodeFile(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
