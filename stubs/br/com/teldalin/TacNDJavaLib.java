/*
 * STAND-IN for the maker's JNI library TacNDJavaLib, which cannot be had here. It is not an HSM:
 * it keeps the HSM's objects as files, one per name, in the folder named by the system property
 * tacnd.store (default hsm-store), and does the cryptography with the JDK's own providers, and with
 * Bouncy Castle where the JDK has no such primitive (PSS over a given hash, an EC public point).
 * Only the members that the provider calls are here. Handles are the callers' 8-byte arrays: an id
 * is written into them and the state behind it is kept in a static map.
 */
package br.com.teldalin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

public class TacNDJavaLib
{
	private static final int D_OK = 0;
	private static final int D_CRYPTO_FAILED = 1001;
	private static final int D_INVALID_PARAM = 1002;
	private static final int D_INVALID_HANDLE = 1003;
	private static final int D_BUFFER_TOO_SMALL = 1005;
	private static final int D_ACCESS_DENIED = 1023;
	private static final int D_BAD_SIGNATURE = 1037;
	private static final int D_OBJ_NOT_FOUND = 5002;
	private static final int D_OBJ_ALREADY_EXISTS = 5022;

	private static final int FLAG_EXPORTABLE = 1;
	private static final int FLAG_TEMPORARY = 4;
	private static final int ALG_EC = 29;
	private static final int ALG_CERT = 13;
	private static final int ALG_CHAIN = 14;
	private static final int BLOB_PRIVATE = 1;
	private static final int BLOB_PUBLIC = 2;
	private static final int BLOB_PLAIN_SYM = 3;
	private static final int BLOB_PUBLIC_INFO = 8;
	private static final int PADDING_ZERO = 2;
	private static final int PADDING_PSS = 7;

	private static final AtomicLong s_nNextHandle = new AtomicLong(1);
	private static final Map<Long, Object> s_Handles = new ConcurrentHashMap<Long, Object>();
	private static final Object SESSION = new Object();

	/** A status to return, thrown from the helpers. */
	private static final class HsmError extends Exception
	{
		final int m_nStatus;

		HsmError(int nStatus)
		{
			m_nStatus = nStatus;
		}
	}

	/** An object behind a key handle: what is stored, and the parameters set on this handle. */
	private static final class KeyObj
	{
		final String m_szName;
		final int m_nAlgId;
		final int m_nFlags;
		final byte[] m_pbData; // PKCS#8, X.509, raw key bytes or file bytes
		byte[] m_pbIV;
		int m_nPadding = 0;
		int m_nMode = 1;
		Cipher m_Cipher;
		int m_nOpMode;
		long m_nProcessed;

		KeyObj(String szName, int nAlgId, int nFlags, byte[] pbData)
		{
			m_szName = szName;
			m_nAlgId = nAlgId;
			m_nFlags = nFlags;
			m_pbData = pbData;
		}
	}

	/** A hash in progress, and its value once it was read. */
	private static final class Hash
	{
		final String m_szAlg;
		final MessageDigest m_Md;
		byte[] m_pbValue;

		Hash(String szAlg) throws Exception
		{
			m_szAlg = szAlg;
			m_Md = MessageDigest.getInstance(szAlg, "SUN");
		}
	}

	// ---------------------------------------------------------------- handles and store

	private static void newHandle(byte[] h, Object obj)
	{
		long nId = s_nNextHandle.getAndIncrement();
		ByteBuffer.wrap(h).putLong(nId);
		s_Handles.put(nId, obj);
	}

	private static <T> T get(byte[] h, Class<T> cls) throws HsmError
	{
		Object obj = null == h ? null : s_Handles.get(ByteBuffer.wrap(h).getLong());
		if (!cls.isInstance(obj))
			throw new HsmError(D_INVALID_HANDLE);
		return cls.cast(obj);
	}

