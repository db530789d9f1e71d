package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of an encrypted store. Every block but the header and the users block is kept
 * encrypted in the file (cipherType in CBC mode, the IV made from the block id); the store key
 * comes from the key given to encrypt, and each user with STARTUP rights keeps it wrapped under
 * a key made from the user's password.
 */
class BlockCipher {
  static final String DEFAULT_TYPE = "AES";
  private static final int ITERATIONS = 10000, KEY_LENGTH = 16;

  private final SecretKeySpec key, ivKey;
  private final Cipher cipher, ivCipher;
  private final byte[] out;

  BlockCipher(String type, byte[] storeKey, int blockSize) {
    try {
      key = new SecretKeySpec(storeKey, type);
      // The IV key is the first storeKey.length bytes of the SHA-256 digest of the store key. It
      // differs from the store key, and the store key may be at most the 32 bytes of the digest.
      byte[] k = MessageDigest.getInstance("SHA-256").digest(storeKey);
      ivKey = new SecretKeySpec(k, 0, storeKey.length, type);
      // There is no padding, so the block size must be a whole number of cipher blocks; this is
      // checked below.
      cipher = Cipher.getInstance(type + "/CBC/NoPadding");
      // Used only for the IV: one cipher block holding the block id, encrypted under ivKey. Each
      // block gets its own IV, the same one every time it is written.
      ivCipher = Cipher.getInstance(type + "/ECB/NoPadding");
      ivCipher.init(Cipher.ENCRYPT_MODE, ivKey);
      if (blockSize % cipher.getBlockSize() != 0) {
        DataStoreException.throwStoreOperationUnsupported();
      }
    }
    catch (GeneralSecurityException ex) {
      throw fail(ex);
    }
    // encrypt returns this buffer, so its result holds only until the next encrypt or decrypt.
    out = new byte[blockSize];
  }

  private static DataSetException fail(Exception ex) {
    DataSetException.throwExceptionChain(ex);
    return null;
  }

  /** A new store key made from secret. */
  static byte[] newKey(char[] secret) {
    byte[] salt = new byte[16];
    // The salt is random and not returned, so the same secret gives a different store key every
    // time.
    new java.security.SecureRandom().nextBytes(salt);
    return derive(secret, salt);
  }

  /** The key that wraps the store key for the password of a user with this salt. */
  static byte[] userKey(char[] password, byte[] salt) {
    return derive(password, salt);
  }

  private static byte[] derive(char[] secret, byte[] salt) {
    try {
      // A null secret is taken as empty. The result is KEY_LENGTH (16) bytes long.
      PBEKeySpec spec = new PBEKeySpec(secret == null ? new char[0] : secret, salt, ITERATIONS,
                                       KEY_LENGTH * 8);
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }
    catch (GeneralSecurityException ex) {
      throw fail(ex);
    }
  }

  static byte[] wrap(byte[] storeKey, String type, byte[] userKey) {
    try {
      Cipher c = Cipher.getInstance("AESWrap");
      // The user key wraps the store key with AES whatever the type of the store key.
      c.init(Cipher.WRAP_MODE, new SecretKeySpec(userKey, "AES"));
      return c.wrap(new SecretKeySpec(storeKey, type));
    }
    catch (GeneralSecurityException ex) {
      throw fail(ex);
    }
  }

  /** The store key, or null when userKey does not open wrapped. */
  static byte[] unwrap(byte[] wrapped, String type, byte[] userKey) {
    try {
      Cipher c = Cipher.getInstance("AESWrap");
      c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(userKey, "AES"));
      return c.unwrap(wrapped, type, Cipher.SECRET_KEY).getEncoded();
    }
    catch (GeneralSecurityException ex) {
      // A wrong password and any other failure alike give null, which callers must check.
      return null;
    }
  }

  /** Whether block id is kept encrypted: all but the header and the users block. */
  static boolean covers(int id) {
    return id != 0 && id != DataStore.USERS_BLOCK;
  }

  private IvParameterSpec iv(int id) throws GeneralSecurityException {
    byte[] b = new byte[cipher.getBlockSize()];
    // The id is packed at the start of an otherwise zero cipher block.
    Packer.packInt(b, 0, id);
    return new IvParameterSpec(ivCipher.doFinal(b));
  }

  /** Decrypts block id as read from the file; a block never written (all zeros) stays so. */
  final void decrypt(int id, byte[] b) {
    if (!covers(id)) {
      return;
    }
    int i = 0;
    // A block of all zeros is left as it is, so parts of the file never written read as zeros.
    while (i < out.length && b[i] == 0) {
      ++i;
    }
    if (i == out.length) {
      return;
    }
    try {
      cipher.init(Cipher.DECRYPT_MODE, key, iv(id));
      cipher.doFinal(b, 0, out.length, out, 0);
      System.arraycopy(out, 0, b, 0, out.length);
    }
    catch (GeneralSecurityException ex) {
      throw fail(ex);
    }
  }

  /** Block id encrypted for the file, in a buffer of this cipher (b is left as it is). */
  final byte[] encrypt(int id, byte[] b) {
    if (!covers(id)) {
      // Blocks that are not covered are returned as the same array, unencrypted.
      return b;
    }
    try {
      cipher.init(Cipher.ENCRYPT_MODE, key, iv(id));
      cipher.doFinal(b, 0, out.length, out, 0);
      return out;
    }
    catch (GeneralSecurityException ex) {
      throw fail(ex);
    }
  }
}
