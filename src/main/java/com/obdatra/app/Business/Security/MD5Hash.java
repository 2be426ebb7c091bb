/*
 * Turns a string into its MD5 digest, written as 32 uppercase hexadecimal characters with one
 * two-digit pair for each digest byte.
 */
package com.obdatra.app.Business.Security;

import com.calbetra.logger.Business.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash {
    public static String generateMD5Hash(String plainText){
        String hashtext = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same non-ASCII text can hash
            // differently where that default differs.
            digest.update(plainText.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF reads the byte as unsigned 0 to 255. Byte -1 gives "ff", and
                // byte 10 gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);

                hashtext = hexString.toString();
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,
                    "MD5Hash", "generateMD5Hash()", e.getMessage(), e.getStackTrace());
        }

        return hashtext.toUpperCase();
    }
}
