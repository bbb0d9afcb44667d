/*
 * Tests JCAHsmUtils on keys imported into the HSM from a fresh 1024-bit RSA PKCS#8 encoding made
 * for each test. Each test runs in a session opened before it and disposed after it. The last test
 * covers the small helpers in StringUtil and JCAUtils.
 */
package br.com.teldalin.provider.netdfence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.ProviderException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HsmUtilsTest extends NDTestSupport
{
	private NDSession m_Session;
	private byte[] m_pbPkcs8;

	@Before
	public void openSession() throws Exception
	{
		m_Session = new NDSession();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		kpg.initialize(1024);
		m_pbPkcs8 = kpg.generateKeyPair().getPrivate().getEncoded();
	}

	@After
	public void closeSession()
	{
		m_Session.Dispose();
	}

	private String importKey(int nFlags)
	{
		// The flags decide export: 1 gives a key whose PKCS#8 exports back unchanged, and 0 gives
		// one that is read-locked.
		return JCAHsmUtils.importNamedPrivateKey(m_Session.getSession(), null, 5, nFlags, m_pbPkcs8);
	}

	@Test
	public void importsUnderARandomNameAndExportsAnExportableKey()
	{
		String szName = importKey(1);
		// Each imported key is a file named after it in the test store, and two imports of the
		// same bytes get different names.
		assertTrue(new File(s_Store, szName).isFile());
		assertNotEquals(szName, importKey(1));

		byte[] hKey = JCAHsmUtils.getKeyHandle(m_Session.getSession(), szName);
		assertArrayEquals(m_pbPkcs8, JCAHsmUtils.exportPrivateKey(hKey, null));
		assertFalse(JCAHsmUtils.isReadLocked(hKey));
		assertFalse(JCAHsmUtils.isTemporary(hKey));
		assertFalse(JCAHsmUtils.isBlocked(hKey));
		assertEquals(5, JCAHsmUtils.getAlgId(hKey));
		// Once freed, the handle must be refused with ProviderException.
		JCAHsmUtils.freeKeyHandle(hKey);
		try
		{
			JCAHsmUtils.getAlgId(hKey);
			fail("freed handle");
		}
		catch (ProviderException e)
		{
		}
	}

	@Test
	public void refusesToExportALockedKeyOrToFindAMissingOne()
	{
		byte[] hKey = JCAHsmUtils.getKeyHandle(m_Session.getSession(), importKey(0));
		assertTrue(JCAHsmUtils.isReadLocked(hKey));
		try
		{
			JCAHsmUtils.exportPrivateKey(hKey, null);
			fail("locked key");
		}
		catch (ProviderException e)
		{
		}
		try
		{
			// An unknown name gives ProviderException rather than a handle.
			JCAHsmUtils.getKeyHandle(m_Session.getSession(), "no such key");
			fail("missing key");
		}
		catch (ProviderException e)
		{
		}
	}

	@Test
	public void helpersGiveWhatTheirCallersExpect()
	{
		// Two lowercase hex digits per byte, zero included: 0x0a, 0xff and 0 give "0aff00".
		assertEquals("0aff00", new StringUtil().ByteToHexaString(new byte[] {0x0a, (byte) 0xff, 0}));
		String szName = new StringUtil().GenRandKeyNameString("seed");
		assertEquals(32, szName.length());
		assertTrue(szName.endsWith("JCA"));
		assertEquals(2, JCAUtils.getSymKeyInfo2HSMAlgId("DESede", 112));
		assertEquals(0, JCAUtils.getSymKeyInfo2HSMAlgId("AES", 100));
		// A lowercase hash name is accepted.
		assertEquals(4, JCAUtils.getHsmHashAlg("sha-256"));
		assertEquals(48, JCAUtils.getHashLen(5));
	}
}