	/** Drops a handle to a key or a hash; the object behind a key handle stays stored. */
	private static int release(byte[] h, Class<?> cls)
	{
		try
		{
			get(h, cls);
			s_Handles.remove(ByteBuffer.wrap(h).getLong());
			return D_OK;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	private static void session(byte[] hSession) throws HsmError
	{
		if (null == hSession || SESSION != s_Handles.get(ByteBuffer.wrap(hSession).getLong()))
			throw new HsmError(D_INVALID_HANDLE);
	}

	private static int status(Exception e)
	{
		return e instanceof HsmError ? ((HsmError) e).m_nStatus : D_CRYPTO_FAILED;
	}

	private static File file(String szName)
	{
		return new File(System.getProperty("tacnd.store", "hsm-store"), szName);
	}

	private static KeyObj load(String szName) throws Exception
	{
		File f = null == szName ? null : file(szName);
		if (null == f || !f.isFile())
			throw new HsmError(D_OBJ_NOT_FOUND);
		byte[] pb = Files.readAllBytes(f.toPath());
		if (szName.endsWith("_cert"))
			return new KeyObj(szName, ALG_CERT, 0, pb);
		if (szName.endsWith("_chain"))
			return new KeyObj(szName, ALG_CHAIN, 0, pb);
		ByteBuffer bb = ByteBuffer.wrap(pb);
		return new KeyObj(szName, bb.getInt(), bb.getInt(), Arrays.copyOfRange(pb, 8, pb.length));
	}

	/** Keeps a new object under its name, unless temporary, and opens a handle to it when asked. */
	private static int create(String szName, int nAlgId, int nFlags, byte[] pbData, byte[] hKey) throws IOException
	{
		if (0 == (nFlags & FLAG_TEMPORARY))
		{
			File f = file(szName);
			if (f.exists())
				return D_OBJ_ALREADY_EXISTS;
			f.getParentFile().mkdirs();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			out.writeInt(nAlgId);
			out.writeInt(nFlags);
			out.write(pbData);
			Files.write(f.toPath(), bo.toByteArray());
		}
		if (null != hKey)
			newHandle(hKey, new KeyObj(szName, nAlgId, nFlags, pbData));
		return D_OK;
	}

	// ---------------------------------------------------------------- algorithms

	private static int rsaBits(int nAlgId)
	{
		switch (nAlgId & 0x7FFFFFFF)
		{
			case 4: return 512;
			case 5: return 1024;
			case 6: return 2048;
			case 11: return 4096;
			case 121: return 1152;
			case 122: return 1408;
			case 123: return 1984;
			case 124: return 8192;
			case 126: return 2304;
			case 127: return 2560;
			case 128: return 2816;
			case 129: return 3072;
		}
		return 0;
	}

	private static boolean isAsym(KeyObj o)
	{
		return rsaBits(o.m_nAlgId) > 0 || ALG_EC == (o.m_nAlgId & 0x7FFFFFFF);
	}

	private static boolean isPublic(KeyObj o)
	{
		return isAsym(o) && o.m_nAlgId < 0;
	}

	private static int symLen(int nAlgId)
	{
		switch (nAlgId)
		{
			case 1: return 8;
			case 2: case 7: case 10: return 16;
			case 3: case 8: case 91: return 24;
			case 9: return 32;
		}
		return 0;
	}

	private static String symAlg(int nAlgId) throws HsmError
	{
		switch (nAlgId)
		{
			case 1: return "DES";
			case 2: case 3: return "DESede";
			case 7: case 8: case 9: return "AES";
			case 10: return "ARCFOUR";
		}
		throw new HsmError(D_INVALID_PARAM);
	}

	private static String hashAlg(int nAlgId) throws HsmError
	{
		switch (nAlgId)
		{
			case 1: return "MD5";
			case 2: return "SHA-1";
			case 7: return "SHA-224";
			case 4: return "SHA-256";
			case 5: return "SHA-384";
			case 6: return "SHA-512";
		}
		throw new HsmError(D_INVALID_PARAM);
	}

	private static String keyAlg(KeyObj o)
	{
		return rsaBits(o.m_nAlgId) > 0 ? "RSA" : "EC";
	}

	private static String sigProvider(KeyObj o)
	{
		return rsaBits(o.m_nAlgId) > 0 ? "SunRsaSign" : "SunEC";
	}

	private static PrivateKey privateKey(KeyObj o) throws Exception
	{
		if (!isAsym(o) || isPublic(o))
			throw new HsmError(D_INVALID_PARAM);
		return KeyFactory.getInstance(keyAlg(o), sigProvider(o)).generatePrivate(new PKCS8EncodedKeySpec(o.m_pbData));
	}

	/** The X.509 public key of a public key object, or the one computed from a private key. */
	private static byte[] publicBlob(KeyObj o) throws Exception
	{
		if (!isAsym(o))
			throw new HsmError(D_INVALID_PARAM);
		if (isPublic(o))
			return o.m_pbData;
		AsymmetricKeyParameter priv = PrivateKeyFactory.createKey(o.m_pbData);
		AsymmetricKeyParameter pub;
		if (priv instanceof RSAPrivateCrtKeyParameters)
		{
			RSAPrivateCrtKeyParameters rsa = (RSAPrivateCrtKeyParameters) priv;
			pub = new RSAKeyParameters(false, rsa.getModulus(), rsa.getPublicExponent());
		}
		else
		{
			ECPrivateKeyParameters ec = (ECPrivateKeyParameters) priv;
			pub = new ECPublicKeyParameters(ec.getParameters().getG().multiply(ec.getD()).normalize(), ec.getParameters());
		}
		return SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pub).getEncoded();
	}

	private static PublicKey publicKey(KeyObj o) throws Exception
	{
		return KeyFactory.getInstance(keyAlg(o), sigProvider(o)).generatePublic(new X509EncodedKeySpec(publicBlob(o)));
	}

	private static byte[] symKey(KeyObj o) throws HsmError
	{
		if (isAsym(o) || 0 == symLen(o.m_nAlgId))
			throw new HsmError(D_INVALID_PARAM);
		// A two-key 3DES key is K1 K2 K1.
		if (2 != o.m_nAlgId)
			return o.m_pbData;
		byte[] pbKey = Arrays.copyOf(o.m_pbData, 24);
		System.arraycopy(o.m_pbData, 0, pbKey, 16, 8);
		return pbKey;
	}

	/** Encrypts or decrypts a key blob under a key-encryption key. */
	private static byte[] kek(byte[] hKEK, int nOpMode, byte[] pbBlob) throws Exception
	{
		if (null == hKEK)
			return pbBlob;
		KeyObj kek = get(hKEK, KeyObj.class);
		Cipher c = Cipher.getInstance(symAlg(kek.m_nAlgId) + "/ECB/PKCS5Padding", "SunJCE");
		c.init(nOpMode, new SecretKeySpec(symKey(kek), symAlg(kek.m_nAlgId)));
		return c.doFinal(pbBlob);
	}

	/** The handle's cipher, started anew after a final call or a change of direction. */
	private static Cipher cipher(KeyObj o, int nOpMode) throws Exception
	{
		if (null == o.m_Cipher || o.m_nOpMode != nOpMode)
		{
			String szAlg = symAlg(o.m_nAlgId);
			SecretKeySpec key = new SecretKeySpec(symKey(o), szAlg);
			if (10 == o.m_nAlgId)
			{
				o.m_Cipher = Cipher.getInstance(szAlg, "SunJCE");
				o.m_Cipher.init(nOpMode, key);
			}
			else
			{
				o.m_Cipher = Cipher.getInstance(szAlg + (1 == o.m_nMode ? "/ECB/" : "/CBC/") + (1 == o.m_nPadding ? "PKCS5Padding" : "NoPadding"), "SunJCE");
				if (1 == o.m_nMode)
					o.m_Cipher.init(nOpMode, key);
				else
					o.m_Cipher.init(nOpMode, key, new IvParameterSpec(null != o.m_pbIV ? o.m_pbIV : new byte[o.m_Cipher.getBlockSize()]));
			}
			o.m_nOpMode = nOpMode;
			o.m_nProcessed = 0;
		}
		return o.m_Cipher;
	}

	private static byte[] symmetric(KeyObj o, int nOpMode, int nFinal, byte[] pbData, int nOffset, int nLen) throws Exception
	{
		Cipher c = cipher(o, nOpMode);
		byte[] pbIn = Arrays.copyOfRange(pbData, nOffset, nOffset + nLen);
		o.m_nProcessed += nLen;
		boolean bZero = PADDING_ZERO == o.m_nPadding && 10 != o.m_nAlgId;
		if (0 == nFinal)
		{
			byte[] pbOut = c.update(pbIn);
			return null == pbOut ? new byte[0] : pbOut;
		}
		o.m_Cipher = null;
		if (bZero && Cipher.ENCRYPT_MODE == nOpMode)
		{
			int nBlock = c.getBlockSize();
			pbIn = Arrays.copyOf(pbIn, pbIn.length + (int) ((nBlock - o.m_nProcessed % nBlock) % nBlock));
		}
		byte[] pbOut = c.doFinal(pbIn);
		int nOut = pbOut.length;
		if (bZero && Cipher.DECRYPT_MODE == nOpMode)
			while (nOut > 0 && 0 == pbOut[nOut - 1])
				nOut--;
		return Arrays.copyOf(pbOut, nOut);
	}

	private static byte[] ecdh(byte[] hSession, String szPrivName, byte[] pbPeer) throws Exception
	{
		session(hSession);
		KeyObj o = load(szPrivName);
		if (ALG_EC != o.m_nAlgId)
			throw new HsmError(D_INVALID_PARAM);
		KeyAgreement ka = KeyAgreement.getInstance("ECDH", "SunEC");
		ka.init(privateKey(o));
		ka.doPhase(KeyFactory.getInstance("EC", "SunEC").generatePublic(new X509EncodedKeySpec(pbPeer)), true);
		return ka.generateSecret();
	}

	/** ANSI X9.63 KDF with SHA-256. */
	private static byte[] x963(byte[] pbSecret, byte[] pbSharedInfo, int nLen) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int nCounter = 1; out.size() < nLen; nCounter++)
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256", "SUN");
			md.update(pbSecret);
			md.update(ByteBuffer.allocate(4).putInt(nCounter).array());
			if (null != pbSharedInfo)
				md.update(pbSharedInfo);
			out.write(md.digest());
		}
		return Arrays.copyOf(out.toByteArray(), nLen);
	}

	private static byte[] hashValue(Hash h)
	{
		if (null == h.m_pbValue)
			h.m_pbValue = h.m_Md.digest();
		return h.m_pbValue;
	}

	private static PSSSigner pss(Hash h)
	{
		Digest d = DigestFactory.getDigest(h.m_szAlg);
		return PSSSigner.createRawSigner(new RSABlindedEngine(), d, DigestFactory.getDigest(h.m_szAlg), d.getDigestSize(), PSSSigner.TRAILER_IMPLICIT);
	}

	/** What a PKCS#1 v1.5 or ECDSA signature signs: the hash's DigestInfo for RSA, the hash for EC. */
	private static byte[] signedInput(KeyObj o, Hash h) throws IOException
	{
		if (rsaBits(o.m_nAlgId) == 0)
			return hashValue(h);
		return new DigestInfo(new AlgorithmIdentifier(DigestFactory.getOID(h.m_szAlg), DERNull.INSTANCE), hashValue(h)).getEncoded();
	}

	private static Signature signature(KeyObj o) throws Exception
	{
		// The JDK's NONEwithRSA is SunJCE's RSA/ECB/PKCS1Padding cipher.
		return rsaBits(o.m_nAlgId) > 0 ? Signature.getInstance("NONEwithRSA", "SunJCE") : Signature.getInstance("NONEwithECDSA", "SunEC");
	}

	// ---------------------------------------------------------------- sessions

	public int J_DOpenSession(byte[] hSession, int nPort, String szUser, String szPassword, String szAddress, int nFlags)
	{
		if (null == szUser || szUser.isEmpty() || null == szPassword || szPassword.isEmpty())
			return D_ACCESS_DENIED;
		newHandle(hSession, SESSION);
		return D_OK;
	}

	public int J_DCloseSession(byte[] hSession, int nFlags)
	{
		try
		{
			session(hSession);
			s_Handles.remove(ByteBuffer.wrap(hSession).getLong());
			return D_OK;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	// ---------------------------------------------------------------- keys and objects

	public int J_DGenerateKey(byte[] hSession, String szName, int nAlgId, int nFlags, byte[] hKey)
	{
		try
		{
			session(hSession);
			byte[] pbData;
			if (rsaBits(nAlgId) > 0 && nAlgId > 0)
			{
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				kpg.initialize(rsaBits(nAlgId));
				pbData = kpg.generateKeyPair().getPrivate().getEncoded();
			}
			else if (symLen(nAlgId) > 0)
			{
				pbData = new byte[symLen(nAlgId)];
				new SecureRandom().nextBytes(pbData);
			}
			else
				return D_INVALID_PARAM;
			return create(szName, nAlgId, nFlags, pbData, hKey);
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	public int J_DImportKey(byte[] hSession, String szName, byte[] hKEK, int nBlobType, int nAlgId, int nFlags, byte[] pbBlob, int nBlobLen, byte[] hKey)
	{
		try
		{
			session(hSession);
			byte[] pbData = kek(hKEK, Cipher.DECRYPT_MODE, Arrays.copyOf(pbBlob, nBlobLen));
			KeyObj o = new KeyObj(szName, nAlgId, nFlags, pbData);
			// The blob is read once here, so that a bad one is refused at import.
			if (BLOB_PRIVATE == nBlobType)
				privateKey(o);
			else if (BLOB_PUBLIC == nBlobType && nAlgId < 0)
				publicKey(o);
			else if (BLOB_PLAIN_SYM != nBlobType || isAsym(o) || symLen(nAlgId) != pbData.length)
				return D_INVALID_PARAM;
			return create(szName, nAlgId, nFlags, pbData, hKey);
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	public byte[] J_DExportKey(byte[] hKey, byte[] hKEK, int nBlobType, int nFlags, int[] pnRet)
	{
		try
		{
			KeyObj o = get(hKey, KeyObj.class);
			byte[] pbBlob;
			if (BLOB_PUBLIC == nBlobType || BLOB_PUBLIC_INFO == nBlobType)
				pbBlob = publicBlob(o);
			else if (0 == (o.m_nFlags & FLAG_EXPORTABLE))
				throw new HsmError(D_ACCESS_DENIED);
			else if (BLOB_PRIVATE == nBlobType)
				pbBlob = privateKey(o).getEncoded();
			else if (BLOB_PLAIN_SYM == nBlobType)
				pbBlob = Arrays.copyOf(symKey(o), symLen(o.m_nAlgId));
			else
				throw new HsmError(D_INVALID_PARAM);
			pnRet[0] = D_OK;
			return kek(hKEK, Cipher.ENCRYPT_MODE, pbBlob);
		}
		catch (Exception e)
		{
			pnRet[0] = status(e);
			return null;
		}
	}

	public byte[] J_DPKCS8ExportKey(byte[] hSession, String szName, byte[] hKEK, int[] pnRet)
	{
		byte[] hKey = new byte[8];
		pnRet[0] = J_DGetUserKey(hSession, szName, 0, hKey);
		if (D_OK != pnRet[0])
			return null;
		byte[] pbBlob = J_DExportKey(hKey, hKEK, BLOB_PRIVATE, 0, pnRet);
		J_DDestroyKey(hKey, 0);
		return pbBlob;
	}

	public int J_DGetUserKey(byte[] hSession, String szName, int nFlags, byte[] hKey)
	{
		try
		{
			session(hSession);
			newHandle(hKey, load(szName));
			return D_OK;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	public int J_DGetUserKeyOffline(byte[] hSession, String szName, int nAlgId, boolean bTemporary, byte[] pbData, int nDataLen, int nFlags, byte[] hKey)
	{
		return J_DGetUserKey(hSession, szName, 0, hKey);
	}

	public int J_DDestroyKey(byte[] hKey, int nFlags)
	{
		return release(hKey, KeyObj.class);
	}

	public int J_DRemoveObj(byte[] hSession, String szName)
	{
		try
		{
			session(hSession);
			return null != szName && file(szName).delete() ? D_OK : D_OBJ_NOT_FOUND;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	public void J_DGetKeyParam(byte[] hKey, int nParam, byte[] pbData, int[] pnDataLen, int[] pnValue, boolean[] pbValue, int nFlags, int[] pnRet)
	{
		try
		{
			KeyObj o = get(hKey, KeyObj.class);
			pnRet[0] = D_OK;
			switch (nParam)
			{
				case 1: pnValue[0] = o.m_nAlgId; break;
				case 7: pbValue[0] = 0 == (o.m_nFlags & FLAG_EXPORTABLE); break;
				case 10: pbValue[0] = 0 != (o.m_nFlags & FLAG_TEMPORARY); break;
				// The stand-in blocks no key.
				case 12: pbValue[0] = false; break;
				default: pnRet[0] = D_INVALID_PARAM;
			}
		}
		catch (Exception e)
		{
			pnRet[0] = status(e);
		}
	}

	public int J_DSetKeyParam(byte[] hKey, int nParam, byte[] pbData, int nDataLen, int nValue, boolean bValue, String szValue, int nFlags)
	{
		try
		{
			KeyObj o = get(hKey, KeyObj.class);
			switch (nParam)
			{
				case 2: o.m_pbIV = Arrays.copyOf(pbData, nDataLen); break;
				case 3: o.m_nPadding = nValue; break;
				case 4: o.m_nMode = nValue; break;
				default: return D_INVALID_PARAM;
			}
			o.m_Cipher = null;
			return D_OK;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	public String[] J_DListObjs(byte[] hSession, int[] pnRet)
	{
		try
		{
			session(hSession);
			String[] szNames = new File(System.getProperty("tacnd.store", "hsm-store")).list();
			pnRet[0] = D_OK;
			return null == szNames ? new String[0] : szNames;
		}
		catch (Exception e)
		{
			pnRet[0] = status(e);
			return new String[0];
		}
	}

	public byte[] J_DReadFile(byte[] hSession, String szName, int[] pnRet)
	{
		try
		{
			session(hSession);
			KeyObj o = load(szName);
			if (ALG_CERT != o.m_nAlgId && ALG_CHAIN != o.m_nAlgId)
				throw new HsmError(D_ACCESS_DENIED);
			pnRet[0] = D_OK;
			return o.m_pbData;
		}
		catch (Exception e)
		{
			pnRet[0] = status(e);
			return null;
		}
	}

	// ---------------------------------------------------------------- symmetric encryption

	public byte[] J_DEncrypt(byte[] hKey, byte[] hHash, int nFinal, int nFlags, byte[] pbData, int nOffset, int nLen, int[] pnRet)
	{
		try
		{
			byte[] pbOut = symmetric(get(hKey, KeyObj.class), Cipher.ENCRYPT_MODE, nFinal, pbData, nOffset, nLen);
			pnRet[0] = D_OK;
			return pbOut;
		}
		catch (Exception e)
		{
			pnRet[0] = status(e);
			return new byte[0];
		}
	}

	/** Decrypts in place: pnLen carries the data's length in and the plaintext's length out. */
	public int J_DDecrypt(byte[] hKey, byte[] hHash, int nFinal, int nFlags, byte[] pbData, int[] pnLen)
	{
		try
		{
			byte[] pbOut = symmetric(get(hKey, KeyObj.class), Cipher.DECRYPT_MODE, nFinal, pbData, 0, pnLen[0]);
			pnLen[0] = pbOut.length;
			if (pbOut.length > pbData.length)
				return D_BUFFER_TOO_SMALL;
			System.arraycopy(pbOut, 0, pbData, 0, pbOut.length);
			return D_OK;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	// ---------------------------------------------------------------- hashes and signatures

	public int J_DCreateHash(byte[] hSession, int nAlgId, byte[] hKey, int nFlags, byte[] hHash)
	{
		try
		{
			session(hSession);
			newHandle(hHash, new Hash(hashAlg(nAlgId)));
			return D_OK;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	public int J_DHashData(byte[] hHash, byte[] pbData, int nLen, int nFlags)
	{
		return J_DHashData(hHash, pbData, 0, nLen, nFlags);
	}

	public int J_DHashData(byte[] hHash, byte[] pbData, int nOffset, int nLen, int nFlags)
	{
		try
		{
			Hash h = get(hHash, Hash.class);
			if (null != h.m_pbValue)
				return D_INVALID_PARAM;
			h.m_Md.update(pbData, nOffset, nLen);
			return D_OK;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	public byte[] J_DGetHashParam(byte[] hHash, int nParam, int nFlags, int[] pnRet)
	{
		try
		{
			Hash h = get(hHash, Hash.class);
			if (2 != nParam)
				throw new HsmError(D_INVALID_PARAM);
			pnRet[0] = D_OK;
			return hashValue(h).clone();
		}
		catch (Exception e)
		{
			pnRet[0] = status(e);
			return null;
		}
	}

	public int J_DDestroyHash(byte[] hHash)
	{
		return release(hHash, Hash.class);
	}

	/** RSA PKCS#1 v1.5, or PSS when the key's padding is 7; ECDSA for an EC key. */
	public byte[] J_DSignHash(byte[] hHash, byte[] hKey, int nFlags, int[] pnRet)
	{
		try
		{
			Hash h = get(hHash, Hash.class);
			KeyObj o = get(hKey, KeyObj.class);
			byte[] pbSignature;
			if (PADDING_PSS == o.m_nPadding && rsaBits(o.m_nAlgId) > 0)
			{
				PSSSigner signer = pss(h);
				signer.init(true, PrivateKeyFactory.createKey(privateKey(o).getEncoded()));
				signer.update(hashValue(h), 0, hashValue(h).length);
				pbSignature = signer.generateSignature();
			}
			else
			{
				Signature s = signature(o);
				s.initSign(privateKey(o));
				s.update(signedInput(o, h));
				pbSignature = s.sign();
			}
			pnRet[0] = D_OK;
			return pbSignature;
		}
		catch (Exception e)
		{
			pnRet[0] = status(e);
			return null;
		}
	}

	/** 0 when the signature matches, 1037 when it does not. */
	public int J_DVerifySignature(byte[] hHash, byte[] pbSignature, int nSignatureLen, byte[] hKey, int nFlags)
	{
		try
		{
			Hash h = get(hHash, Hash.class);
			KeyObj o = get(hKey, KeyObj.class);
			byte[] pbSig = Arrays.copyOf(pbSignature, nSignatureLen);
			boolean bOk;
			if (PADDING_PSS == o.m_nPadding && rsaBits(o.m_nAlgId) > 0)
			{
				PSSSigner verifier = pss(h);
				verifier.init(false, PublicKeyFactory.createKey(publicBlob(o)));
				verifier.update(hashValue(h), 0, hashValue(h).length);
				bOk = verifier.verifySignature(pbSig);
			}
			else
			{
				Signature s = signature(o);
				s.initVerify(publicKey(o));
				s.update(signedInput(o, h));
				try
				{
					bOk = s.verify(pbSig);
				}
				catch (SignatureException e)
				{
					bOk = false;
				}
			}
			return bOk ? D_OK : D_BAD_SIGNATURE;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	// ---------------------------------------------------------------- ECDH

	public int J_DGenEcdhKey(byte[] hSession, int nOp, String szPrivName, byte[] pbPeer, int nPeerLen, byte[] pbSecret, int[] pnSecretLen, int nFlags)
	{
		try
		{
			byte[] pbOut = ecdh(hSession, szPrivName, Arrays.copyOf(pbPeer, nPeerLen));
			int nRoom = pnSecretLen[0];
			pnSecretLen[0] = pbOut.length;
			if (pbOut.length > nRoom)
				return D_BUFFER_TOO_SMALL;
			System.arraycopy(pbOut, 0, pbSecret, 0, pbOut.length);
			return D_OK;
		}
		catch (Exception e)
		{
			return status(e);
		}
	}

	/** The X9.63 key, as long as a key of nAlgId: stored as szTarget when one is named, else returned. */
	public byte[] J_DGenEcdhKeyX963(byte[] hSession, int nOp, String szPrivName, String szTarget, int nAlgId, int nKeyFlags, byte[] pbPeer, byte[] pbKdfData, int nFlags, int[] pnRet)
	{
		try
		{
			if (0 == symLen(nAlgId))
				throw new HsmError(D_INVALID_PARAM);
			byte[] pbKey = x963(ecdh(hSession, szPrivName, pbPeer), pbKdfData, symLen(nAlgId));
			pnRet[0] = D_OK;
			if (null == szTarget)
				return pbKey;
			pnRet[0] = create(szTarget, nAlgId, nKeyFlags, pbKey, null);
			return null;
		}
		catch (Exception e)
		{
			pnRet[0] = status(e);
			return null;
		}
	}

	public static String J_DGetErrorString_Static(int nStatus)
	{
		switch (nStatus)
		{
			case D_OK: return "Success.";
			case D_CRYPTO_FAILED: return "Cryptographic operation failed.";
			case D_INVALID_PARAM: return "Invalid parameter.";
			case D_INVALID_HANDLE: return "Invalid handle.";
			case D_BUFFER_TOO_SMALL: return "Buffer too small.";
			case D_ACCESS_DENIED: return "Access denied.";
			case D_BAD_SIGNATURE: return "Signature does not match.";
			case D_OBJ_NOT_FOUND: return "Object not found.";
			case D_OBJ_ALREADY_EXISTS: return "Object already exists.";
		}
		return "Unknown error.";
	}
}
