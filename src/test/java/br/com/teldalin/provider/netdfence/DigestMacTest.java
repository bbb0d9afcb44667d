/*
 * Checks the ND digests and HMACs against the JDK's SUN and SunJCE results for the same input. The
 * input is fed whole, in pieces and in 7000-byte chunks. The tests also cover reset, the empty
 * message, a short output buffer and an HSM failure.
 */
package br.com.teldalin.provider.netdfence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.ProviderException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DigestMacTest extends NDTestSupport
{
	private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
	private static final String[] DIGESTS = {"MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
	private static final String[] MACS = {"HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512"};

	@Test
	public void hmacsEqualTheJdks() throws Exception
	{
		// One key, labelled HmacSHA256, serves every MAC algorithm in both providers.
		SecretKeySpec key = new SecretKeySpec("a mac key".getBytes(StandardCharsets.US_ASCII), "HmacSHA256");
		for (String szAlg : MACS)
		{
			Mac jdk = Mac.getInstance(szAlg, "SunJCE");
			jdk.init(key);
			byte[] pbExpected = jdk.doFinal(ABC);

			Mac mac = Mac.getInstance(szAlg, "ND");
			mac.init(key);
			mac.update(ABC[0]);
			// One byte, then offset 1 with length 2: the pieces must give the same MAC as the
			// whole of "abc".
			mac.update(ABC, 1, 2);
			assertArrayEquals(szAlg, pbExpected, mac.doFinal());
			// The first doFinal must leave the Mac ready again, so a second doFinal over "abc"
			// gives the same value.
			assertArrayEquals(szAlg, pbExpected, mac.doFinal(ABC));
			assertEquals(szAlg, jdk.getMacLength(), mac.getMacLength());
		}
	}

	@Test
	public void digestsEqualTheJdks() throws Exception
	{
		byte[] pbLarge = new byte[100000];
		for (int i = 0; i < pbLarge.length; i++)
			pbLarge[i] = (byte) (i * 31);
		for (String szAlg : DIGESTS)
		{
			MessageDigest jdk = MessageDigest.getInstance(szAlg, "SUN");
			MessageDigest md = MessageDigest.getInstance(szAlg, "ND");

			md.update(ABC[0]);
			md.update(ABC, 1, 2);
			assertArrayEquals(szAlg, jdk.digest(ABC), md.digest());
			for (int nOffset = 0; nOffset < pbLarge.length; nOffset += 7000)
				md.update(pbLarge, nOffset, Math.min(7000, pbLarge.length - nOffset));
			assertArrayEquals(szAlg, jdk.digest(pbLarge), md.digest());
			assertEquals(szAlg, jdk.getDigestLength(), md.getDigestLength());
		}
	}

	@Test
	public void resetDropsWhatWasGivenAndTheEmptyMessageHasItsDigest() throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256", "ND");
		md.update(ABC);
		md.reset();
		// After reset, md must give the digest of the empty message.
		assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(), md.digest());
	}

	@Test
	public void aDigestTheHsmCannotGiveIsRefused() throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256", "ND");
		// An empty password makes the HSM digest fail. The finally restores the shared password,
		// and the same md must then work.
		ConfigurationBag.getInstance().setPassword("");
		try
		{
			md.digest(ABC);
			fail();
		}
		catch (ProviderException e)
		{
		}
		finally
		{
			ConfigurationBag.getInstance().setPassword("secret");
		}
		assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(ABC), md.digest(ABC));
	}

	@Test
	public void digestIntoAShortBufferIsRefused() throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1", "ND");
		md.update(ABC);
		byte[] pbOut = new byte[30];
		try
		{
			// SHA-1 needs 20 bytes, so a length of 16 is refused. Offset 10 with length 20 ends
			// exactly at the end of the 30-byte buffer.
			md.digest(pbOut, 0, 16);
			fail();
		}
		catch (DigestException e)
		{
		}
		md.update(ABC);
		assertEquals(20, md.digest(pbOut, 10, 20));
	}
}
