package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The content cipher: bytes XORed with a SHA-256 key stream (block i is SHA-256 of the key and i).
 * Applying it twice with the same key gives the input back, so it both encrypts and decrypts.
 */
public class BookDecryptor {
    private final byte[] key;

    public BookDecryptor(String key) {
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] decrypt(byte[] data) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // Empty input returns an empty array without hashing.
            byte[] out = new byte[data.length];
            byte[] block = null;
            for (int i = 0; i < data.length; i++) {
                // A new key block starts every 32 bytes, the digest length. For example, byte 70
                // uses block 2 at offset 6. The counter is 4 bytes, high byte first.
                if (i % 32 == 0) {
                    sha.update(key);
                    int n = i / 32;
                    sha.update(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
                    // digest() resets the MessageDigest, so each block hashes only the key and its
                    // own counter.
                    block = sha.digest();
                }
                out[i] = (byte) (data[i] ^ block[i % 32]);
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
