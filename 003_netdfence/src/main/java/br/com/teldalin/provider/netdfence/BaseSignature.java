package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements RSA digital signature generation and verification.
 * These engines follow the Java Security Digital Signature jca
 * specification.
 */
public class BaseSignature extends SignatureSpi {

	/*
	 * Private data elements
	 */

	/**
	 * User's private key.
	 */
	private ND_RSAPrivateKey m_pri = null;
	/**
	 * User's public key.
	 */
	private ND_RSAPublicKey m_pub = null;
	/**
	 * Object status.
	 */
	private final static int READY = 1;
	private final static int FINALIZED = 2;
	private int m_Status = FINALIZED;
	/**
	 * Hash byta algorithm id.
	 */
	int m_HASH_ALG = 2;
	/**
	 * Hash length.
	 */
	int m_nDigestLength = 20;
	/**
	 * NetD Library obj.
	 */
	TacNDJavaLib m_ndFence = new TacNDJavaLib();
	/**
	 * NetD HSM Session.
	 */
	private NDSession m_ndSession;
	/**
	 * NetD Hash Handler.
	 */
	private byte[] m_jhHash = new byte[8];

	/*
	 * Private Methods
	 */

	/** 
	 * Creates a hash object. On failure the session is closed and the object stays finalized.
	 */
	private void InitSign() throws SignatureException {
		
		int[] nRet = { 0 };

		Log.LogDebugMessage("[void]", "BaseSignature.InitSign");
		
		m_ndSession = new NDSession();

		// Create a hash session.
		nRet[0] = m_ndFence.J_DCreateHash(m_ndSession.getSession(), m_HASH_ALG, null, 0, m_jhHash);
		if (nRet[0] != 0) {
			Log.LogErrorMessage("J_DCreateHash: " + nRet[0], "BaseSignature.InitSign");
			m_ndSession.Dispose();
			throw new SignatureException("Error creating hash. (" + nRet[0] + ")");
		}

		Log.LogDebugMessage("return:[void]" + nRet[0], "BaseSignature.InitSign");
		
		m_Status = READY;
	}

	/**
	 * Finalizes a sign/verify object.
	 */
	private void FinSign() {
		
		Log.LogDebugMessage("[void]", "BaseSignature.FinSign");
		
		if (m_Status == READY) {
			m_ndFence.J_DDestroyHash(m_jhHash);
			m_ndSession.Dispose();
		}

		m_Status = FINALIZED;

		Log.LogDebugMessage("return:[void]", "BaseSignature.FinSign");		
	}

	/*
	 * Construction and destruction
	 */

	/**
	 * Public constructor.
	 */
	public BaseSignature() {
		;
	}

	/*
	 * Service Methods
	 */

	/**
	 * Initializes this object for verification. This method initializes the
	 * object for verification with a public key supplied as a
	 * java.security.PublicKey object.
	 * 
	 * <br>
	 * 
	 * @param publicKey   the public key from the identity whose signature is
	 *                    going to be verified.
	 * 
	 * @exception java.security.InvalidKeyException If the key is invalid.
	 */
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		
		Log.LogDebugMessage("[void]", "BaseSignature.engineInitVerify");

		// Drop a hash left open by updates before this init.
		FinSign();

