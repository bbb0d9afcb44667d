/*
 * Tests the "ND" KeyStore against objects placed in the HSM's store folder. Before each test, the
 * setup builds a three-level RSA certificate chain with the JDK and Bouncy Castle. It imports the
 * leaf's private key into the HSM and writes the leaf certificate and the CA-plus-root chain as
 * files named after the returned alias. It also adds an RSA key with no certificate and a DESede
 * key, then loads m_Ks only after all of these exist. The tests cover listing, key and certificate
 * lookup, unknown aliases, entries set in memory, deletion, and the byte layout that store writes.
 */
package br.com.teldalin.provider.netdfence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;

public class KeyStoreTest extends NDTestSupport
{
	/**
	 * The certificate whose public key matches the private key imported under m_szAlias, so
	 * signatures made with that HSM key verify against it.
	 */
	private X509Certificate m_Leaf;
	/**
	 * CA first, then root, the order written into the _chain file and expected after the leaf in
	 * getCertificateChain.
	 */
	private X509Certificate[] m_ChainFile;
	/**
	 * The name the import returned; the _cert and _chain file names are built from it, so tests
	 * use it instead of a fixed name.
	 */
	private String m_szAlias;
	private KeyStore m_Ks;

	/**
	 * Key pairs come from the JDK's SunRsaSign, outside the HSM, so the certificates can be built
	 * and signed before anything is imported.
	 */
	private static KeyPair rsa() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/**
	 * The serial number is the current time in milliseconds, and the validity runs one day
	 * (86400000 ms = 24 h) from now; passing the same name as subject and issuer gives the
	 * self-signed root.
	 */
	private static X509Certificate certificate(String szSubject, PublicKey subjectKey, String szIssuer, PrivateKey issuerKey) throws Exception
	{
		Date now = new Date();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(szIssuer), BigInteger.valueOf(now.getTime()),
				now, new Date(now.getTime() + 86400000L), new X500Principal(szSubject), subjectKey);
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	/**
	 * load(null, null) initialises the store without a stream; a fresh call is how
	 * deleteEntryRemovesTheKeyFromTheHsm checks what the HSM still holds, apart from m_Ks.
	 */
	private KeyStore load() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("ND", "ND");
		ks.load(null, null);
		return ks;
	}

	/** An HSM holding a key with ALIAS_cert and ALIAS_chain, a key without them and a DESede key. */
	@Before
	public void fillHsm() throws Exception
	{
		// A new empty folder for every test, so objects from earlier tests are not listed and the
		// alias count stays at exactly 2.
		newStore();
		KeyPair root = rsa();
		KeyPair ca = rsa();
		KeyPair leaf = rsa();
		X509Certificate rootCert = certificate("CN=Root", root.getPublic(), "CN=Root", root.getPrivate());
		X509Certificate caCert = certificate("CN=CA", ca.getPublic(), "CN=Root", root.getPrivate());
		m_Leaf = certificate("CN=Leaf", leaf.getPublic(), "CN=CA", ca.getPrivate());
		m_ChainFile = new X509Certificate[] {caCert, rootCert};

		NDSession session = new NDSession();
		// The name argument is null, so every later file name and lookup must use the alias this
		// call returns.
		m_szAlias = JCAHsmUtils.importNamedPrivateKey(session.getSession(), null, 5, 0, leaf.getPrivate().getEncoded());
		session.Dispose();
		// The certificate files go straight into the store folder as DER bytes, not through the
		// provider; the suffixes _cert and _chain tie them to the key's alias.
		Files.write(new File(s_Store, m_szAlias + "_cert").toPath(), m_Leaf.getEncoded());
		// The chain file is the DER certificates concatenated, CA before root, with no separator.
		ByteArrayOutputStream chain = new ByteArrayOutputStream();
		chain.write(caCert.getEncoded());
		chain.write(rootCert.getEncoded());
		Files.write(new File(s_Store, m_szAlias + "_chain").toPath(), chain.toByteArray());
		// Creates an RSA key named no-certificate in the HSM; the Java object is dropped, only the
		// stored key matters.
		new ND_RSAPrivateKey("no-certificate", 5, 0, (ND_ConnectionParams) null);
		// A DESede key that the KeyStore must not list, as the alias assertion in
		// loadListsTheRsaKeysWithTheirChains expects only the two RSA names.
		new ND_SymKey("a-desede-key", 3, 0, null, ND_SymKey.GENERATE_NEW_KEY, null);

		m_Ks = load();
	}

	@Test
	public void loadListsTheRsaKeysWithTheirChains() throws Exception
	{
		// Compared as sets, so the order aliases() returns them in does not matter.
		Set<String> aliases = new HashSet<String>(Collections.list(m_Ks.aliases()));
		assertEquals(new HashSet<String>(java.util.Arrays.asList(m_szAlias, "no-certificate")), aliases);
		assertEquals(2, m_Ks.size());

		// Leaf from the _cert file, then the two certificates from the _chain file in file order.
		assertArrayEquals(new Certificate[] {m_Leaf, m_ChainFile[0], m_ChainFile[1]}, m_Ks.getCertificateChain(m_szAlias));
		// A key without certificate files yields a null chain but is still reported as a key
		// entry.
		assertNull(m_Ks.getCertificateChain("no-certificate"));
		assertTrue(m_Ks.isKeyEntry("no-certificate"));
		assertFalse(m_Ks.isCertificateEntry("no-certificate"));
	}

	@Test
	public void entriesGiveTheirKeyAndCertificate() throws Exception
	{
		// An HSM key is returned with a null password.
		Key key = m_Ks.getKey(m_szAlias, null);
		byte[] pbData = "a message".getBytes(StandardCharsets.US_ASCII);
		// Signing happens through ND with the HSM key and verifying through SunRsaSign with the
		// certificate read from the _cert file, so success proves the file and the key belong
		// together.
		Signature s = Signature.getInstance("SHA256withRSA", "ND");
		s.initSign((PrivateKey) key);
		s.update(pbData);
		Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		jdk.initVerify(m_Ks.getCertificate(m_szAlias));
		jdk.update(pbData);

		assertTrue(key instanceof ND_RSAPrivateKey);
		assertTrue(jdk.verify(s.sign()));
		assertEquals(m_Leaf, m_Ks.getCertificate(m_szAlias));
		assertNotNull(m_Ks.getCreationDate(m_szAlias));
		assertTrue(m_Ks.containsAlias(m_szAlias));
		assertTrue(m_Ks.isKeyEntry(m_szAlias));
		assertFalse(m_Ks.isCertificateEntry(m_szAlias));

		// Unknown aliases give null or false from every lookup instead of throwing.
		assertNull(m_Ks.getKey("unknown", null));
		assertNull(m_Ks.getCertificate("unknown"));
		assertNull(m_Ks.getCertificateChain("unknown"));
		assertNull(m_Ks.getCreationDate("unknown"));
		assertFalse(m_Ks.containsAlias("unknown"));
		assertFalse(m_Ks.isKeyEntry("unknown"));
		assertFalse(m_Ks.isCertificateEntry("unknown"));
	}

	@Test
	public void setEntriesKeepTheKeyAndReplaceCertificates() throws Exception
	{
		// A key pair generated through ND, so the private key is an ND_RSAPrivateKey that can be
		// stored with setKeyEntry.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "ND");
		ND_RSAPrivateKey key = (ND_RSAPrivateKey) kpg.generateKeyPair().getPrivate();
		char[] password = "password".toCharArray();

		m_Ks.setKeyEntry("written", key, password, new Certificate[] {m_Leaf});
		assertEquals(0, key.m_Remove);
		// A wrong password yields null rather than an exception; the right one returns the very
		// same object that was stored.
		assertNull(m_Ks.getKey("written", "wrong".toCharArray()));
		assertSame(key, m_Ks.getKey("written", password));

		m_Ks.setCertificateEntry("certificate only", m_ChainFile[1]);
		assertTrue(m_Ks.isCertificateEntry("certificate only"));
		assertFalse(m_Ks.isKeyEntry("certificate only"));
		// Setting a certificate on an existing key alias replaces its whole chain with that one
		// certificate, while the alias stays a key entry.
		m_Ks.setCertificateEntry(m_szAlias, m_ChainFile[0]);
		assertArrayEquals(new Certificate[] {m_ChainFile[0]}, m_Ks.getCertificateChain(m_szAlias));
		assertTrue(m_Ks.isKeyEntry(m_szAlias));
	}

	@Test
	public void deleteEntryRemovesTheKeyFromTheHsm() throws Exception
	{
		m_Ks.deleteEntry("no-certificate");

		assertFalse(m_Ks.containsAlias("no-certificate"));
		// A newly loaded store must not list the alias either, so deleteEntry reached the HSM and
		// not just m_Ks.
		assertFalse(load().containsAlias("no-certificate"));
		// The key's object, kept under its own name in the store folder, is gone.
		assertFalse(new File(s_Store, "no-certificate").exists());
	}

	@Test
	public void storeWritesCountBlobAndTrailer() throws Exception
	{
		// Expected layout: an int entry count (2 here), an int blob length, the blob, then the
		// ASCII trailer up to the end of the stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m_Ks.store(out, "password".toCharArray());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));

		assertEquals(2, in.readInt());
		byte[] pbBlob = new byte[in.readInt()];
		in.readFully(pbBlob);
		assertEquals("TAC KeyStore v1.0", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		// ISO-8859-1 maps each byte to one char, so contains searches the raw blob bytes; the
		// alias must not appear there in clear.
		assertFalse(new String(pbBlob, StandardCharsets.ISO_8859_1).contains(m_szAlias));

		// Salt and IV, then the entries under an AES key that PBKDF2 derives from the store password.
		byte[] pbKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec("password".toCharArray(), Arrays.copyOf(pbBlob, 16), 65536, 256)).getEncoded();
		// The blob splits as 16 bytes of salt, a 12-byte GCM IV at offset 16, and ciphertext from
		// offset 28 (16 + 12) to the end, with GCM's 128-bit tag at its tail.
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pbKey, "AES"), new GCMParameterSpec(128, pbBlob, 16, 12));
		// doFinal also checks the GCM tag, so a wrong derived key or a wrong offset fails here
		// instead of returning garbage.
		assertTrue(new String(c.doFinal(pbBlob, 28, pbBlob.length - 28), StandardCharsets.ISO_8859_1).contains(m_szAlias));
	}
}
