/*
 * Implements a JCA key store whose entries live in a Hashtable of StoreEntry objects keyed by
 * alias. engineLoad ignores its stream and fills the table from the HSM: each listed object with a
 * supported algorithm id becomes a key entry, with certificates read from companion objects named
 * after it. Getters and setters work only on the table, except engineDeleteEntry, which also
 * removes an HSM-backed key from the device. engineStore writes the table out, encrypted under a
 * key derived from the password. engineDeleteEntry and the HSM load each open their own NDSession
 * and dispose of it before returning.
 */
package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStore extends KeyStoreSpi {
	public static final long serialVersionUID = 962019295002601L;

	// Stores the aliases.
	private Hashtable m_Store = new Hashtable();

	/**
	 * Native library wrapper used for every HSM call; calls take the handle bytes of an NDSession
	 * opened per operation.
	 */
	TacNDJavaLib m_ndFence = new TacNDJavaLib();

	/**
	 * Returns null in every failure case instead of throwing: unknown alias, an entry without a
	 * key (a certificate entry), or a password that StoreEntry.VerifyPwd rejects.
	 */
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
			UnrecoverableKeyException {
		Key pri = null;

		Log.LogDebugMessage("alias: " + alias + "password: " + "********",
				"KeyStore.engineGetKey");

		StoreEntry entry = (StoreEntry) m_Store.get(alias);

		if (entry != null && entry.m_Key != null) {
			if (entry.VerifyPwd(password))
				pri = entry.m_Key;
		}
		Log.LogDebugMessage("return: " + pri, "KeyStore.engineGetKey");

		return pri;
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] cert = null;

		Log.LogDebugMessage("alias: " + alias,
				"KeyStore.engineGetCertificateChain");

		StoreEntry entry = (StoreEntry) m_Store.get(alias);

		if (entry != null) {
			// The entry's own array is returned, not a copy, so changes a caller makes to it
			// change the stored chain.
			cert = entry.m_Certificates;
		}

		if (cert == null) {
			Log.LogDebugMessage("Certificate not found!", "KeyStore.engineGetCertificateChain");
		}

		Log.LogDebugMessage("return" + cert,
				"KeyStore.engineGetCertificateChain");

		return cert;
	}

	public Certificate engineGetCertificate(String alias) {
		Certificate cert = null;

		Log.LogDebugMessage("alias: " + alias, "KeyStore.engineGetCertificate");

		StoreEntry entry = (StoreEntry) m_Store.get(alias);

		if (entry != null && entry.m_Certificates != null) {
			// Index 0 is the entry's own certificate: the "_cert" object for HSM-loaded keys, or
			// the single certificate of a certificate entry.
			cert = entry.m_Certificates[0];
		}

		Log.LogDebugMessage("return: " + cert,
				"KeyStore.engineGetCertificate");

		return cert;
	}

	public Date engineGetCreationDate(String alias) {
		Date date = null;

		Log.LogDebugMessage("alias: " + alias, "KeyStore.engineGetCreationDate");

		StoreEntry entry = (StoreEntry) m_Store.get(alias);

		if (entry != null) {
			date = entry.m_Date;
		}

		Log.LogDebugMessage("return: " + (date == null ? null : date.toLocaleString()),
				"KeyStore.engineGetCreationDate");

		return date;
	}

	/**
	 * key must be non-null, because its algorithm is read for the log before anything else.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		Log.LogDebugMessage(
				"alias: " + alias + "key(alg): " + key.getAlgorithm(),
				"KeyStore.engineSetKeyEntry");

		if (m_Store.containsKey(alias) == true) {
			Log.LogDebugMessage("   Is define in keystore : " + alias,
					"KeyStore.engineSetKeyEntry");

			// remove this key and create a new entry.
			m_Store.remove(alias);
		}

		if (key instanceof ND_HSMObject) {
			Log.LogDebugMessage("   Is a HSM object : " + alias,
					"KeyStore.engineSetKeyEntry");

			ND_HSMObject hsmObj = (ND_HSMObject) key;
			// The entry keeps the caller's key object itself; only the m_Remove field of an
			// HSM-backed key is set to 0 before storing.
			hsmObj.m_Remove = 0;
		}

		StoreEntry entry = new StoreEntry();
		entry.m_nType = StoreEntry.KEY;
		entry.m_Key = key;
		// The password and chain arrays are copied, so a caller that clears its password array
		// afterwards does not change the stored entry.
		if (password != null) {
			entry.m_Password = new char[password.length];
			System.arraycopy(password, 0, entry.m_Password, 0, password.length);
		}
		if (chain != null) {
			entry.m_Certificates = new Certificate[chain.length];
			System.arraycopy(chain, 0, entry.m_Certificates, 0, chain.length);
		}

		m_Store.put(alias, entry);

		Log.LogDebugMessage("return[void]", "KeyStore.engineSetKeyEntry");
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {

		Log.LogDebugMessage("alias: " + alias + "key(size): " + key.length + "chain: " + chain.toString(), "KeyStore.engineSetKeyEntry");

		Log.LogErrorMessage("   Not implemented!!", "KeyStore.engineSetKeyEntry");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		Log.LogDebugMessage("alias: " + alias + "cert: " + cert.toString(), "KeyStore.engineSetCertificateEntry");

		// If the alias already holds a key entry, its type and key are kept and its chain is
		// replaced by this single certificate. For example, a key with a three-certificate chain
		// ends up with a one-element chain.
		StoreEntry entry = (StoreEntry) m_Store.get(alias);

		if (entry == null) {
			Log.LogDebugMessage("   Store in keystore", "KeyStore.engineSetCertificateEntry");
			entry = new StoreEntry();
			entry.m_nType = StoreEntry.CERTIFICATE;

			m_Store.put(alias, entry);
		}

		entry.m_Certificates = new Certificate[1];
		entry.m_Certificates[0] = cert;

		Log.LogDebugMessage("return[void]: ", "KeyStore.engineSetCertificateEntry");
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {

		Log.LogDebugMessage("alias: " + alias, "KeyStore.engineDeleteEntry");

		StoreEntry entry = (StoreEntry) m_Store.get(alias);

		// For an HSM-backed key, the device object is removed first. A non-zero return code is
		// only logged, and the alias is removed from the table in either case.
		if (entry != null && entry.m_Key instanceof ND_HSMObject) {
			int nRet = 0;
			ND_HSMObject hsmKey = (ND_HSMObject) entry.m_Key;
			NDSession ndSession = new NDSession();

			nRet = m_ndFence.J_DRemoveObj(ndSession.getSession(), hsmKey.getM_szKeyId());
			if (nRet != 0) {
				Log.LogErrorMessage("   J_DRemoveObj: " + nRet,
						"KeyStore.engineDeleteEntry");
			}

			hsmKey.m_Remove = 0;
			ndSession.Dispose();
		}

		m_Store.remove(alias);

		Log.LogDebugMessage("return[void]", "KeyStore.engineDeleteEntry");
	}

	public Enumeration engineAliases() {
		Log.LogDebugMessage("return[void]", "KeyStore.engineAliases");

		Log.LogDebugMessage("return(keys)", "KeyStore.engineAliases");
		// The enumeration is taken straight from the table, so it reflects the aliases present at
		// the time of the call.
		return m_Store.keys();
	}

	public boolean engineContainsAlias(String alias) {
		boolean bExists = false;

		Log.LogDebugMessage("alias: " + alias, "KeyStore.engineContainsAlias");
		bExists = m_Store.containsKey(alias);

		Log.LogDebugMessage("return: " + bExists,
				"KeyStore.engineContainsAlias");

		return bExists;
	}

	public int engineSize() {
		int nSize = 0;

		Log.LogDebugMessage("[void]", "KeyStore.engineSize");

		nSize = m_Store.size();

		Log.LogDebugMessage("return: " + nSize, "KeyStore.engineSize");

		return nSize;
	}

	public boolean engineIsKeyEntry(String alias) {
		boolean bRet = false;

		Log.LogDebugMessage("alias: " + alias, "KeyStore.engineIsKeyEntry");

		StoreEntry entry = (StoreEntry) m_Store.get(alias);

		// Only the presence of a key decides this, not m_nType, so HSM-loaded entries count as key
		// entries.
		bRet = entry != null && entry.m_Key != null;

		Log.LogDebugMessage("return: " + bRet, "KeyStore.engineIsKeyEntry");

		return bRet;
	}

	public boolean engineIsCertificateEntry(String alias) {
		boolean bRet = false;

		Log.LogDebugMessage("alias: " + alias,
				"KeyStore.engineIsCertificateEntry");

		StoreEntry entry = (StoreEntry) m_Store.get(alias);

		// A key entry with its chain is a key entry only.
		bRet = entry != null && entry.m_Key == null && entry.m_Certificates != null;

		Log.LogDebugMessage("return: " + bRet,
				"KeyStore.engineIsCertificateEntry");

		return bRet;
	}

	public String engineGetCertificateAlias(Certificate cert) {

		Log.LogDebugMessage("cert: " + cert.toString(),
				"KeyStore.engineGetCertificateAlias");

		Log.LogDebugMessage("NOT IMPLEMENTED. Returning NULL", "KeyStore.engineGetCertificateAlias");

		return null;
	}

	/**
	 * Output layout is an int entry count, an int blob length, the blob, then the ASCII trailer
	 * "TAC KeyStore v1.0". The blob is encrypted under the store password.
	 */
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {

		Log.LogDebugMessage("stream: " + stream.toString() + "password: " + "********", "KeyStore.engineStore");

		// The entry count goes to the stream unencrypted; all per-entry data is buffered in
		// KeysBytes so that it can be encrypted as one piece.
		DataOutputStream out = new DataOutputStream(stream);

		ByteArrayOutputStream KeysBytes = new ByteArrayOutputStream();
		// ObjectOutputStream first writes its own stream header into KeysBytes, so the plaintext
		// blob must be read back with an ObjectInputStream.
		ObjectOutputStream KeysStream = new ObjectOutputStream(KeysBytes);

		StoreEntry entry = null;
		int i = 0;

		try {

			// write number of keys
			out.writeInt(m_Store.size());

			Log.LogDebugMessage("   Number of elements: " + m_Store.size(),
					"KeyStore.engineStore");

			Enumeration enumKeyStore = m_Store.keys();

			// write all keys.
			while (enumKeyStore.hasMoreElements()) {
				String alias = (String) enumKeyStore.nextElement();

				entry = (StoreEntry) m_Store.get(alias);

				// Each entry starts with its alias (modified UTF-8) and its int type; the rest
				// depends on the type.
				KeysStream.writeUTF(alias);

				Log.LogDebugMessage("   Writing value: " + alias,
						"KeyStore.engineStore");

				KeysStream.writeInt(entry.m_nType);

				// A key entry adds the serialized key, the serialized password array, the creation
				// time in milliseconds, and a certificate count. Each certificate is then written
				// as its type string, an int length and its encoded bytes. A count of 0 means
				// there is no chain.
				if (entry.m_nType == StoreEntry.KEY) {

					KeysStream.writeObject(entry.m_Key);
					KeysStream.writeObject(entry.m_Password);

					KeysStream.writeLong((entry.m_Date).getTime());

					if (entry.m_Certificates != null) {
						KeysStream.writeInt(entry.m_Certificates.length);
						for (i = 0; i < entry.m_Certificates.length; i++) {
							byte[] byCertificate = entry.m_Certificates[i].getEncoded();

							KeysStream.writeUTF(entry.m_Certificates[i].getType());
							KeysStream.writeInt(byCertificate.length);
							KeysStream.write(byCertificate);
						}
					} else {
						KeysStream.writeInt(0);
					}
				} else {
					// A certificate entry writes only its first certificate, with no count before
					// it, and writes nothing more when it has no certificates.
					if (entry.m_Certificates != null) {

						byte[] byCertificate = entry.m_Certificates[0].getEncoded();

						KeysStream.writeUTF(entry.m_Certificates[0].getType());
						KeysStream.writeInt(byCertificate.length);
						KeysStream.write(byCertificate);
					}
				}
			} // while

			// The flush pushes ObjectOutputStream's internal block buffer into KeysBytes; without
			// it, toByteArray could miss the last entries.
			KeysStream.flush();

			byte[] byKeys = KeysBytes.toByteArray();
			byte[] bySecuredKeys = null;

			// PBKDF2 (HMAC-SHA256) derives an AES key from the store password, and AES-GCM
			// encrypts the blob under it. The random salt (16 bytes) and IV (12) come first.
			byte[] bySalt = new byte[16];
			byte[] byIv = new byte[12];
			SecureRandom random = new SecureRandom();
			random.nextBytes(bySalt);
			random.nextBytes(byIv);
			// The derivation uses 65536 iterations and yields a 256-bit key. The salt and IV are
			// drawn fresh on each call, so storing the same contents twice gives different bytes.
			byte[] byAesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password, bySalt, 65536, 256)).getEncoded();
			// The provider is named explicitly; if it is absent, the resulting
			// GeneralSecurityException is turned into an IOException below.
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(byAesKey, "AES"), new GCMParameterSpec(128, byIv));
			ByteArrayOutputStream SecuredBytes = new ByteArrayOutputStream();
			SecuredBytes.write(bySalt);
			SecuredBytes.write(byIv);
			// doFinal appends the 16-byte GCM tag, so the blob is 16 + 12 + plaintext + 16 bytes
			// long. For example, a 1000-byte plaintext gives a 1044-byte blob.
			SecuredBytes.write(cipher.doFinal(byKeys));
			bySecuredKeys = SecuredBytes.toByteArray();

			Log.LogDebugMessage("   Storing data... ", "KeyStore.engineStore");

			// write serialized key data
			out.writeInt(bySecuredKeys.length);
			out.write(bySecuredKeys);

			// writeBytes writes the low byte of each char, so the trailer is 17 bytes with no
			// length prefix.
			out.writeBytes("TAC KeyStore v1.0");

		} catch (IOException e) {
			Log.LogErrorMessage("   Exception:" + e.getMessage(),
					"KeyStore.engineStore");
			// The original IOException is replaced by a new one that carries only its message;
			// security exceptions are wrapped with their cause kept.
			throw new IOException(e.getMessage());
		} catch (GeneralSecurityException e) {
			Log.LogErrorMessage("   Exception:" + e.getMessage(),
					"KeyStore.engineStore");
			throw new IOException(e.getMessage(), e);
		}

		Log.LogDebugMessage("return[void]", "KeyStore.engineStore");
	}

	/**
	 * Neither the stream nor the password is read, so a null stream is accepted. Loaded entries
	 * are added to the current table without clearing it, and aliases already present are
	 * overwritten.
	 */
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {

		Log.LogDebugMessage("stream: " + stream, "KeyStore.engineLoad");

		// entries are read from the HSM, not from the stream
		SyncKeyStoreList();

		Log.LogDebugMessage("return[void]", "KeyStore.engineLoad");
	}

	void DisplayBuffer(String strMessage, byte[] byBuffer) {
		Log.LogDebugMessage(
				"strMessage: " + strMessage + "byBuffer(len): " + byBuffer.length,
				"KeyStore.DisplayBuffer");

		for (int i = 0; i < byBuffer.length; i++) {
			strMessage = strMessage + " " + byBuffer[i];
		}
		Log.LogDebugMessage("return[void]", "KeyStore.DisplayBuffer");
	}

	private void SyncKeyStoreList() {
		int[] pnRet = new int[1];
		String pszHsmObjList[];
		int[] pnAlgId = new int[1];
		byte[] hKey = new byte[8];

		NDSession ndSession = new NDSession();

		Log.LogDebugMessage("Retrieving HSM objects.", "KeyStore.SyncKeyStoreList");

		// Every name returned is opened as a key handle in turn; pnRet is reused afterwards as the
		// status slot for later calls.
		pszHsmObjList = m_ndFence.J_DListObjs(ndSession.getSession(), pnRet);

		for (int i = 0; i < pszHsmObjList.length; ++i) {
			String keyAlias = pszHsmObjList[i];

			pnRet[0] = m_ndFence.J_DGetUserKey(ndSession.getSession(), keyAlias, 0, hKey);
			if (pnRet[0] != 0) {
				Log.LogErrorMessage("J_DGetUserKey: " + pnRet[0],
						"KeyStore.SyncKeyStoreList");
				// No handle was opened on this path, so there is nothing to destroy before
				// skipping.
				continue;
			}

			// The status comes back in pnRet[0] and the algorithm id in pnAlgId[0]; a failure
			// destroys the handle before skipping, the same as the normal path does at the end of
			// the loop.
			m_ndFence.J_DGetKeyParam(hKey, 1, null, null, pnAlgId, null, 0, pnRet);

			if (pnRet[0] != 0) {
				Log.LogErrorMessage("J_DGetKeyParam: " + pnRet[0],
						"KeyStore.SyncKeyStoreList");
				m_ndFence.J_DDestroyKey(hKey, 0);
				continue;
			}
			int keyType = pnAlgId[0];

			// Only ids 4, 5, 6 and 11 are accepted; every other object is skipped but still has
			// its handle destroyed below.
			if (IsSupportedAsymKey(pnAlgId[0])) {
				Log.LogDebugMessage("Selected key: " + keyAlias + " type: " + pnAlgId[0], "KeyStore.SyncKeyStoreList");

				StoreEntry storeEntry = new StoreEntry();

				// Every accepted id, whatever its value, is wrapped as ND_RSAPrivateKey with the
				// id passed through. The key refers to the HSM object by name and is not opened by
				// this handle.
				ND_RSAPrivateKey rsaKey = new ND_RSAPrivateKey(keyAlias, keyType,
						1, ND_PrivateKey.LOAD_EXISTING_KEY);

				storeEntry.m_Key = rsaKey;

				// Companion objects are found by name. For example, key "signer" uses
				// "signer_cert" and "signer_chain". The chain is looked up only when the
				// certificate loads.
				Certificate cert = LoadHsmCertificate(ndSession,
						keyAlias + "_cert");
				if (cert != null) {
					// read all chain
					Certificate[] chain = LoadHsmCertificateChain(ndSession,
							keyAlias + "_chain");

					if (chain != null) {
						// The certificate goes at index 0, followed by the chain in file order.
						// For example, a two-certificate chain gives an array of length 3, and a
						// missing chain gives length 1.
						storeEntry.m_Certificates = new Certificate[1 + chain.length];
					} else {
						storeEntry.m_Certificates = new Certificate[1];
					}

					storeEntry.m_Certificates[0] = cert;
					if (chain != null) {
						for (int nCert = 0; nCert < chain.length; nCert++) {
							storeEntry.m_Certificates[nCert + 1] = chain[nCert];
						}
					}

					for (int nCert = 0; nCert < storeEntry.m_Certificates.length; nCert++) {
						Log.LogDebugMessage(storeEntry.m_Certificates[nCert].toString(),
								"KeyStore.SyncKeyStoreList");
					}
				}
				// The entry is stored even when no certificate was found; it is then a key entry
				// with m_Certificates left unset.
				m_Store.put(keyAlias, storeEntry);

			}

			m_ndFence.J_DDestroyKey(hKey, 0);
		} // for i

		// The single session serves the whole listing and all certificate loads, and is closed
		// only after the loop.
		ndSession.Dispose();

		Log.LogDebugMessage("[void]", "KeyStore.SyncKeyStoreList");
	}// SyncKeyStoreList

	/**
	 * Returns null on any failure (object not found, parameter error, type other than 13, read
	 * error or parse error), logging each one. The handle opened for the type check is always
	 * destroyed.
	 */
	private Certificate LoadHsmCertificate(NDSession ndSession, String fileName) {
		int[] pnRet = new int[1];
		Certificate cert = null;
		byte[] hKey = new byte[8];

		Log.LogDebugMessage("Loading certificate from file '" + fileName + "'",
				"LoadHsmCertificate");

		pnRet[0] = m_ndFence.J_DGetUserKey(ndSession.getSession(), fileName, 0, hKey);
		if (pnRet[0] == 0) {
			int[] pnAlgId = new int[1];

			m_ndFence.J_DGetKeyParam(hKey, 1, null, null, pnAlgId, null, 0, pnRet);
			if (pnRet[0] == 0) {
				if (pnAlgId[0] == 13) {

					byte[] pbCertificate = m_ndFence.J_DReadFile(ndSession.getSession(), fileName, pnRet);
					if (pnRet[0] == 0 && pbCertificate != null) {
						Log.LogDebugMessage(
								"bytes read: " + pbCertificate.length,
								"LoadHsmCertificate");

						BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(pbCertificate));
						try {
							CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
							// generateCertificate parses only the first certificate in the bytes
							// read.
							cert = certFactory.generateCertificate(bis);

						} catch (Exception e) {
							Log.LogErrorMessage(
									"Exception importing certificate: " + e.getMessage(),
									"LoadHsmCertificate");
						}
					} else {
						Log.LogErrorMessage(
								"Can't read the certificate '" + fileName + "'. J_DReadFile returns: " + pnRet[0],
								"LoadHsmCertificate");
					}
				} else {
					Log.LogErrorMessage(
							"Invalid object type:" + pnAlgId[0],
							"LoadHsmCertificate");
				}
			} else {
				Log.LogErrorMessage("J_DGetKeyParam: " + pnRet[0],
						"LoadHsmCertificate");
			}
			m_ndFence.J_DDestroyKey(hKey, 0);
		} else {
			Log.LogErrorMessage(
					"Certificate not found: '" + fileName + "' ",
					"LoadHsmCertificate");
		}
		return cert;
	}

	/**
	 * Same flow as LoadHsmCertificate, but it requires type 14 and parses every certificate in the
	 * file.
	 */
	private Certificate[] LoadHsmCertificateChain(NDSession ndSession, String fileName) {
		int[] pnRet = new int[1];
		Certificate[] cert = null;
		byte[] hKey = new byte[8];

		Log.LogDebugMessage("Loading certificate chain from file '" + fileName + "'", "LoadHsmCertificateChain");

		pnRet[0] = m_ndFence.J_DGetUserKey(ndSession.getSession(), fileName, 0, hKey);
		if (pnRet[0] == 0) {
			int[] pnAlgId = new int[1];

			m_ndFence.J_DGetKeyParam(hKey, 1, null, null, pnAlgId, null, 0, pnRet);
			if (pnRet[0] == 0) {
				if (pnAlgId[0] == 14) {
					byte[] pbCertificate = m_ndFence.J_DReadFile(ndSession.getSession(), fileName, pnRet);
					if (pnRet[0] == 0 && pbCertificate != null) {
						Log.LogDebugMessage(
								"bytes read: " + pbCertificate.length,
								"LoadHsmCertificateChain");

						BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(pbCertificate));
						try {
							Provider prov = Security.getProvider("SUN");
							// If the "SUN" provider is not installed, getInstance rejects the null
							// provider. The exception is caught below and null is returned.
							CertificateFactory certFactory = CertificateFactory.getInstance("X.509", prov);

							Log.LogDebugMessage(
									"provider: " + certFactory.getProvider().toString(),
									"LoadHsmCertificateChain");

							Collection coll = certFactory.generateCertificates(bis);
							// toArray returns an array even for an empty collection. An empty file
							// therefore yields a zero-length chain, and the entry ends up holding
							// only its certificate.
							cert = (Certificate[]) coll.toArray(new Certificate[0]);
							if (cert != null) {
								Log.LogDebugMessage(
										"Certificates in chain: " + cert.length,
										"LoadHsmCertificateChain");
							} else {
								Log.LogDebugMessage(
										"No certificate found in chain: " + fileName,
										"LoadHsmCertificateChain");
							}
						} catch (Exception e) {
							Log.LogErrorMessage(
									"Exception importing certificate: " + e.getMessage(),
									"LoadHsmCertificateChain");
						}
					} else {
						Log.LogErrorMessage(
								"Can't read the certificate '" + fileName + "'. J_DReadFile returns: " + pnRet[0],
								"LoadHsmCertificateChain");
					}
				} else {
					Log.LogErrorMessage(
							"Invalid object type:" + pnAlgId[0],
							"LoadHsmCertificateChain");
				}
			} else {
				Log.LogErrorMessage("J_DGetKeyParam: " + pnRet[0],
						"LoadHsmCertificateChain");
			}
			m_ndFence.J_DDestroyKey(hKey, 0);
		} else {
			Log.LogErrorMessage("Certificate chain not found: '" + fileName + "' ", "LoadHsmCertificateChain");
		}
		return cert;
	}

	private boolean IsSupportedObj(int nAlgId) {

		if (IsSupportedAsymKey(nAlgId) || IsSupportedCert(nAlgId))
			return true;
		return false;
	} // IsSupportedObj

	private boolean IsSupportedCert(int nAlgId) {
		boolean bRet = false;

		switch (nAlgId) {
		case 13: {
			bRet = true;
			break;
		}
		} // switch
		return bRet;
	} // IsSupportedCert

	private boolean IsSupportedAsymKey(int nAlgId) {
		boolean bRet = false;

		switch (nAlgId) {
		// Case 4 has no body of its own and falls through, so 4, 6, 5 and 11 all return true.
		case 4:

		case 6:
		case 5:
		case 11: {
			bRet = true;
			break;
		}
		} // switch

		return bRet;
	} // IsSupportedAsymKey

	private boolean IsSupportedSymKey(int nAlgId) {
		boolean bRet = false;

		switch (nAlgId) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 8:
		case 9:
		case 91: {
			bRet = true;
			break;
		}
		}
		return bRet;

	} // IsSupportedSymKey
}