		if (publicKey instanceof ND_RSAPublicKey) {
			m_pub = (ND_RSAPublicKey) publicKey;
		} else if (publicKey.getAlgorithm().compareToIgnoreCase("RSA") == 0) {
			int nAlgId = 5;

			Log.LogDebugMessage("   Import public key from a different provider.", "BaseSignature.engineInitVerify");

			// Get the correct key format (BER).
			RSAPublicKey rsaPubKey = (RSAPublicKey) publicKey;
			ByteArrayOutputStream outPublicKey = new ByteArrayOutputStream();
			try {
				ByteArrayOutputStream outModulus = new ByteArrayOutputStream();
				BER.Encode(outModulus, rsaPubKey.getModulus());
				ByteArrayOutputStream outExp = new ByteArrayOutputStream();
				BER.Encode(outExp, rsaPubKey.getPublicExponent());
				outModulus.write(outExp.toByteArray());
				BER.Encode(outPublicKey, outModulus.toByteArray());
			} catch (Exception e) {
				Log.LogErrorMessage("   Exception: Error converting key.", "BaseSignature.engineInitVerify");
				throw new InvalidKeyException("Error converting key.");
			}

			// Get the correct key algorithm.
			switch (rsaPubKey.getModulus().bitLength()) {
			case 512:
				nAlgId = 4;
				break;
			case 1024:
				nAlgId = 5;
				break;
			case 2048:
				nAlgId = 6;
				break;
			case 4096:
				nAlgId = 11;
				break;
			default:
				Log.LogErrorMessage("   Exception: Invalid RSA public key size.", "BaseSignature.engineInitVerify");
				throw new InvalidKeyException("Invalid RSA public key size.");
			}

			m_pub = new ND_RSAPublicKey(outPublicKey.toByteArray(), nAlgId);
		} else {
			Log.LogErrorMessage("   Exception: Not an RSA public key.", "BaseSignature.engineInitVerify");
			throw new InvalidKeyException("Not an RSA public key.");
		}

