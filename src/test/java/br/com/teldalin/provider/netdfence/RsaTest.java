/*
 * Tests RSA key generation, signing and verifying through the "ND" provider, often cross-checked
 * with the JDK's SunRsaSign. The helpers generate, sign and verify each run a full
 * init-update-finish cycle, so every call starts a fresh operation on the Signature it is given.
 * nd builds an ND Signature, and pss builds the parameter spec that PSS checks compare against.
 * The tests cover key size selection, the exportability setting, keys opened and removed by name,
 * signature state after a re-init or a failed sign, PKCS#1 and PSS over six hashes, RSASSA-PSS
 * parameters and the empty message.
 */
package br.com.teldalin.provider.netdfence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

public class RsaTest extends NDTestSupport
{
	private static final byte[] DATA = "a message".getBytes(StandardCharsets.UTF_8);
	private static final byte[] OTHER = "another message".getBytes(StandardCharsets.UTF_8);
	/**
	 * Joined with withRSA or withRSA/PSS to form algorithm names; for example, SHA224 gives
	 * SHA224withRSA and SHA224withRSA/PSS.
	 */
	private static final String[] HASHES = {"MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};

	private static KeyPair generate(int nBits) throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "ND");
		kpg.initialize(nBits);
		return kpg.generateKeyPair();
	}

	/**
	 * One Signature can be passed to both sign and verify, because initSign and initVerify each
	 * reset it.
	 */
	private static byte[] sign(Signature s, PrivateKey key, byte[] pbData) throws Exception
	{
		s.initSign(key);
		s.update(pbData);
		return s.sign();
	}

	private static boolean verify(Signature s, PublicKey key, byte[] pbData, byte[] pbSignature) throws Exception
	{
		s.initVerify(key);
		s.update(pbData);
		return s.verify(pbSignature);
	}

	private static Signature nd(String szAlg) throws Exception
	{
		return Signature.getInstance(szAlg, "ND");
	}

	/**
	 * The salt length is in bytes; the trailer field 1 is the standard PSS trailer.
	 */
	private static PSSParameterSpec pss(String szDigest, String szMgfDigest, int nSalt)
	{
		return new PSSParameterSpec(szDigest, "MGF1", new MGF1ParameterSpec(szMgfDigest), nSalt, 1);
	}

	@Test
	public void generatesKeyPairAndSignsWithSha256() throws Exception
	{
		KeyPair kp = generate(1024);

		byte[] pbSignature = sign(nd("SHA256withRSA"), kp.getPrivate(), DATA);

		assertTrue(verify(nd("SHA256withRSA"), kp.getPublic(), DATA, pbSignature));
		assertFalse(verify(nd("SHA256withRSA"), kp.getPublic(), OTHER, pbSignature));
	}

	@Test
	public void keySizeFollowsInitializeAndAnUnknownSizeIsRefused() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "ND");
		kpg.initialize(2048);
		try
		{
			// A size the provider does not support is refused with InvalidParameterException.
			kpg.initialize(1000);
			fail();
		}
		catch (InvalidParameterException e)
		{
		}
		// The refused call left the earlier 2048-bit setting in place, so the modulus length here
		// is 2048.
		KeyPair kp = kpg.generateKeyPair();

		assertEquals(2048, ((RSAPublicKey) kp.getPublic()).getModulus().bitLength());
		assertEquals(((RSAPublicKey) kp.getPublic()).getModulus(), ((ND_RSAPrivateKey) kp.getPrivate()).getModulus());
	}

	@Test
	public void privateKeyIsExportedOnlyWhenTheSettingAllowsIt() throws Exception
	{
		// By default the private key's encoding is empty, so no key material leaves the HSM.
		assertEquals(0, generate(1024).getPrivate().getEncoded().length);

		// The setting lives in the ConfigurationBag singleton, so it is turned off again right
		// after one generation to keep other tests in this JVM on non-exportable keys.
		ConfigurationBag.getInstance().setCreateExportableAsymKeys(true);
		KeyPair kp = generate(1024);
		ConfigurationBag.getInstance().setCreateExportableAsymKeys(false);

		// The exported bytes must be a PKCS#8 RSA CRT key that SunRsaSign parses, with the same
		// modulus as the public key.
		RSAPrivateCrtKey jdkKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
		assertEquals(((RSAPublicKey) kp.getPublic()).getModulus(), jdkKey.getModulus());
	}

	@Test
	public void opensAKeyByNameAndRemovesIt() throws Exception
	{
		ND_RSAPrivateKey made = new ND_RSAPrivateKey("rsa-by-name", 5, 0, (ND_ConnectionParams) null);

		// The two-argument constructor opens the stored key by name instead of creating one; the
		// matching modulus shows it found the key made above.
		ND_RSAPrivateKey opened = new ND_RSAPrivateKey("rsa-by-name", null);
		assertEquals(made.getModulus(), opened.getModulus());
		assertTrue(verify(nd("SHA1withRSA"), opened.getPublicKey(), DATA, sign(nd("SHA1withRSA"), opened, DATA)));

		// removeKey returns 0 on success.
		assertEquals(0, opened.removeKey());
		// After removal, opening the name fails with ProviderException, the same as a name that
		// never existed.
		for (String szName : new String[] {"rsa-by-name", "no-such-key"})
		{
			try
			{
				new ND_RSAPrivateKey(szName, null);
				fail(szName);
			}
			catch (ProviderException e)
			{
			}
		}
	}

	@Test
	public void aNewInitOrAFailedSignStartsTheNextSignatureAfresh() throws Exception
	{
		ND_RSAPrivateKey key = new ND_RSAPrivateKey("signed-again", 5, 0, (ND_ConnectionParams) null);
		Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		Signature s = nd("SHA256withRSA");
		s.initSign(key);
		s.update(OTHER);
		// A second initSign drops the OTHER bytes already fed in, so the signature covers DATA
		// alone.
		s.initSign(key);
		s.update(DATA);
		assertTrue(verify(jdk, key.getPublicKey(), DATA, s.sign()));

		// The key leaves the HSM between update and sign, then a new one takes its name.
		s.update(OTHER);
		key.removeKey();
		try
		{
			// The removed key makes sign throw SignatureException instead of producing a
			// signature.
			s.sign();
			fail();
		}
		catch (SignatureException e)
		{
		}
		ND_RSAPrivateKey again = new ND_RSAPrivateKey("signed-again", 5, 0, (ND_ConnectionParams) null);
		// After the failed sign, the OTHER bytes fed before it are dropped, and the new key found
		// under the same name signs; verifying with again's public key checks both points.
		s.update(DATA);
		assertTrue(verify(jdk, again.getPublicKey(), DATA, s.sign()));
	}

	@Test
	public void pkcs1SignaturesVerifyThroughNdAndTheJdk() throws Exception
	{
		KeyPair kp = generate(1024);
		// The public key re-parsed by SunRsaSign from its X.509 encoding, so ND is also checked
		// with a key object it did not create.
		PublicKey jdkPublic = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
		for (String szHash : HASHES)
		{
			String szAlg = szHash + "withRSA";
			byte[] pbSignature = sign(nd(szAlg), kp.getPrivate(), DATA);

			assertTrue(szAlg, verify(nd(szAlg), kp.getPublic(), DATA, pbSignature));
			assertTrue(szAlg, verify(nd(szAlg), jdkPublic, DATA, pbSignature));
			// The JDK verifies ND's PKCS#1 v1.5 signature, so the encoding matches the standard
			// one for each hash.
			assertTrue(szAlg, verify(Signature.getInstance(szAlg, "SunRsaSign"), jdkPublic, DATA, pbSignature));
			assertFalse(szAlg, verify(nd(szAlg), kp.getPublic(), OTHER, pbSignature));
		}
	}

	@Test
	public void pssSignaturesVerifyThroughNdAndTheJdk() throws Exception
	{
		// SHA-512 with a 64-byte salt needs more than 1024 bits.
		KeyPair kp = generate(2048);
		for (String szHash : HASHES)
		{
			String szAlg = szHash + "withRSA/PSS";
			byte[] pbSignature = sign(nd(szAlg), kp.getPrivate(), DATA);

			assertTrue(szAlg, verify(nd(szAlg), kp.getPublic(), DATA, pbSignature));
			assertFalse(szAlg, verify(nd(szAlg), kp.getPublic(), OTHER, pbSignature));
		}

		// ND's SHA256withRSA/PSS must match the JDK's RSASSA-PSS with SHA-256, MGF1 over SHA-256
		// and a 32-byte salt, a salt as long as the digest.
		Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
		jdk.setParameter(pss("SHA-256", "SHA-256", 32));
		assertTrue(verify(jdk, kp.getPublic(), DATA, sign(nd("SHA256withRSA/PSS"), kp.getPrivate(), DATA)));
	}

	@Test
	public void rsassaPssSignsOnlyOnceItsParametersAreSet() throws Exception
	{
		KeyPair kp = generate(1024);
		Signature s = nd("RSASSA-PSS");
		try
		{
			// With no parameters set, the sign helper fails with SignatureException.
			sign(s, kp.getPrivate(), DATA);
			fail();
		}
		catch (SignatureException e)
		{
		}

		s = nd("RSASSA-PSS");
		// SHA-384 with MGF1 over SHA-384 and a 48-byte salt; the JDK verifier is given the same
		// spec.
		s.setParameter(pss("SHA-384", "SHA-384", 48));
		Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
		jdk.setParameter(pss("SHA-384", "SHA-384", 48));
		assertTrue(verify(jdk, kp.getPublic(), DATA, sign(s, kp.getPrivate(), DATA)));
	}

	@Test
	public void setParameterRefusesSpecsUnlikeTheSignature() throws Exception
	{
		// Each row pairs an algorithm with a spec it must refuse: a PSS spec on a PKCS#1
		// algorithm, a different digest, an MGF1 digest unlike the main one, and a 20-byte salt
		// where 32 is expected.
		Object[][] cases = {
			{"SHA256withRSA", pss("SHA-256", "SHA-256", 32)},
			{"SHA256withRSA/PSS", pss("SHA-1", "SHA-1", 20)},
			{"SHA256withRSA/PSS", pss("SHA-256", "SHA-1", 32)},
			{"SHA256withRSA/PSS", pss("SHA-256", "SHA-256", 20)},
		};
		for (Object[] c : cases)
		{
			try
			{
				nd((String) c[0]).setParameter((PSSParameterSpec) c[1]);
				fail(c[0] + " " + c[1]);
			}
			catch (InvalidAlgorithmParameterException e)
			{
			}
		}
		// The spec that matches SHA256withRSA/PSS exactly is accepted.
		nd("SHA256withRSA/PSS").setParameter(pss("SHA-256", "SHA-256", 32));
	}

	@Test
	public void signsAndVerifiesTheEmptyMessage() throws Exception
	{
		KeyPair kp = generate(1024);
		Signature s = nd("SHA256withRSA");
		s.initSign(kp.getPrivate());
		// sign with no update signs the empty message; the JDK checks it against new byte[0].
		byte[] pbSignature = s.sign();

		assertTrue(verify(Signature.getInstance("SHA256withRSA", "SunRsaSign"), kp.getPublic(), new byte[0], pbSignature));
		// ND also verifies with no update in between.
		s.initVerify(kp.getPublic());
		assertTrue(s.verify(pbSignature));
	}
}
