package br.com.teldalin.provider.netdfence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class RsaTest extends NDTestSupport
{
	private static byte[] sign(String szAlg, java.security.PrivateKey key, byte[] pbData) throws Exception
	{
		Signature s = Signature.getInstance(szAlg, "ND");
		s.initSign(key);
		s.update(pbData);
		return s.sign();
	}

	private static boolean verify(Signature s, java.security.PublicKey key, byte[] pbData, byte[] pbSignature) throws Exception
	{
		s.initVerify(key);
		s.update(pbData);
		return s.verify(pbSignature);
	}

	@Test
	public void generatesKeyPairAndSignsWithSha256() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "ND");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		byte[] pbData = "a message".getBytes(StandardCharsets.UTF_8);

		byte[] pbSignature = sign("SHA256withRSA", kp.getPrivate(), pbData);

		Signature s = Signature.getInstance("SHA256withRSA", "ND");
		assertTrue(verify(s, kp.getPublic(), pbData, pbSignature));
		assertFalse(verify(s, kp.getPublic(), "another message".getBytes(StandardCharsets.UTF_8), pbSignature));
	}
}
