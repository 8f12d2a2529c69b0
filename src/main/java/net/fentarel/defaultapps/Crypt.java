/*
 * Static helpers that wrap the standard Cipher, KeyPairGenerator and KeyFactory classes for AES
 * and RSA, plus hex conversion. Each crypto method catches every exception and returns null, so
 * callers must check for null rather than catch errors. The AES methods choose the mode from the
 * iv: a null iv gives ECB without padding, and a 16-byte iv gives CBC with PKCS7 padding. The RSA
 * key and cipher methods ask for the "BC" (Bouncy Castle) provider by name, so they only succeed
 * when that provider is registered.
 */
package net.fentarel.defaultapps;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @brief This class provides encryption/decryption methods for AES/RSA.
 */
public class Crypt {

    /**
     * @brief AES Encryption method
     *
     * @param original Original data to encrypt
     * @param key Key used for encryption
     * @param iv Initial vector of AES
     *
     * @return Encrypted data
     */
    public static byte[] aesEncrypt(byte[] original, byte[]key, byte[]iv) {

        byte[] encrypted = null;
        Cipher cipher;
        SecretKeySpec keySpec;

        // The key must be 16, 24 or 32 bytes (AES-128, 192 or 256). Any other length, or null,
        // returns null before Cipher is touched.
        if(key == null || (key.length != 16 && key.length != 24 && key.length != 32))
            return null;

        // The iv is optional, but when given it must be exactly one 16-byte AES block.
        if(iv != null && iv.length != 16)
            return null;
        
        try {
            if(iv == null) {
                // ECB with no padding needs the input length to be a multiple of 16. A 32-byte
                // input gives 32 bytes out, while a 20-byte input makes doFinal throw, which ends
                // as null.
                keySpec = new SecretKeySpec(key, "AES/ECB/NoPadding");
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                encrypted = cipher.doFinal(original);
            } else {
                // PKCS7 padding always adds 1 to 16 bytes. A 20-byte input gives 32 bytes and a
                // 32-byte input gives 48.
                keySpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
                encrypted = cipher.doFinal(original);
            }

        } catch (Exception e) {
            // Every failure, such as a bad block size or a missing algorithm, becomes a bare null
            // with no detail kept.
            encrypted = null;
        }

        return encrypted;
    }
    
    /**
     * @brief AES Decryption method
     *
     * @param encrypted Encrypted data to decrypt
     * @param key Key used for encryption
     * @param iv Initial vector of AES
     *
     * @return Decrypted data
     */
    public static byte[] aesDecrypt(byte[] encrypted, byte[]key, byte[]iv) {

        byte[] original = null;
        Cipher cipher;
        SecretKeySpec keySpec;

        if(key == null || (key.length != 16 && key.length != 24 && key.length != 32))
            return null;

        if(iv != null && iv.length != 16)
            return null;

        try {

            // The iv choice must match the one used to encrypt. A null iv here only undoes the
            // ECB, no-padding path of aesEncrypt.
            if(iv == null) {
                keySpec = new SecretKeySpec(key, "AES/ECB/NoPadding");
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
                original = cipher.doFinal(encrypted);
            }
            else {
                // The padding is stripped after decryption. A wrong key or iv usually fails the
                // padding check, and that ends as null.
                keySpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
                original = cipher.doFinal(encrypted);
            }

        } catch (Exception e) {

            original = null;
        }

        return original;
    }

    /**
     * @brief Generate key pair for RSA
     *
     * @param size RSA key size
     * @param publicExponent RSA public exponent
     *
     * @return KeyPair for RSA
     */
    public static KeyPair generateRsaKeyPair(int size, BigInteger publicExponent) {

        KeyPair keys = null;
        RSAKeyGenParameterSpec parameterSpec;
        KeyPairGenerator keyGen;

        try {

            // This uses the default provider, unlike the other RSA methods, which name "BC".
            keyGen = KeyPairGenerator.getInstance("RSA");

            // size is in bits. publicExponent is typically 65537, which is 0x010001.
            parameterSpec = new RSAKeyGenParameterSpec(size, publicExponent);
            keyGen.initialize(parameterSpec);
            keys = keyGen.generateKeyPair();

        } catch (Exception e) {
            keys = null;
        }

        return keys;
    }
    
    /**
     * @brief Generate public key for RSA
     *
     * @param modulus RSA modulus
     * @param publicExponent RSA public exponent
     *
     * @return Public key for RSA
     */
    public static PublicKey generateRsaPublicKey(BigInteger modulus, BigInteger publicExponent) {

        PublicKey key = null;

        try {

            // If the "BC" provider is not registered, getInstance throws and the method returns
            // null.
            KeyFactory publicKeyFactory = KeyFactory.getInstance("RSA", "BC");
            key = publicKeyFactory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
        } catch (Exception e) {
            key = null;
        }

        return key;
    }

