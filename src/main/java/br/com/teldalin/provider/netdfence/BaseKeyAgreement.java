/*
 * Performs elliptic-curve Diffie-Hellman key agreement inside the HSM through TacNDJavaLib, naming
 * the local private key only by its key id. The caller initializes with an HSM private key, passes
 * the peer's EC public key to engineDoPhase, then calls one of the engineGenerateSecret variants.
 * The m_op field selects the mode: 1 returns the raw shared secret, and 2, set by the nested
 * subclass, derives the secret with the X9.63 KDF and can also keep the result in the HSM as a
 * named key. Each secret generation opens its own NDSession, disposes it, and then turns a nonzero
 * HSM error code into a ProviderException.
 */
package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * The base class for the ECDH key agreement generator implementation.
 * 
 */
public class BaseKeyAgreement extends KeyAgreementSpi
{
	/**
	 * Mode selector read by every engine method: 1 is plain ECDH and 2 is the X9.63 KDF variant.
	 * Subclasses overwrite it after calling super().
	 */
	protected int m_op;
	/**
	 * Assigned only by initializeHsmKey; while it is null, engineDoPhase refuses to run.
	 */
	ND_ECPrivateKey m_ecPriKey;
	/**
	 * Only its getEncoded() bytes are sent to the HSM; a later engineDoPhase call replaces it.
	 */
	Key m_ecPeerPubKey;
	TacNDJavaLib m_ndFence;
	/**
	 * Assigned only by the three-argument engineInit when m_op is 2, and only the KDF paths read
	 * it.
	 */
	DNECDHX963ParameterSpec m_kdfData;
	
