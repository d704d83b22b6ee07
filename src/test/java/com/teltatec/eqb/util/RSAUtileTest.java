/*
 * Checks RSAUtile.decrypt on data made by RSA private-key encryption of UTF-8 text in 117-byte
 * blocks, joined and Base64-encoded. The matching Base64 public key must give back the text, and
 * another pair's public key must give an empty string.
 */
package com.teltatec.eqb.util;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RSAUtileTest {

    @Test
    public void undoesTextLongerThanOneBlockAndGivesNothingUnderAnotherKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair platform = generator.generateKeyPair();
        StringBuilder text = new StringBuilder();
        // 22 rounds of 14 characters give 308 characters. Each round is 22 UTF-8 bytes (four
        // 3-byte characters and ten digits), so the text is 484 bytes, which the loop below cuts
        // into four 117-byte blocks and one 16-byte block.
        while (text.length() < 300) {
            text.append("协议密钥0123456789");
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, platform.getPrivate());
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // 117 is the most PKCS#1 padding lets a 1024-bit key take (128 bytes minus 11). The cut at
        // byte 117 falls inside a 3-byte character, so decrypt must join the blocks before
        // decoding UTF-8.
        for (int i = 0; i < bytes.length; i += 117) {
            encrypted.write(cipher.doFinal(bytes, i, Math.min(117, bytes.length - i)));
        }
        String data = Base64.encodeToString(encrypted.toByteArray(), Base64.DEFAULT);

        assertEquals(text.toString(), RSAUtile.decrypt(data, Base64.encodeToString(platform.getPublic().getEncoded(), Base64.DEFAULT)));
        String otherKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
        // A public key from the other pair fails the padding check, so this asserts that decrypt
        // turns that failure into an empty string rather than throwing.
        assertEquals("", RSAUtile.decrypt(data, otherKey));
    }
}