    /**
     * @brief Generate private key for RSA
     *
     * @param modulus RSA modulus
     * @param privateExponent RSA private exponent
     *
     * @return Private key for RSA
     */
    public static PrivateKey generateRsaPrivateKey(BigInteger modulus, BigInteger privateExponent) {

        PrivateKey key = null;

        try {

            KeyFactory privateKeyFactory = KeyFactory.getInstance("RSA", "BC");
            key = privateKeyFactory.generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
        } catch (Exception e) {
            key = null;
        }

        return key;
    }
    
    /**
     * @brief Generate private key for RSA
     *
     * @param modulus RSA modulus
     * @param pubE RSA public exponent
     * @param privE RSA private exponent
     * @param p RSA p
     * @param q RSA q
     * @param dp RSA dp
     * @param dq RSA dq
     * @param qinv RSA qinv
     * 
     * @return Private key for RSA
     */
    public static PrivateKey generateRsaPrivateKey(BigInteger modulus, BigInteger pubE, BigInteger privE, BigInteger p, BigInteger q, BigInteger dp,
            BigInteger dq, BigInteger qinv) {

        PrivateKey key = null;

        try {

            // This builds the Chinese Remainder Theorem form of the key, so all eight values must
            // belong to the same key.
            KeyFactory privateKeyFactory = KeyFactory.getInstance("RSA", "BC");
            key = privateKeyFactory.generatePrivate(new RSAPrivateCrtKeySpec(modulus, pubE, privE, p, q, dp, dq, qinv));
        } catch (Exception e) {
            key = null;
        }

        return key;
    }
    /**
     * @brief Encrypt data with RSA private key
     *
     * @param data Data to encrypt
     * @param key RSA private key
     *
     * @return encrypted data
     */
    public static byte[] rsaEncrypt(byte[] data, PrivateKey key) {

        byte[] encrypted = null;
        Cipher cipher;
        try {
            // PKCS#1 v1.5 padding leaves room for at most the modulus length minus 11 bytes. With
            // a 512-bit key that is 64 - 11 = 53 bytes of data.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encrypted = cipher.doFinal(data);
        } catch (Exception e) {
            // Unlike the AES methods, the RSA cipher methods print the stack trace before
            // returning null.
            e.printStackTrace();
            encrypted = null;
        }

        return encrypted;
    }

    /**
     * @brief Decrypt data with RSA public key
     *
     * @param encrypted Encrypted data to decrypt
     * @param key RSA public key
     *
     * @return decrypted data
     */
    public static byte[] rsaDecrypt(byte[] encrypted, PublicKey key) {

        byte[] data = null;
        Cipher cipher;
        try {
            // This reverses rsaEncrypt with the matching public key. The result is only the
            // unpadded payload, so its length can be shorter than the input block.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, key);
            data = cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    /**
     * @brief Convert byte array to String
     * 
     * @param b byte array
     * 
     * @return string
     */
    public static String byteArrayToHexString(byte[] b) {
        
        StringBuffer sb = new StringBuffer();
        String stmp = "";
        int i = 0;
        for (i = 0; i < b.length; i++) {
            // Long.toString drops leading zeros, so bytes below 0x10 get an explicit "0". For
            // example, 0x0A becomes "0a", and the output is always lowercase with two characters
            // per byte.
            if ((b[i] & 0xFF) < 0x10)
                sb.append("0");
            stmp = Long.toString(b[i] & 0xFF, 16);
            sb.append(stmp);
        }

        return sb.toString();
    }

    /**
     * @brief Convert String to byte array
     * 
     * @param s String
     * 
     * @return byte array
     */
    public static final byte[] hexStringToByteArray(String s) {
        // Each byte comes from two hex digits, so s must have an even length. The result has
        // s.length()/2 bytes.
        byte[] b = new byte[s.length() / 2];
        int i = 0;
        for (int j = 0; j < s.length(); ) {
            int index = j + 1;
            // The first digit becomes the high nibble. For "3f", 3 << 4 gives 0x30, and adding 0xF
            // gives 0x3F. Character.digit accepts both cases.
            b[i] = (byte) (Character.digit(s.charAt(j), 16) << 4);
            b[i] += (byte) Character.digit(s.charAt(index++), 16);
            j = index;
            i++;
        }
        return b;
    }
    
}
