/*
 * Runs Crypt's static helpers under Robolectric. The tests check AES round trips with and without
 * an IV, null results for a wrong key or IV size, RSA with a private key for encryption and a
 * public key for decryption, and hex conversion both ways.
 */
package net.fentarel.defaultapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptTest {

    /**
     * The 64 hex digits give a 32-byte key, which the tests below treat as a valid AES key.
     */
    private static final byte[] KEY = Crypt.hexStringToByteArray("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");

    @Test
    public void aesRoundTripsWithAndWithoutIv() {
        // Without an IV the text is exactly 16 bytes, one AES block, while the IV case below uses
        // 18 bytes, which is not a multiple of the block size.
        byte[] block = "sixteen byte blk".getBytes();
        assertArrayEquals(block, Crypt.aesDecrypt(Crypt.aesEncrypt(block, KEY, null), KEY, null));
        byte[] iv = new byte[16];
        byte[] text = "any length of text".getBytes();
        assertArrayEquals(text, Crypt.aesDecrypt(Crypt.aesEncrypt(text, KEY, iv), KEY, iv));
    }

    @Test
    public void aesRefusesBadKeyOrIvLength() {
        // A 10-byte key matches none of the AES key sizes (16, 24 or 32), and an 8-byte IV is not
        // the 16-byte block size; either must give null rather than an exception.
        assertNull(Crypt.aesEncrypt(new byte[16], new byte[10], null));
        assertNull(Crypt.aesDecrypt(new byte[16], KEY, new byte[8]));
    }

    @Test
    public void rsaPrivateEncryptPublicDecrypt() {
        KeyPair pair = Crypt.generateRsaKeyPair(512, BigInteger.valueOf(65537));
        RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        byte[] data = "thirty-two bytes of header data!".getBytes();
        // Both keys are rebuilt from modulus and exponent through Crypt's factories, so the test
        // covers those as well as the cipher itself.
        byte[] enc = Crypt.rsaEncrypt(data, Crypt.generateRsaPrivateKey(priv.getModulus(), priv.getPrivateExponent()));
        // RSA output is as long as the modulus: a 512-bit key gives 512 / 8 = 64 bytes for the
        // 32-byte input.
        assertEquals(64, enc.length);
        assertArrayEquals(data, Crypt.rsaDecrypt(enc, Crypt.generateRsaPublicKey(pub.getModulus(), pub.getPublicExponent())));
    }

    @Test
    public void hexRoundTrips() {
        // Hex is two lower-case digits per byte and keeps leading zeros, so 0x00, 0x0a and 0xff
        // give "000aff".
        assertArrayEquals(new byte[] {0x00, 0x0a, (byte) 0xff}, Crypt.hexStringToByteArray("000aff"));
        assertEquals("000aff", Crypt.byteArrayToHexString(new byte[] {0x00, 0x0a, (byte) 0xff}));
    }
}
