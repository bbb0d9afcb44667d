package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public class BaseSignature extends SignatureSpi
{
	private ND_PrivateKey m_pri = null;
	private String m_strPriKeyId = null;
	private ND_RSAPublicKey m_pubRSA = null;
	private ND_ECPublicKey m_pubEC = null;
	private int m_pubKeyAlgId = 0;
	private byte m_pubKeyEncoded[] = null;

	private static final int READY = 1;
	private static final int FINALIZED = 2;
	/**
	 * FINALIZED means no hash handle is open; READY means m_jhHash and m_ndSession are live and
	 * must be released by FinSign.
	 */
	private int m_Status = FINALIZED;

	/*Default: SHA-1 hash with PKCS#1 v1.5 padding.*/
	int m_HASH_ALG = 2;
	int m_Padding = 0;
	int m_nDigestLength = 20;
	boolean m_bUseOfflineHash = false;

	TacNDJavaLib m_ndFence = new TacNDJavaLib();
	private NDSession m_ndSession;
	private byte m_jhHash[] = new byte[8];
	
	/**
	 * Only the plain RSASSA_PSS subclass starts with hash id 0, so signing or verifying with it is
	 * refused until engineSetParameter has supplied a PSSParameterSpec that picks the digest.
	 */
	private void CheckSignatureParams() throws SignatureException
	{
		/*Plain RSASSA-PSS (padding 7) has no digest until a PSSParameterSpec is set.*/
		if(m_Padding == 7 && m_HASH_ALG == 0)
		{
			throw new SignatureException("RSASSA-PSS must be configured with PSSParameterSpec.");
		}
	}

	/**
	 * Hashing starts lazily on the first update, sign or verify after FINALIZED. A signing key
	 * supplies its own session; otherwise, as for verify-only use, a fresh NDSession is opened for
	 * this hash.
	 */
	private void InitSign() throws SignatureException
	{
		Log.LogDebugMessage("[void]", "BaseSignature.InitSign");			

		/*A hash needs its digest: plain RSASSA-PSS has none until a PSSParameterSpec is set.*/
		CheckSignatureParams();

		if(null != m_pri)
		{
			m_ndSession = m_pri.getSession();
		}
		else
		{
			m_ndSession = new NDSession();
		}

		int nFlags = 0;
		
		// Flag 1 is passed only when the subclass was built with bOfflineHash; every shown
		// subclass sets it to true.
		if(m_bUseOfflineHash)
		{
			nFlags = 1;
		}
		
		// m_jhHash receives the 8-byte hash handle that later updates, signing and verification
		// all refer to.
		int nStatus = m_ndFence.J_DCreateHash(m_ndSession.getSession(), m_HASH_ALG, null, nFlags,  m_jhHash);
		
		if(0 != nStatus)
		{
			Log.LogErrorMessage("J_DCreateHash: " + nStatus, "BaseSignature.InitSign");			
			throw new ProviderException("Failed to do HSM operation. Error: (" + nStatus + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus));
		}
		
		Log.LogDebugMessage("return:[void]"+nStatus, "BaseSignature.InitSign");	
		
		m_Status = READY;
	}

	/**
	 * Releases the hash handle and the session only while READY, so a second call is harmless.
	 * Either way it leaves the object FINALIZED, so the next update starts a new hash. A new init
	 * and a failed sign or verify release it too.
	 */
	private void FinSign()
	{
		Log.LogDebugMessage("[void]",  "BaseSignature.FinSign");

		if(m_Status == READY)
		{
			m_ndFence.J_DDestroyHash(m_jhHash);
			// This disposes whichever session InitSign picked, including the one obtained from the
			// private key.
			m_ndSession.Dispose();
		}

		m_Status = FINALIZED;
		
		Log.LogDebugMessage("return:[void]",  "BaseSignature.FinSign");
	}

	@Override
	protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException
	{
		Log.LogDebugMessage("[void]",  "BaseSignature.engineInitVerify");
		int nKeyType = 0;
		
		// A hash left open by updates before this init is dropped.
		FinSign();
		
		// Keys from this provider are used as they are. Only m_pubKeyAlgId and m_pubKeyEncoded are
		// read by engineVerify, and every accepted branch sets both.
		if (pubKey instanceof ND_RSAPublicKey)
		{
			m_pubRSA = (ND_RSAPublicKey) pubKey;
			m_pubKeyAlgId = m_pubRSA.getM_nAlgId();
			m_pubKeyEncoded = m_pubRSA.getEncoded();
		}
		else if (pubKey instanceof ND_ECPublicKey)
		{
			m_pubEC = (ND_ECPublicKey) pubKey;
			m_pubKeyAlgId = m_pubEC.getM_nAlgId();
			m_pubKeyEncoded = m_pubEC.getEncoded();
		}
		else if (0 == pubKey.getAlgorithm().compareToIgnoreCase("RSA"))
		{
			nKeyType = 5;
			
			Log.LogDebugMessage("   Import RSA public key from a different provider.",  "BaseSignature.engineInitVerify");
			
			RSAPublicKey encRSAPubKey = (RSAPublicKey) pubKey;
			
			int nKeySize = 0;
			
			/*Map the modulus length to the HSM key size id.*/
			switch(encRSAPubKey.getModulus().bitLength())
			{
			        case 512: nKeySize = 4; break;
			        case 1024: nKeySize = 5; break;
			        case 1152: nKeySize = 121; break;
			        case 1408: nKeySize = 122; break;
			        case 1984: nKeySize = 123; break;
			        case 2048: nKeySize = 6; break;
			        case 2304: nKeySize = 126; break;
			        case 2560: nKeySize = 127; break;
			        case 2816: nKeySize = 128; break;
			        case 3072: nKeySize = 129; break;
			        case 4096: nKeySize = 11; break;
			        case 8192: nKeySize = 124; break;
			        default:
			        {
			                Log.LogErrorMessage("   Exception: Invalid RSA public key size.",  "BaseSignature.engineInitVerify");
			                throw new InvalidKeyException("Invalid RSA public key size.");
			        }
			}

			m_pubRSA = new ND_RSAPublicKey(encRSAPubKey.getEncoded(), nKeySize);			
			m_pubKeyAlgId = m_pubRSA.getM_nAlgId();
			m_pubKeyEncoded = m_pubRSA.getEncoded();
		}
		else if (0 == pubKey.getAlgorithm().compareToIgnoreCase("EC"))
		{
			// Foreign EC keys are wrapped with key type 29 and no curve check is made here.
			nKeyType = 29;
			
			Log.LogDebugMessage("   Import EC public key from a different provider.",  "BaseSignature.engineInitVerify");

			ECPublicKey ecpk = (ECPublicKey) pubKey;
			
			m_pubEC = new ND_ECPublicKey(ecpk.getEncoded(), nKeyType);
			m_pubKeyAlgId = m_pubEC.getM_nAlgId();
			m_pubKeyEncoded = m_pubEC.getEncoded();
		}
		else
		{
			Log.LogErrorMessage("   Exception: Not an RSA or EC public key.",  "BaseSignature.engineInitVerify");
			throw new InvalidKeyException("Not an RSA or EC public key.");
		}
		

		
		Log.LogDebugMessage("return:[void]",  "BaseSignature.engineInitVerify");

	}

	@Override
	protected void engineInitSign(PrivateKey pri) throws InvalidKeyException
	{
		Log.LogDebugMessage("[void]",  "BaseSignature.engineInitSign");
		// Only ND_PrivateKey is accepted, as the JCA expects, with InvalidKeyException.
		if (!(pri instanceof ND_PrivateKey))
		{
			Log.LogErrorMessage("   Exception: Not an HSM private key.",  "BaseSignature.engineInitSign");
			throw new InvalidKeyException("Not an HSM private key.");
		}
		// A hash left open by updates before this init is dropped.
		FinSign();
		m_pri = (ND_PrivateKey) pri;
		m_strPriKeyId = m_pri.m_szKeyId;
		
		Log.LogDebugMessage("return:[void]",  "BaseSignature.engineInitSign");

	}

	@Override
	protected void engineInitSign(PrivateKey pri, SecureRandom random) throws InvalidKeyException
	{
		Log.LogDebugMessage("privateKey(tostring): " + pri.toString(), "random(tostring)BaseSignature.engineInitSign");			
		// The SecureRandom is not used; randomness is left to the HSM.
		engineInitSign(pri);
		Log.LogDebugMessage("return:[void]",  "BaseSignature.engineInitSign");

	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		int nStatus = 0;		
		byte arrData[] = new byte[1];

		arrData[0] = b;
		
		Log.LogDebugMessage("b: " + b, "BaseSignature.engineUpdate");			

		if(FINALIZED == m_Status)
		{
			InitSign();
		}

		// One byte is hashed per call.
		nStatus = m_ndFence.J_DHashData(m_jhHash, arrData, 1, 0);
		
		if(0 != nStatus)
		{
			Log.LogErrorMessage("J_DHashData: " + nStatus, "BaseSignature.engineUpdate");			
			
			if(0 > nStatus)
			{
				throw new ProviderException("Failed to do HSM operation. Error: (" + nStatus + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus));
			}
			else
			{
				throw new SignatureException("Error updating hash data. (" + nStatus + ")");
			}
		}
		
		Log.LogDebugMessage("return[void]", "BaseSignature.engineUpdate");			

	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		int nStatus = 0;
		
		Log.LogDebugMessage("b(len): " + b.length + " off: " + off + " len: " + len, "BaseSignature.engineUpdate");			

		// A buffer update can also be the first call after FINALIZED and opens the hash.
		if(FINALIZED == m_Status)
		{
			InitSign();
		}

		nStatus = m_ndFence.J_DHashData(m_jhHash, b, off, len, 0);
		if(0 != nStatus)
		{
			Log.LogErrorMessage("J_DHashData: " + nStatus, "BaseSignature.engineUpdate");			

			if(0 > nStatus)
			{
				throw new ProviderException("Failed to do HSM operation. Error: (" + nStatus + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus));
			}
			else
			{
				throw new SignatureException("Error updating hash data. (" + nStatus + ")");
			}
		}
		
		Log.LogDebugMessage("return[void]", "BaseSignature.engineUpdate");			

	}

	/**
	 * Shared status rule: 0 is success, below 0 is a library or HSM failure, above 0 is an
	 * operation error. A failure releases the hash before it is thrown.
	 */
	private void CheckLibErrorCode(int nStatus, String operation, String location, String error) throws SignatureException
	{
		if(0 != nStatus)
		{
			Log.LogErrorMessage(operation + ": " + nStatus, location);
			FinSign();
			if(0 > nStatus)
			{
				throw new ProviderException("Failed to do HSM operation. Error: (" + nStatus + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus));
			}
			else
			{
				throw new SignatureException(error + " (" + nStatus + ")");
			}
		}
	}

	@Override
	protected byte[] engineSign() throws SignatureException
	{
		int[] nStatus = new int[1];
		byte arrKey[] = new byte[8];
		byte[] arrSignature = null;

		Log.LogDebugMessage("[void]", "BaseSignature.engineSign");			

		/*Check for problems in parameters related with PSS; if some problem is found, exception is thrown*/
		CheckSignatureParams();

		if(FINALIZED == m_Status)
			InitSign();

		// The private key handle is loaded for each signature. Bit 4 of the key flags is passed
		// both as a separate boolean and inside the full flag set.
		nStatus[0] = m_ndFence.J_DGetUserKeyOffline
			(
				m_ndSession.getSession(),
				m_strPriKeyId,
				m_pri.getM_nAlgId(),
				(m_pri.m_nKeyFlags & 4) == 4,
				null, 0,
				m_pri.m_nKeyFlags,
				arrKey
			);

		// Negative library codes become an unchecked ProviderException; positive codes become a
		// SignatureException carrying the given message.
		CheckLibErrorCode(nStatus[0], "J_DGetUserKeyOffline", "BaseSignature.engineSign", "Error recovering private key handle");			

		/*Set the configured padding mechanism on the key when it is not the default.*/
		if(m_Padding != 0)
		{
			// Padding 0 is the key's default PKCS#1 v1.5 mode; any other value, such as 7 for PSS,
			// is set on the loaded key before signing.
			nStatus[0] = m_ndFence.J_DSetKeyParam(arrKey, 3, null, 0, m_Padding, false, "", 0);
		}

		/*Sign calculated hash with the loaded key.*/
		arrSignature = m_ndFence.J_DSignHash(m_jhHash, arrKey, 2, nStatus);

		/*Destroy the loaded private key handle, since it's no longer being used.*/
		m_ndFence.J_DDestroyKey(arrKey, 0);

		/*Validate the signing return code. Exception is thrown if some problem is found.*/
		CheckLibErrorCode(nStatus[0], "J_DSignHash", "BaseSignature.engineSign", "Error signing hash");

		// This runs only after a successful signature; the next update then creates a new hash.
		FinSign();

		Log.LogDebugMessage("return(len): " + arrSignature.length, "BaseSignature.engineSign");			
		return arrSignature;
	}

	@Override
	protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException
	{
		Log.LogDebugMessage("outbuf(len): " + outbuf.length + "offset: " + offset + "len: " + len, "BaseSignature.engineSign");			

		/*Check for problems in parameters related with PSS; if some problem is found, exception is thrown*/
		CheckSignatureParams();

		// This runs the full signature and resets the hash, whatever the buffer size.
		byte[] arrSignature = engineSign();

		int nCtr = 0;

		if (len < arrSignature.length)
		{
			Log.LogErrorMessage("   Exception: Output buffer too short for the signature.", "BaseSignature.engineSign");
			throw new SignatureException("Output buffer too short. Should be at least : " + arrSignature.length + " bytes");
		}

		// This copies the whole signature. For example, a 256-byte signature with len 300 copies
		// 256 bytes and returns 256.
		for ( ; nCtr < len && nCtr < arrSignature.length ; nCtr++)
		{
			outbuf[offset + nCtr] = arrSignature[nCtr];
		}
		
		Log.LogDebugMessage("return: " + nCtr, "BaseSignature.engineSign");			
		
		return nCtr;
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		int nStatus = 0;
		byte arrKey[] = new byte[8];
		
		Log.LogDebugMessage("sigBytes(len): " + sigBytes.length, "BaseSignature.engineVerify");			
		Log.LogDebugMessage("m_pubKeyEncoded(len): " + m_pubKeyEncoded.length, "BaseSignature.engineVerify");			
		
		/*Check for problems in parameters related with PSS; if some problem is found, exception is thrown*/
		CheckSignatureParams();

		if(FINALIZED == m_Status)
			InitSign();

		/*Import public key to HSM as a temporary key*/
		nStatus = m_ndFence.J_DImportKey
		(
			m_ndSession.getSession(),
			"Bogus",
			null,
			2,
			m_pubKeyAlgId | 0x80000000,
			4,
			m_pubKeyEncoded,
			m_pubKeyEncoded.length,
			arrKey
		);
		
		if(0 != nStatus)
		{
			Log.LogErrorMessage("   Exception: Error importing public key to HSM. (" + nStatus + ")", "BaseSignature.engineVerify");			
			FinSign();
			
			if(0 > nStatus)
			{
				throw new ProviderException("Failed to do HSM operation. Error: (" + nStatus + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus));
			}
			else
			{
				throw new SignatureException("Error importing public key to HSM. (" + nStatus + ")");
			}
		}

		/*Set the configured padding mechanism on the imported key when it is not the default.*/
		if(m_Padding!= 0) m_ndFence.J_DSetKeyParam(arrKey, 3, null, 0, m_Padding, false, "", 0);

		nStatus = m_ndFence.J_DVerifySignature(m_jhHash, sigBytes, sigBytes.length, arrKey, 0);

		/*Destroy the loaded public key handle, since it's no longer being used.*/
		m_ndFence.J_DDestroyKey(arrKey, 0);

		// The hash is released before the switch, so every outcome below leaves the object
		// FINALIZED.
		FinSign();

		switch(nStatus)
		{
		case 0:
			Log.LogDebugMessage("return: true", "BaseSignature.engineVerify");			

			return true;
		case 1037:
			/*Signature does not match.*/
			Log.LogDebugMessage("return: false", "BaseSignature.engineVerify");			
			
			return false;
		// Any status other than 0 and 1037 is an error, not a mismatch.
		default:
			Log.LogErrorMessage("   Exception: Error verifying signature. (" + nStatus + ")", "BaseSignature.engineVerify");			

			if(0 > nStatus)
			{
				throw new ProviderException("Failed to do HSM operation. Error: (" + nStatus + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus));
			}
			else
			{
				throw new SignatureException("Error verifying signature. (" + nStatus + ")");
			}
		}
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		Log.LogDebugMessage("param: "+ param + "value: " + value.toString(), "BaseSignature.engineSetParameter");			
		Log.LogDebugMessage("   Not implemented!", "BaseSignature.engineSetParameter");			
		Log.LogDebugMessage("return[void]", "BaseSignature.engineSetParameter");			

	}

	private boolean checkPSSParams(PSSParameterSpec specPSS)
	{
		//The PSS digest algorithm and the signature digest algorithm must be equal. 
		//If the signature has no digest algorithm, take the PSS one.
		if(m_HASH_ALG == 0)
		{
			m_HASH_ALG = JCAUtils.getHsmHashAlg(specPSS.getDigestAlgorithm());
		}
		else if(m_HASH_ALG != JCAUtils.getHsmHashAlg(specPSS.getDigestAlgorithm()))
		{
			Log.LogErrorMessage("PSS digest differs from signature digest.", "BaseSignature.checkPSSParams");			

			return false;
		}
		
		//The only supported MGF is MGF1.
		if(!specPSS.getMGFAlgorithm().equalsIgnoreCase("MGF1"))
		{
			Log.LogErrorMessage("Only MGF1 is supported for PSS.", "BaseSignature.checkPSSParams");			

			return false;
		}
		
		//If MGF algorithm is MGF1, MGF parameters must be MGF1ParameterSpec.
		if(!(specPSS.getMGFParameters() instanceof MGF1ParameterSpec))
		{
			Log.LogErrorMessage("MGF parameters is not MGF1ParameterSpec.", "BaseSignature.checkPSSParams");			

			return false;
		}
		
		//MGF1 digest algorithm and signature digest algorithm must be equal.
		MGF1ParameterSpec specMGF1 = (MGF1ParameterSpec)specPSS.getMGFParameters();		
		// The MGF1 digest must map to the same HSM hash id as the signature digest.
		if(m_HASH_ALG != JCAUtils.getHsmHashAlg(specMGF1.getDigestAlgorithm()))
		{
			Log.LogErrorMessage("PSS MGF1 digest differs from signature digest.", "BaseSignature.checkPSSParams");			

			return false;
		}
		
		//The only supported trailer field is 1.
		if(specPSS.getTrailerField() != 1)
		{
			Log.LogErrorMessage("Invalid trailer field.", "BaseSignature.checkPSSParams");			

			return false;
		}
		
		//Salt length must be equal to the digest length.
		if(specPSS.getSaltLength() != JCAUtils.getHashLen(m_HASH_ALG))
		{
			Log.LogErrorMessage("Invalid salt lengh. Must be equal to hash length.", "BaseSignature.checkPSSParams");			

			return false;
		}
		
		return true;
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		Log.LogDebugMessage("params: " + params.toString(), "BaseSignature.engineSetParameter");			

		/*Only PSS signatures supports parameter spec.*/
		if(m_Padding != 7)
		{
			throw new InvalidAlgorithmParameterException("Only PSS signatures supports parameter spec.");
		}

		/*Currently, only PSS parameter spec is supported.*/
		if(!(params instanceof PSSParameterSpec))
		{
			throw new InvalidAlgorithmParameterException("Only PSS parameter spec is supported.");
		}
		
		/*Verify PSS parameters values: validate JCA restrictions and set options according configured digest algorithm.*/
		if(!checkPSSParams((PSSParameterSpec)params))
		{
			throw new InvalidAlgorithmParameterException("Invalid PSS parameter spec values.");
		}

		Log.LogDebugMessage("return[void]", "BaseSignature.engineSetParameter");			
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		Log.LogDebugMessage("param: " + param, "BaseSignature.engineGetParameter");			
		Log.LogDebugMessage("   Not implemented!", "BaseSignature.engineGetParameter");			
		Log.LogDebugMessage("return: " + null, "BaseSignature.engineGetParameter");			
		
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Log.LogDebugMessage("[void]", "BaseSignature.clone");			
		Log.LogErrorMessage("   Exception: Not clonable.", "BaseSignature.clone");			
		throw new CloneNotSupportedException("Not clonable.");
	}

	/**
	 * The constructors assign after super(), which overrides the field defaults of SHA-1 and
	 * padding 0.
	 */
	abstract static class SetupBaseSignature extends BaseSignature
	{
		protected SetupBaseSignature(int nHashAlg)
		{
			super();
			m_HASH_ALG = nHashAlg;
		}

		protected SetupBaseSignature(int nHashAlg, int nPadding)
		{
			super();
			m_HASH_ALG = nHashAlg;
			m_Padding = nPadding;
		}

		protected SetupBaseSignature(int nHashAlg, int nPadding, boolean bOfflineHash)
		{
			super();
			m_HASH_ALG = nHashAlg;
			m_Padding = nPadding;
			m_bUseOfflineHash = bOfflineHash;
		}
	}

	/**
	 * The first constructor argument is the HSM hash id and the second is the padding, 7 for PSS.
	 * The third turns on offline hashing.
	 */
	public static final class SHA512withRSA_PSS extends SetupBaseSignature
	{
		public SHA512withRSA_PSS()        {super(6, 7, true); Log.LogDebugMessage("padding: PSS", "BaseSignature.SHA512withRSA_PSS");}
	}
	public static final class SHA384withRSA_PSS extends SetupBaseSignature
	{
		public SHA384withRSA_PSS()        {super(5, 7, true); Log.LogDebugMessage("padding: PSS", "BaseSignature.SHA384withRSA_PSS");}
	}
	public static final class SHA256withRSA_PSS extends SetupBaseSignature
	{
		public SHA256withRSA_PSS()        {super(4, 7, true); Log.LogDebugMessage("padding: PSS", "BaseSignature.SHA256withRSA_PSS");}
	}
	public static final class SHA224withRSA_PSS extends SetupBaseSignature
	{
		public SHA224withRSA_PSS()        {super(7, 7, true); Log.LogDebugMessage("padding: PSS", "BaseSignature.SHA224withRSA_PSS");}
	}
	public static final class SHA1withRSA_PSS extends SetupBaseSignature
	{
		public SHA1withRSA_PSS()        {super(2, 7, true); Log.LogDebugMessage("padding: PSS", "BaseSignature.SHA1withRSA_PSS");}
	}
	public static final class MD5withRSA_PSS extends SetupBaseSignature
	{
		public MD5withRSA_PSS()        {super(1, 7, true); Log.LogDebugMessage("padding: PSS", "BaseSignature.MD5withRSA_PSS");}
	}
	/**
	 * Hash id 0: the digest comes only from a later PSSParameterSpec.
	 */
	public static final class RSASSA_PSS extends SetupBaseSignature
	{
		public RSASSA_PSS()        {super(0, 7, true); Log.LogDebugMessage("padding: PSS", "BaseSignature.RSSA_PSS");}
	}



	/**
	* SignatureSpi implementation for "SHA512withRSA".
	*/
	public static final class SHA512withRSA extends SetupBaseSignature
	{
		public SHA512withRSA()        {super(6, 0, true); Log.LogDebugMessage("padding: PKCS#1", "BaseSignature.SHA512withRSA");}
	}

	/**
	* SignatureSpi implementation for "SHA384withRSA".
	*/
	public static final class SHA384withRSA extends SetupBaseSignature
	{
		public SHA384withRSA()        {super(5, 0, true); Log.LogDebugMessage("padding: PKCS#1", "BaseSignature.SHA384withRSA");}
	}

	/**
	* SignatureSpi implementation for "SHA256withRSA".
	*/
	public static final class SHA256withRSA extends SetupBaseSignature
	{
		public SHA256withRSA()        {super(4, 0, true); Log.LogDebugMessage("padding: PKCS#1", "BaseSignature.SHA256withRSA");}
	}

	/**
	* SignatureSpi implementation for "SHA224withRSA".
	*/
	public static final class SHA224withRSA extends SetupBaseSignature
	{
		public SHA224withRSA()        {super(7, 0, true); Log.LogDebugMessage("padding: PKCS#1 and offline hashing", "BaseSignature.SHA224withRSA");}
	}

	/**
	* SignatureSpi implementation for "SHA1withRSA".
	*/
	public static final class SHA1withRSA extends SetupBaseSignature
	{
		public SHA1withRSA()        {super(2, 0, true); Log.LogDebugMessage("padding: PKCS#1", "BaseSignature.SHA1withRSA");}
	}

	/**
	* SignatureSpi implementation for "MD5withRSA".
	*/
	public static final class MD5withRSA extends SetupBaseSignature
	{
		public MD5withRSA()        {super(1, 0, true); Log.LogDebugMessage("padding: PKCS#1", "BaseSignature.MD5withRSA");}
	}
}