	public BaseKeyAgreement()
	{
		m_op = 1;//ECDH
		m_ecPriKey = null;
		m_ecPeerPubKey = null;
		m_ndFence = new TacNDJavaLib();
		m_kdfData = null;
	}
	
	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException
	{
		Log.LogDebugMessage("key: " + key + "lastPhase: " + lastPhase, "BaseKeyAgreement.engineDoPhase");
		
		if (null == m_ecPriKey)
			throw new IllegalStateException("This instance was not properly initialized. EC private key " +
					"not initialized.");
		
		// The algorithm name must be exactly "EC", compared case-sensitively; the key's curve and
		// encoding are left for the HSM to check.
		if (0 != key.getAlgorithm().compareTo("EC"))
			throw new InvalidKeyException("Invalid public key algorithm.");
		
		m_ecPeerPubKey = key;
		
		Log.LogDebugMessage("return[null]", "BaseKeyAgreement.engineDoPhase");
		
		// Two-party ECDH has no intermediate key, so this returns null whether or not lastPhase is
		// set.
		return null;
	}

	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException
	{
		int[] pdwErrCode = new int[1];
		int rgcbAttr[] = new int[1];
		byte[] sharedSecret = new byte[2048];
		byte[] pbRet = null;
		
		Log.LogDebugMessage("void", "BaseKeyAgreement.engineGenerateSecret");
		
		// rgcbAttr carries the buffer capacity into the native call and the actual secret length
		// back out.
		rgcbAttr[0] = sharedSecret.length;
		
		NDSession ndSession = new NDSession();
		
		if (m_op == 1)
		{
			// Generate the shared secret in the HSM and return to host
			pdwErrCode[0] = m_ndFence.J_DGenEcdhKey(ndSession.getSession(), m_op, m_ecPriKey.m_szKeyId, m_ecPeerPubKey.getEncoded(), m_ecPeerPubKey.getEncoded().length , sharedSecret, rgcbAttr, 0);
			if (0 == pdwErrCode[0])
			{
				// Trims the 2048-byte buffer to the reported length; for example, a reported
				// length of 32 gives a 32-byte result.
				pbRet = new byte[rgcbAttr[0]];
				System.arraycopy(sharedSecret, 0, pbRet, 0, rgcbAttr[0]);
			}
		}
		else
		{
			// Derive the shared secret with the X9.63 KDF and return it to the host
			pbRet = m_ndFence.J_DGenEcdhKeyX963(ndSession.getSession(), m_op, m_ecPriKey.m_szKeyId,
					null, 9, 0, m_ecPeerPubKey.getEncoded(), m_kdfData.getKdfData(), 0, pdwErrCode);
		}

		// The session is closed before the error check, so a failed HSM call still releases it.
		ndSession.Dispose();
		
		if (0 != pdwErrCode[0])
		{
			Log.LogErrorMessage("J_DGenEcdhKey: " + pdwErrCode[0], "BaseKeyAgreement.engineGenerateSecret");
			throw new ProviderException("Failed to do HSM operation. Error: (" + pdwErrCode[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(pdwErrCode[0]));
		}
		
		Log.LogDebugMessage("return[pbRet]", "BaseKeyAgreement.engineGenerateSecret");
		
		return pbRet;
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException,
			NoSuchAlgorithmException, InvalidKeyException
	{
		int[] pdwErrCode = new int[1];
		ND_SymKey symKey = null;
		
		Log.LogDebugMessage("void", "BaseKeyAgreement.engineGenerateSecret");
		
		// Only the KDF variant can leave its result in the HSM as a key object; plain ECDH
		// instances must use the byte-array forms.
		if (m_op != 2)
			throw new IllegalStateException("Invalid algorithm type for this operation. Use ECCDHwithSHA256KDF algorithm.");
		
		// Maps the algorithm name and the KDF key length to an HSM algorithm id; 0 means the pair
		// is unsupported, and that is rejected before any session is opened.
		int ndAlgId = JCAUtils.getSymKeyInfo2HSMAlgId(algorithm, m_kdfData.getKeyLen());
		
		if(ndAlgId == 0)
			throw new InvalidKeyException("Invalid algorithm and key len size. Algorithm: " + algorithm + " keyLen: " + m_kdfData.getKeyLen());
		
		// The session is opened only once the request is known to be valid.
		NDSession ndSession = new NDSession();
		
		//create a random name
		StringUtil strUtil = new StringUtil();
		// The HSM stores the derived key under this name, and the ND_SymKey built below loads it
		// back by the same name.
		String keyName = strUtil.GenRandKeyNameString("NDJCA ECDHX9.63 key name");
		
		// Generate the shared secret in the HSM and store it there under the random name
		m_ndFence.J_DGenEcdhKeyX963(ndSession.getSession(), m_op, m_ecPriKey.m_szKeyId, keyName, ndAlgId, m_kdfData.getKeyAttributes(), m_ecPeerPubKey.getEncoded(), m_kdfData.getKdfData(), 0, pdwErrCode);
		ndSession.Dispose();
		
		if (0 != pdwErrCode[0])
		{
			Log.LogErrorMessage("J_DGenEcdhKey: " + pdwErrCode[0], "BaseKeyAgreement.engineGenerateSecret");
			throw new ProviderException("Failed to do HSM operation. Error: (" + pdwErrCode[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(pdwErrCode[0]));
		}
		
		//Construir o nd sym key aqui
		symKey = new ND_SymKey(keyName, ndAlgId, m_kdfData.getKeyAttributes(), null, ND_SymKey.LOAD_EXISTING_KEY, null);
		// Uses the same value that BaseKeyGenerator sets on the keys it generates.
		symKey.m_Remove = 32;
		
		Log.LogDebugMessage("return[pbRet]", "BaseKeyAgreement.engineGenerateSecret");
		
		return symKey;
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException,
			ShortBufferException
	{
		int[] pdwErrCode = new int[1];
		byte[] sharedSecretLocal;
		int rgcbAttr[] = new int[1];
		// Capacity of the scratch buffer used in plain ECDH mode.
		int dwLen = 2048;
		Log.LogDebugMessage("sharedSecret: " + sharedSecret + "offset: " + offset, "BaseKeyAgreement.engineGenerateSecret");
		
		sharedSecretLocal = new byte[dwLen];
		rgcbAttr[0] = sharedSecretLocal.length;
		
		NDSession ndSession = new NDSession();
		
		if (m_op == 1)
		{
			// Generate the shared secret in the HSM and return to host
			pdwErrCode[0] = m_ndFence.J_DGenEcdhKey(ndSession.getSession(), m_op, m_ecPriKey.m_szKeyId, m_ecPeerPubKey.getEncoded(), m_ecPeerPubKey.getEncoded().length , sharedSecretLocal, rgcbAttr, 0);
		}
		else {
			// Derive the shared secret with the X9.63 KDF and return it to the host
			sharedSecretLocal = m_ndFence.J_DGenEcdhKeyX963(ndSession.getSession(), m_op, m_ecPriKey.m_szKeyId, null, 9, 0, m_ecPeerPubKey.getEncoded(), m_kdfData.getKdfData(), 0, pdwErrCode);
			// The KDF call returns a new array, so its length replaces the capacity that was
			// stored in rgcbAttr.
			rgcbAttr[0] = sharedSecretLocal.length;
		}

		ndSession.Dispose();
		
		if (0 != pdwErrCode[0])
		{
			Log.LogErrorMessage("J_DGenEcdhKey: " + pdwErrCode[0], "BaseKeyAgreement.engineGenerateSecret");
			throw new ProviderException("Failed to do HSM operation. Error: (" + pdwErrCode[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(pdwErrCode[0]));
		}
		
		// The size check runs after the HSM call; for example, a 100-byte array with offset 80
		// leaves 20 bytes, so a 32-byte secret raises ShortBufferException.
		if (sharedSecret.length - offset < rgcbAttr[0])
		{
			Log.LogErrorMessage("J_DGenEcdhKey: " + pdwErrCode[0], "BaseKeyAgreement.engineGenerateSecret");
			throw new ShortBufferException("The informed buffer is not big enough for the shared secret." +
					" Available size: " + (sharedSecret.length - offset) + " Required size: " + rgcbAttr[0]);
		}
				
		System.arraycopy(sharedSecretLocal, 0, sharedSecret, offset, rgcbAttr[0]);
		
		Log.LogDebugMessage("return[" + rgcbAttr[0] + "]", "BaseKeyAgreement.engineGenerateSecret");
		
		return rgcbAttr[0];
	}

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException
	{
		Log.LogDebugMessage("key: " + key + "random: " + random, "BaseKeyAgreement.engineInit");
		
		
		// The two-argument init cannot carry the X9.63 parameter spec, so the KDF variant must use
		// the three-argument form.
		if (m_op == 2)
			throw new InvalidKeyException("ECCDHwithSHA256KDF algorithm must be provided with parameter spec DNECDHX963ParameterSpec.");
		
		initializeHsmKey(key);
		
		Log.LogDebugMessage("return", "BaseKeyAgreement.engineInit");
	}

	private void initializeHsmKey(Key key) throws InvalidKeyException
	{
		Log.LogDebugMessage("key: " + key, "BaseKeyAgreement.initializeHsmKey");
		
		// Only ND_ECPrivateKey is accepted, because the HSM operations need its m_szKeyId.
		if (!(key instanceof ND_ECPrivateKey))
		{
			/* Tem que ser uma chave HSM */
			Log.LogDebugMessage("   Not a HSM key. " +
					"Alg: " + key.getAlgorithm() +
					" format: " + key.getFormat() +
					" encoded: " + key.getEncoded() +
					" string: " + key.toString(), "BaseCipher.initializeHsmKey");

			throw new InvalidKeyException("The informed key is not a HSM key.");
		}

		m_ecPriKey = (ND_ECPrivateKey)key;
		Log.LogDebugMessage("return", "BaseKeyAgreement.initializeHsmKey");
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		Log.LogDebugMessage("key: " + key + "params:" + params + "random: " + random, "BaseKeyAgreement.engineInit");
		
		initializeHsmKey(key);
		
		// In plain ECDH mode the parameter spec is ignored.
		if (m_op == 2)
		{
			if (params == null || !(params instanceof DNECDHX963ParameterSpec))
				throw new InvalidAlgorithmParameterException("Invalid parameter spec. Must be an " +
						"instance of DNECDHX963ParameterSpec.");
		
			m_kdfData = (DNECDHX963ParameterSpec)params;
		}
		
		Log.LogDebugMessage("return", "BaseKeyAgreement.engineInit");
	}

	/**
	 * ECDH with the ANSI X9.63 SHA-256 KDF: needs a DNECDHX963ParameterSpec.
	 */
	public static final class ECCDHwithSHA256KDF extends BaseKeyAgreement
	{
		/**
		 * The base constructor first sets m_op to 1; this constructor then switches it to 2 so the
		 * KDF paths are taken.
		 */
		public ECCDHwithSHA256KDF()        {super(); m_op = 2; Log.LogDebugMessage("op: X9.63 KDF", "BaseKeyAgreement.ECCDHwithSHA256KDF");}
	}
}