		Log.LogDebugMessage("return:[void]", "BaseSignature.engineInitVerify");
	}

	/**
	 * Initializes this object for signing. This method initializes this object
	 * for signing. If this method is called again with a different argument, it
	 * negates the effect of this call.
	 * 
	 * <br>
	 * 
	 * @param pk the private key of the identity whose signature is going to be
	 *           generated.
	 *
	 * @exception java.security.InvalidKeyException If the key is invalid.
	 */
	protected void engineInitSign(PrivateKey pk) throws InvalidKeyException {

		Log.LogDebugMessage("[void]", "BaseSignature.engineInitSign");

		if (!(pk instanceof ND_RSAPrivateKey)) {
			Log.LogErrorMessage("   Exception: Not an HSM private key.", "BaseSignature.engineInitSign");
			throw new InvalidKeyException("Not an HSM private key.");
		}

		// Drop a hash left open by updates before this init.
		FinSign();

		m_pri = (ND_RSAPrivateKey) pk;

		Log.LogDebugMessage("return:[void]", "BaseSignature.engineInitSign");
	}

	/**
	 * Initializes this object for signing. This method initializes this object
	 * for signing. If this method is called again with a different argument, it
	 * negates the effect of this call.
	 * 
	 * <br>
	 * 
	 * @param pk     the private key of the identity whose signature is going
	 *               to be generated.
	 * @param random the source of randomness for this signature.
	 *
	 * @exception java.security.InvalidKeyException    If the key is invalid.
	 */
	protected void engineInitSign(PrivateKey pk, SecureRandom random) throws InvalidKeyException {

		Log.LogDebugMessage("privateKey(tostring): " + pk.toString(), "random(tostring): " + random.toString() + "BaseSignature.engineInitSign");

		engineInitSign(pk);

		Log.LogDebugMessage("return:[void]", "BaseSignature.engineInitSign");
	}

	/**
	 * Updates the data to be signed or verified using the specified byte.
	 * 
	 * <br>
	 * 
	 * @param b the byte to use for the update.
	 *
	 * @exception java.security.SignatureException
	 */
	protected void engineUpdate(byte b) throws SignatureException {

		int[] nRet = { 0 };
		byte jbaData[] = new byte[1];
		jbaData[0] = b;

		Log.LogDebugMessage("b: " + b, "BaseSignature.engineUpdate");

		// Check if NetD session needs to reinitialized.
		if (FINALIZED == m_Status) {
			InitSign();
		}

		nRet[0] = m_ndFence.J_DHashData(m_jhHash, jbaData, 1, 0);
		if (nRet[0] != 0) {
			Log.LogErrorMessage("J_DHashData: " + nRet[0], "BaseSignature.engineUpdate");
			throw new SignatureException("Error updating hash data. (" + nRet[0] + ")");
		}

		Log.LogDebugMessage("return[void]", "BaseSignature.engineUpdate");
	}

	/**
	 * Updates the data to be signed or verified, using the specified array of
	 * bytes, starting at the specified offset.
	 * 
	 * <br>
	 * 
	 * @param data   the array of bytes to use for the update.
	 * @param off    the offset to start from in the array of bytes.
	 * @param len    the number of bytes to use, starting at the offset.
	 * 
	 * @exception java.security.SignatureException
	 */
	protected void engineUpdate(byte[] data, int off, int len) throws SignatureException {
		
		int[] nRet = { 0 };

		Log.LogDebugMessage("b(len): " + data.length 
											   + "off: " + off 
											   + "len: " + len, "BaseSignature.engineUpdate");

		// Check if NetD session needs to reinitialized.
		if (FINALIZED == m_Status) {
			InitSign();
		}

		nRet[0] = m_ndFence.J_DHashData(m_jhHash, data, off, len, 0);

		if (nRet[0] != 0) {
			Log.LogErrorMessage("J_DHashData: " + nRet[0], "BaseSignature.engineUpdate");
			throw new SignatureException("Error updating hash data. (" + nRet[0] + ")");
		}

		Log.LogDebugMessage("return[void]", "BaseSignature.engineUpdate");
	}

	/**
	 * Returns the signature bytes of all the data updated so far.
	 * 
	 * <br>
	 * 
	 * @return the signature bytes.
	 * 
	 * @exception java.security.SignatureException
	 * 
	 */
	protected byte[] engineSign() throws SignatureException {
		
		int[] pnRet = { 0 };
		byte[] hPriKey = new byte[8];
		byte[] pbSignature = null;

		Log.LogDebugMessage("[void]", "BaseSignature.engineSign");

		// With no update yet, as for empty data, the hash is created here.
		if (FINALIZED == m_Status) {
			InitSign();
		}

		// Open the private key
		pnRet[0] = m_ndFence.J_DGetUserKey(m_ndSession.getSession(), m_pri.getM_szKeyId(), 0, hPriKey);
		if (pnRet[0] != 0) {
			Log.LogErrorMessage("J_DGetUserKey: " + pnRet[0], "BaseSignature.engineSign");
			FinSign();
			throw new SignatureException("Error recovering private key handle. (" + pnRet[0] + ")");
		}

		// Sign the hash using the private key, on the HSM.
		pbSignature = m_ndFence.J_DSignHash(m_jhHash, hPriKey, 0, pnRet);
		if (pnRet[0] != 0) {
			Log.LogErrorMessage("J_DSignHash: " + pnRet[0], "BaseSignature.engineSign");
		}

		// Destroy the private key instance
		m_ndFence.J_DDestroyKey(hPriKey, 0);

		// Finalize the sign session.
		FinSign();

		if (pnRet[0] != 0) {
			throw new SignatureException("Error signing hash. (" + pnRet[0] + ")");
		}

		Log.LogDebugMessage("return(len): " + pbSignature.length, "BaseSignature.engineSign");
		
		return pbSignature;
	}

	/**
	 * Signs the data updated so far and copies the signature into the given
	 * buffer, starting at the specified offset.
	 * 
	 * <br>
	 * 
	 * @param outbuf the buffer for the signature.
	 * @param offset the offset into outbuf where the signature is stored.
	 * @param len    the number of bytes available in outbuf.
	 * 
	 * @return the number of bytes copied into outbuf.
	 *
	 * @exception java.security.SignatureException
	 * 
	 */
	protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {		
		int nBytesCopied = 0;

		Log.LogDebugMessage("outbuf(len): " + outbuf.length + "offset: " + offset + "len: " + len, "BaseSignature.engineSign");

		byte[] pbSignature = engineSign();
		if (len < pbSignature.length) {
			Log.LogErrorMessage("   Exception: Output buffer too short for the signature.", "BaseSignature.engineSign");
			throw new SignatureException("Output buffer too short. Should be at least : " + pbSignature.length + " bytes");
		}
		for (nBytesCopied = 0; (nBytesCopied < len) && (nBytesCopied < pbSignature.length); nBytesCopied++) {
			outbuf[offset + nBytesCopied] = pbSignature[nBytesCopied];
		}

		Log.LogDebugMessage("return: " + nBytesCopied, "BaseSignature.engineSign");

		return nBytesCopied;
	}

	/**
	 * Verifies the passed-in signature.
	 * 
	 * <br>
	 * 
	 * @param sigBytes   the signature bytes to be verified.
	 * @return true if the signature was verified, false if not.
	 *
	 * @exception java.security.SignatureException
	 */
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		
		byte[] hPubKey = new byte[8];
		int[] nRet = { 0 };

		Log.LogDebugMessage("sigBytes(len): " + sigBytes.length, "BaseSignature.engineVerify");

		// With no update yet, as for empty data, the hash is created here.
		if (FINALIZED == m_Status) {
			InitSign();
		}

		// Load the public key.
		nRet[0] = m_ndFence.J_DImportKey(m_ndSession.getSession(), 
				                 "Bogus", 
				                 null, 
				                 2,
                                 m_pub.getM_nAlgId() | 0x80000000, 
                                 4, 
                                 m_pub.getEncoded(), 
                                 m_pub.getEncoded().length, 
                                 hPubKey);
		
		if (nRet[0] != 0) {
			Log.LogErrorMessage("   Exception: Error importing public key to HSM. (" + nRet[0] + ")", "BaseSignature.engineVerify");
			FinSign();
			throw new SignatureException("Error importing public key to HSM. (" + nRet[0] + ")");
		}

		// Verify the hash using the given signature, on the HSM.
		nRet[0] = m_ndFence.J_DVerifySignature(m_jhHash, sigBytes, sigBytes.length, hPubKey, 0);

		// Destroy the public key instance
		m_ndFence.J_DDestroyKey(hPubKey, 0);

		// Finalize the sign session.
		FinSign();

		switch (nRet[0]) {
		case 0:
			Log.LogDebugMessage("return: true", "BaseSignature.engineVerify");
			return true;
		case 1037:
			// Signature does not match.
			Log.LogDebugMessage("return: false", "BaseSignature.engineVerify");
			return false;
		default:
			Log.LogErrorMessage("   Exception: Error verifying signature. (" + nRet[0] + ")", "BaseSignature.engineVerify");
			throw new SignatureException("Error verifying signature. (" + nRet[0] + ")");
		}
	}

	/**
	 * Set parameter.
	 * 
	 * <br>
	 * 
	 * @param param  the parameter name.
	 * @param value  the parameter value.
	 * 
	 * @exception InvalidParameterException When an invalid parameter is set.
	 */
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		
		Log.LogDebugMessage("param: " + param 
										  + "value: " + value.toString(), "BaseSignature.engineSetParameter");

		Log.LogDebugMessage("   Not implemented!", "BaseSignature.engineSetParameter");

		// We don't support this

		Log.LogDebugMessage("return[void]", "BaseSignature.engineSetParameter");
	}

	/**
	 * Initializes this signature engine with the specified parameter set.
	 * Parameters are ignored.
	 *
	 * <br>
	 * 
	 * @param params   the parameters
	 *
	 * @exception InvalidAlgorithmParameterException never thrown.
	 *    
	 **/
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {

		Log.LogDebugMessage("params: " + params.toString(), "BaseSignature.engineSetParameter");

		Log.LogDebugMessage("   Not implemented!", "BaseSignature.engineSetParameter");

		// We don't support this

		Log.LogDebugMessage("return[void]", "BaseSignature.engineSetParameter");
	}

	/**
	 * Get parameter.
	 * 
	 * <br>
	 * 
	 * @param param   the parameter name.
	 * 
	 * @exception InvalidParameterException If the parameter is invalid.
	 */
	protected Object engineGetParameter(String param) throws InvalidParameterException {

		Log.LogDebugMessage("param: " + param, "BaseSignature.engineGetParameter");

		Log.LogDebugMessage("   Not implemented!", "BaseSignature.engineGetParameter");

		// We don't support this

		Log.LogDebugMessage("return: " + null, "BaseSignature.engineGetParameter");

		return null;
	}

	/**
	 * This method will exit abnormally by throwing a
	 * java.lang.CloneNotSupportedException; cloning is not supported.
	 * 
	 * <br>
	 * 
	 * @return never returns.
	 * 
	 * @exception java.lang.CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException {		
		
		Log.LogDebugMessage("[void]", "BaseSignature.clone");
		
		Log.LogErrorMessage("   Exception: Not clonable.", "BaseSignature.clone");
		
		throw new CloneNotSupportedException("Not clonable.");
	}
}
