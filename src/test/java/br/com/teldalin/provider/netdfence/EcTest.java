/*
 * Tests EC keys held in the HSM. Before each test, a fresh secp256r1 pair from SunEC is imported
 * into the HSM under a random name and loaded back as an ND_ECPrivateKey, and a second SunEC pair
 * acts as the peer. ND's ECDH, X9.63 KDF and signing results are compared with what SunEC computes
 * from the software keys.
 */
package br.com.teldalin.provider.netdfence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import org.junit.Before;
import org.junit.Test;

public class EcTest extends NDTestSupport
{
	private static final byte[] KDF_DATA = "shared info".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The software pair whose private half is imported. Its public half stands in for the HSM key
	 * in the SunEC checks.
	 */
	private KeyPair m_Jdk;
	private KeyPair m_Peer;
	private ND_ECPrivateKey m_Key;

	private static KeyPair ecKeyPair() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SunEC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		return kpg.generateKeyPair();
	}

	@Before
	public void importKey() throws Exception
	{
		m_Jdk = ecKeyPair();
		m_Peer = ecKeyPair();
		NDSession session = new NDSession();
		// A null name gets a random one. Flags 0 leave the key read-locked, as HsmUtilsTest shows.
		String szName = JCAHsmUtils.importNamedPrivateKey(session.getSession(), null, 29, 0, m_Jdk.getPrivate().getEncoded());
		session.Dispose();
		m_Key = new ND_ECPrivateKey(szName, null);
	}

	private byte[] jdkSecret() throws Exception
	{
		KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SunEC");
		ka.init(m_Peer.getPrivate());
		// ECDH is symmetric: the peer's private key with the imported key's public half gives the
		// same secret as the HSM key with the peer's public half.
		ka.doPhase(m_Jdk.getPublic(), true);
		return ka.generateSecret();
	}

	private KeyAgreement nd(String szAlg, DNECDHX963ParameterSpec spec) throws Exception
	{
		KeyAgreement ka = KeyAgreement.getInstance(szAlg, "ND");
		// Without a spec the plain init is used, which the KDF agreement refuses.
		if (null == spec)
			ka.init(m_Key);
		else
			ka.init(m_Key, spec);
		ka.doPhase(m_Peer.getPublic(), true);
		return ka;
	}


	@Test
	public void importedKeyExportsTheJdksPublicKey() throws Exception
	{
		// The public half exported from the HSM key, parsed by SunEC as X.509, must be the same
		// point W.
		ECPublicKey exported = (ECPublicKey) KeyFactory.getInstance("EC", "SunEC").generatePublic(new X509EncodedKeySpec(m_Key.getEncodedPublicKey()));

		assertEquals(((ECPublicKey) m_Jdk.getPublic()).getW(), exported.getW());
		assertEquals("EC", m_Key.getAlgorithm());
	}

	@Test
	public void ecdhEqualsTheJdks() throws Exception
	{
		byte[] pbExpected = jdkSecret();
		KeyAgreement ka = nd("ECDH", null);

		assertArrayEquals(pbExpected, ka.generateSecret());
		byte[] pbOut = new byte[40];
		// A secp256r1 secret is 32 bytes, so at offset 5 it fills bytes 5 to 36 of the 40-byte
		// buffer. Offset 10 would need 42 bytes and must throw ShortBufferException.
		assertEquals(32, ka.generateSecret(pbOut, 5));
		assertArrayEquals(pbExpected, Arrays.copyOfRange(pbOut, 5, 37));
		try
		{
			ka.generateSecret(pbOut, 10);
			fail();
		}
		catch (ShortBufferException e)
		{
		}
		try
		{
			// Plain ECDH must refuse to produce a SecretKey.
			ka.generateSecret("AES");
			fail();
		}
		catch (IllegalStateException e)
		{
		}
	}

	@Test
	public void ecdhRefusesKeysThatAreNotEcOrNotInTheHsm() throws Exception
	{
		// The first case pairs the EC HSM key with an RSA public key. The second uses a software
		// EC private key that is not in the HSM.
		Key[][] cases = {
			{m_Key, KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair().getPublic()},
			{m_Jdk.getPrivate(), m_Peer.getPublic()},
		};
		for (Key[] c : cases)
		{
			try
			{
				KeyAgreement ka = KeyAgreement.getInstance("ECDH", "ND");
				ka.init(c[0]);
				ka.doPhase(c[1], true);
				fail(c[0] + " " + c[1]);
			}
			catch (InvalidKeyException e)
			{
			}
		}
	}

	@Test
	public void x963KdfDerivesFromTheSecret() throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256", "SUN");
		md.update(jdkSecret());
		// X9.63 with one block: SHA-256 over the secret, then a 4-byte big-endian counter of 1 (00
		// 00 00 01), then the shared info. 32 bytes is one SHA-256 output, so one block is enough.
		md.update(ByteBuffer.allocate(4).putInt(1).array());
		md.update(KDF_DATA);
		byte[] pbExpected = md.digest();
		KeyAgreement ka = nd("ECCDHwithSHA256KDF", new DNECDHX963ParameterSpec(KDF_DATA, 256));

		assertArrayEquals(pbExpected, ka.generateSecret());
		SecretKey key = ka.generateSecret("AES");
		// The AES key is an ND_SymKey stored in the HSM under its id. Its getEncoded must return
		// the derived bytes, which ND_SymKey gives only for keys with the exportable flag.
		assertTrue(new File(s_Store, ((ND_SymKey) key).getM_szKeyId()).isFile());
		assertArrayEquals(pbExpected, key.getEncoded());
	}

	@Test
	public void x963KdfNeedsItsParameterSpec() throws Exception
	{
		KeyAgreement ka = KeyAgreement.getInstance("ECCDHwithSHA256KDF", "ND");
		try
		{
			// The KDF agreement needs a DNECDHX963ParameterSpec: with no spec init throws
			// InvalidKeyException, and with another spec type InvalidAlgorithmParameterException.
			ka.init(m_Key);
			fail();
		}
		catch (InvalidKeyException e)
		{
		}
		try
		{
			ka.init(m_Key, new ECGenParameterSpec("secp256r1"));
			fail();
		}
		catch (InvalidAlgorithmParameterException e)
		{
		}
	}

	@Test
	public void ecdsaSignaturesVerifyThroughNdAndTheJdk() throws Exception
	{
		byte[] pbData = "a message".getBytes(StandardCharsets.US_ASCII);
		Signature s = Signature.getInstance("SHA256withRSA", "ND");
		s.initSign(m_Key);
		s.update(pbData);
		byte[] pbSignature = s.sign();

		s.initVerify(m_Jdk.getPublic());
		s.update(pbData);
		assertTrue(s.verify(pbSignature));
		// SunEC's SHA256withECDSA accepting the same bytes shows the HSM signature is a standard
		// ECDSA one.
		Signature jdk = Signature.getInstance("SHA256withECDSA", "SunEC");
		jdk.initVerify(m_Jdk.getPublic());
		jdk.update(pbData);
		assertTrue(jdk.verify(pbSignature));
		s.initVerify(m_Jdk.getPublic());
		s.update("another message".getBytes(StandardCharsets.US_ASCII));
		// A different message must not verify.
		assertFalse(s.verify(pbSignature));
	}
}
