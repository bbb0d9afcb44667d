/*
 * Tests ND's RC4 and DESede support. Key generators must create keys in the HSM, and key factories
 * must import raw bytes and pick the algorithm id from the key length. Ciphers are compared byte
 * for byte with SunJCE using the same raw key, in ECB and CBC with PKCS5, no padding and zero
 * padding. Further tests cover streaming update and doFinal, re-init, keys from other providers,
 * HSM failures raised as exceptions, output offsets and refused inputs. ndKey turns raw bytes into
 * an ND key, and run does one complete operation on a new Cipher.
 */
package br.com.teldalin.provider.netdfence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SymmetricTest extends NDTestSupport
{
	/**
	 * 24 ASCII bytes make a three-key DESede key; their first 16 serve as the RC4 key and the
	 * two-key DESede key.
	 */
	private static final byte[] KEY24 = "0123456789abcdefghijklmn".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] OTHER_KEY24 = "nmlkjihgfedcba9876543210".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Eight bytes, the DES block size, as CBC needs.
	 */
	private static final byte[] IV = {1, 2, 3, 4, 5, 6, 7, 8};
	/**
	 * 21 bytes, not a multiple of 8, so PKCS5 pads to 24 and the NoPadding cases need pbBlocks
	 * instead.
	 */
	private static final byte[] TEXT = "twenty-one bytes here".getBytes(StandardCharsets.US_ASCII);

	/**
	 * translateKey on a SecretKeySpec brings the raw bytes into ND's key type.
	 */
	private static SecretKey ndKey(String szAlg, byte[] pbKey) throws Exception
	{
		return SecretKeyFactory.getInstance(szAlg, "ND").translateKey(new SecretKeySpec(pbKey, szAlg));
	}

	private static byte[] run(String szTransformation, String szProvider, int nMode, Key key, byte[] pbIV, byte[] pbData) throws Exception
	{
		Cipher c = Cipher.getInstance(szTransformation, szProvider);
		if (null == pbIV)
			c.init(nMode, key);
		else
			c.init(nMode, key, new IvParameterSpec(pbIV));
		return c.doFinal(pbData);
	}

	@Test
	public void keyGeneratorsMakeKeysInTheHsm() throws Exception
	{
		// Each row is the algorithm, the key size in bits, and the algorithm id the key must
		// report: RC4 128 gives 10, DESede 112 gives 2, and DESede 168 gives 3.
		Object[][] cases = {{"RC4", 128, 10}, {"DESede", 112, 2}, {"DESede", 168, 3}};
		for (Object[] c : cases)
		{
			KeyGenerator kg = KeyGenerator.getInstance((String) c[0], "ND");
			kg.init((Integer) c[1]);
			ND_SymKey key = (ND_SymKey) kg.generateKey();

			assertEquals(c[0], key.getAlgorithm());
			assertEquals(c[2], key.getM_nAlgId());
			// The generated key must exist as a file, named by its key id, in the store folder.
			assertTrue(new java.io.File(s_Store, key.getM_szKeyId()).isFile());
		}
		try
		{
			// A 256-bit RC4 key size is refused at init.
			KeyGenerator.getInstance("RC4", "ND").init(256);
			fail();
		}
		catch (InvalidParameterException e)
		{
		}
	}

	@Test
	public void keyFactoriesImportKeysByLength() throws Exception
	{
		// The id follows the byte length: 16 bytes of RC4 give 10, 24 bytes of DESede give 3, and
		// 16 bytes of DESede give 2.
		assertEquals(10, ((ND_SymKey) ndKey("RC4", Arrays.copyOf(KEY24, 16))).getM_nAlgId());
		assertEquals(3, ((ND_SymKey) ndKey("DESede", KEY24)).getM_nAlgId());
		ND_SymKey twoKey = (ND_SymKey) ndKey("DESede", Arrays.copyOf(KEY24, 16));
		assertEquals(2, twoKey.getM_nAlgId());
		// A two-key DESede key encodes back to its 16 original bytes, not an expanded 24.
		assertArrayEquals(Arrays.copyOf(KEY24, 16), twoKey.getEncoded());
		// KeyFactory.translateKey imports the same way as SecretKeyFactory.
		ND_SymKey fromKeyFactory = (ND_SymKey) KeyFactory.getInstance("DESede", "ND").translateKey(new SecretKeySpec(KEY24, "DESede"));
		assertEquals(3, fromKeyFactory.getM_nAlgId());

		// A 24-byte RC4 key and a 20-byte DESede key are refused with InvalidKeyException.
		for (Object[] c : new Object[][] {{"RC4", 24}, {"DESede", 20}})
		{
			try
			{
				ndKey((String) c[0], Arrays.copyOf(KEY24, (Integer) c[1]));
				fail(c[0] + " " + c[1]);
			}
			catch (InvalidKeyException e)
			{
			}
		}
	}

	@Test
	public void rc4EncryptsAsTheJdkDoes() throws Exception
	{
		byte[] pbKey = Arrays.copyOf(KEY24, 16);
		SecretKey key = ndKey("RC4", pbKey);
		// SunJCE names the algorithm ARCFOUR, so the JDK key and transformation use that name.
		byte[] pbExpected = run("ARCFOUR", "SunJCE", Cipher.ENCRYPT_MODE, new SecretKeySpec(pbKey, "ARCFOUR"), null, TEXT);

		assertArrayEquals(pbExpected, run("RC4", "ND", Cipher.ENCRYPT_MODE, key, null, TEXT));
		assertArrayEquals(TEXT, run("RC4", "ND", Cipher.DECRYPT_MODE, key, null, pbExpected));

		Cipher c = Cipher.getInstance("RC4", "ND");
		c.init(Cipher.DECRYPT_MODE, key);
		// As a stream cipher, RC4 returns all 5 bytes from update at once; doFinal supplies the
		// other 16, copied in at offset 5.
		byte[] pbFirst = c.update(pbExpected, 0, 5);
		byte[] pbOut = Arrays.copyOf(pbFirst, TEXT.length);
		System.arraycopy(c.doFinal(pbExpected, 5, pbExpected.length - 5), 0, pbOut, 5, TEXT.length - 5);
		assertArrayEquals(TEXT, pbOut);

		// Less than a block into an output buffer goes through as well.
		c.init(Cipher.DECRYPT_MODE, key);
		pbOut = new byte[TEXT.length];
		// update into a buffer returns how many bytes it wrote, and doFinal continues writing from
		// that offset.
		int nFirst = c.update(pbExpected, 0, 5, pbOut, 0);
		c.doFinal(pbExpected, 5, pbExpected.length - 5, pbOut, nFirst);
		assertArrayEquals(TEXT, pbOut);

		// A new init drops what an update left open under another key.
		c.init(Cipher.ENCRYPT_MODE, ndKey("RC4", Arrays.copyOf(OTHER_KEY24, 16)));
		c.update(TEXT);
		c.init(Cipher.ENCRYPT_MODE, key);
		assertArrayEquals(pbExpected, c.doFinal(TEXT));

		// A key from another provider goes to SunJCE.
		assertArrayEquals(pbExpected, run("RC4", "ND", Cipher.ENCRYPT_MODE, new SecretKeySpec(pbKey, "RC4"), null, TEXT));
	}

	@Test
	public void desedeEncryptsAsTheJdkDoes() throws Exception
	{
		SecretKey key = ndKey("DESede", KEY24);
		SecretKeySpec jdkKey = new SecretKeySpec(KEY24, "DESede");
		// TEXT zero-filled to 24 bytes, three whole DES blocks, for the NoPadding cases.
		byte[] pbBlocks = Arrays.copyOf(TEXT, 24);
		// Each row is the transformation, the IV (null for ECB), and the plaintext.
		Object[][] cases = {
			{"DESede/ECB/PKCS5Padding", null, TEXT}, {"DESede/CBC/PKCS5Padding", IV, TEXT},
			{"DESede/ECB/NoPadding", null, pbBlocks}, {"DESede/CBC/NoPadding", IV, pbBlocks},
		};
		for (Object[] c : cases)
		{
			String szTransformation = (String) c[0];
			byte[] pbExpected = run(szTransformation, "SunJCE", Cipher.ENCRYPT_MODE, jdkKey, (byte[]) c[1], (byte[]) c[2]);

			assertArrayEquals(szTransformation, pbExpected, run(szTransformation, "ND", Cipher.ENCRYPT_MODE, key, (byte[]) c[1], (byte[]) c[2]));
			assertArrayEquals(szTransformation, (byte[]) c[2], run(szTransformation, "ND", Cipher.DECRYPT_MODE, key, (byte[]) c[1], pbExpected));
		}

		// Zero padding: the JDK's NoPadding over the zero-padded text.
		byte[] pbZero = run("DESede/CBC/ZeroPadding", "ND", Cipher.ENCRYPT_MODE, key, IV, TEXT);
		// The match shows zero padding extends the 21 bytes with three zero bytes to 24 before
		// encrypting.
		assertArrayEquals(run("DESede/CBC/NoPadding", "SunJCE", Cipher.ENCRYPT_MODE, jdkKey, IV, pbBlocks), pbZero);
		// Decryption strips trailing zero bytes; TEXT ends in e, a non-zero byte, so exactly 21
		// bytes come back.
		assertArrayEquals(TEXT, run("DESede/CBC/ZeroPadding", "ND", Cipher.DECRYPT_MODE, key, IV, pbZero));

		// A JDK DESede key is imported into the HSM by the cipher.
		assertArrayEquals(run("DESede/ECB/PKCS5Padding", "SunJCE", Cipher.ENCRYPT_MODE, jdkKey, null, TEXT), run("DESede/ECB/PKCS5Padding", "ND", Cipher.ENCRYPT_MODE, jdkKey, null, TEXT));
	}

	@Test
	public void otherProvidersKeysGoToSunJceWithTheirIvForEveryOperation() throws Exception
	{
		byte[] pbKey = Arrays.copyOf(KEY24, 16);
		Cipher c = Cipher.getInstance("RC4", "ND");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pbKey, "RC4"));
		byte[] pbFirst = c.doFinal(TEXT);
		// Two doFinal calls with the same JDK RC4 key give the same bytes, so each operation
		// restarts the keystream instead of continuing it.
		assertArrayEquals(pbFirst, c.doFinal(TEXT));

		// After an HSM AES key, an AES key of another provider goes to SunJCE.
		SecretKeySpec aes = new SecretKeySpec(pbKey, "AES");
		// 16 bytes, the AES block size.
		byte[] pbIV = Arrays.copyOf(KEY24, 16);
		c = Cipher.getInstance("DESede/CBC/PKCS5Padding", "ND");
		// First init with an HSM key of algorithm id 7; the re-init below must then send the JDK
		// AES key and its IV to SunJCE, even though the Cipher was requested as
		// DESede/CBC/PKCS5Padding.
		c.init(Cipher.ENCRYPT_MODE, new ND_SymKey(null, 7, 0, null, ND_SymKey.GENERATE_NEW_KEY, null));
		c.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(pbIV));
		assertArrayEquals(TEXT, c.doFinal(run("AES/CBC/PKCS5Padding", "SunJCE", Cipher.ENCRYPT_MODE, aes, pbIV, TEXT)));
	}

	@Test
	public void hsmFailuresAreThrownNotReturnedAsData() throws Exception
	{
		byte[] pbCipher = run("DESede/CBC/PKCS5Padding", "ND", Cipher.ENCRYPT_MODE, ndKey("DESede", KEY24), IV, TEXT);
		try
		{
			// Decrypting with the wrong key must raise BadPaddingException rather than return the
			// garbled bytes as data.
			run("DESede/CBC/PKCS5Padding", "ND", Cipher.DECRYPT_MODE, ndKey("DESede", OTHER_KEY24), IV, pbCipher);
			fail("wrong key");
		}
		catch (BadPaddingException e)
		{
		}

		ND_SymKey removed = (ND_SymKey) KeyGenerator.getInstance("DESede", "ND").generateKey();
		// Deleting the key's file removes it from the HSM while the Java key object survives.
		new java.io.File(s_Store, removed.getM_szKeyId()).delete();
		try
		{
			// Using the removed key raises ProviderException.
			run("DESede/CBC/PKCS5Padding", "ND", Cipher.ENCRYPT_MODE, removed, IV, TEXT);
			fail("key no longer in the HSM");
		}
		catch (ProviderException e)
		{
		}
	}

	@Test
	public void desedeDecryptsIntoAnOutputBufferAtItsOffset() throws Exception
	{
		SecretKey key = ndKey("DESede", KEY24);
		byte[] pbCipher = run("DESede/CBC/PKCS5Padding", "ND", Cipher.ENCRYPT_MODE, key, IV, TEXT);
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding", "ND");
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
		byte[] pbOut = new byte[40];

		// doFinal returns the plaintext length, 21 rather than the 24 ciphertext bytes, and writes
		// those bytes starting at offset 7; the 40-byte buffer leaves room for all of them.
		assertEquals(TEXT.length, c.doFinal(pbCipher, 0, pbCipher.length, pbOut, 7));
		assertArrayEquals(TEXT, Arrays.copyOfRange(pbOut, 7, 7 + TEXT.length));
	}

	@Test
	public void desedeRefusesPartialBlocksWithoutPaddingAndOtherKeys() throws Exception
	{
		try
		{
			// 21 bytes with NoPadding are not whole blocks, so IllegalBlockSizeException is
			// raised.
			run("DESede/ECB/NoPadding", "ND", Cipher.ENCRYPT_MODE, ndKey("DESede", KEY24), null, TEXT);
			fail();
		}
		catch (IllegalBlockSizeException e)
		{
		}
		try
		{
			// An AES SecretKeySpec given to a freshly created DESede cipher is refused with
			// InvalidKeyException.
			Cipher.getInstance("DESede/ECB/PKCS5Padding", "ND").init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY24, 16), "AES"));
			fail();
		}
		catch (InvalidKeyException e)
		{
		}
	}
}
