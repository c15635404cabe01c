/*
 * Supplies identicon hashes from a java.security MessageDigest chosen by algorithm name, failing
 * at construction with IllegalArgumentException when the platform lacks that algorithm.
 */
package com.bridelor.widgets.identicons;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigestHashGenerator implements HashGeneratorInterface {

    private final MessageDigest mDigest;

    public MessageDigestHashGenerator(String algorithm) {
        try {
            mDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public byte[] generate(String input) {
        // digest() resets the shared instance after each call; the fixed UTF-8 encoding keeps one
        // name's bytes the same on every device.
        return mDigest.digest(input.getBytes(Charset.forName("UTF-8")));
    }
}
