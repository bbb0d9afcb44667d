/*
 * Holds an RSA public key given as X.509-encoded bytes together with an algorithm id. The
 * constructor fills the inherited ND_HSMObject fields with fixed values: the key id "PublicKey",
 * zero flags and a zero remove marker. It then parses the bytes once through
 * KeyUtils.x509ToRSAPublicKey into m_softwarePub. Every RSAPublicKey accessor delegates to that
 * parsed key, so all returned values come from the same parse.
 */
package br.com.teldalin.provider.netdfence;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class ND_RSAPublicKey extends ND_HSMObject implements RSAPublicKey,
		Serializable {
	public static final long serialVersionUID = 7229514095497784L;
	/**
	 * Parsed form of the constructor's input. Every getter reads from it, so it must be non-null
	 * for them to work.
	 */
	private RSAPublicKey m_softwarePub;
	private byte[] m_pbPublicKey;

	public ND_RSAPublicKey(byte[] pbPublicKey, int nAlgId) {
		Log.LogDebugMessage("pbPublicKey(size): " + pbPublicKey.length
				+ " nAlgId: " + nAlgId, "ND_RSAPublicKey.ND_RSAPublicKey");

		this.m_nAlgId = nAlgId;
		this.m_pbPublicKey  = pbPublicKey;
		this.m_szKeyId      = "PublicKey";
		this.m_nKeyFlags    = 0;
		this.m_Remove       = 0;

		m_softwarePub = KeyUtils.x509ToRSAPublicKey(pbPublicKey);
		Log.LogDebugMessage("return[void]", "ND_RSAPublicKey.ND_RSAPublicKey");
	}

	public BigInteger getPublicExponent() {
		Log.LogDebugMessage("[void]", "ND_RSAPublicKey.getPublicExponent");
		BigInteger toReturn = m_softwarePub.getPublicExponent();
		Log.LogDebugMessage("return(len): " + toReturn.bitLength(),
				"ND_RSAPublicKey.getPublicExponent");
		return toReturn;
	}

	public String getAlgorithm() {
		Log.LogDebugMessage("[void]", "ND_RSAPublicKey.getAlgorithm");
		String toReturn = m_softwarePub.getAlgorithm();
		Log.LogDebugMessage("return: " + toReturn,
				"ND_RSAPublicKey.getAlgorithm");
		return toReturn;
	}

	/**
	 * Returns the parsed key's own encoding, not the raw m_pbPublicKey array passed to the
	 * constructor.
	 */
	public byte[] getEncoded() {
		Log.LogDebugMessage("[void]", "ND_RSAPublicKey.getEncoded");
		byte[] toReturn = m_softwarePub.getEncoded();
		Log.LogDebugMessage("return(len): " + toReturn.length,
				"ND_RSAPublicKey.getEncoded");
		return toReturn;
	}

	public String getFormat() {
		Log.LogDebugMessage("[void]", "ND_RSAPublicKey.getFormat");
		String toReturn = m_softwarePub.getFormat();
		Log.LogDebugMessage("return: " + toReturn,
				"ND_RSAPublicKey.getFormat");
		return toReturn;
	}

	public BigInteger getModulus() {
		Log.LogDebugMessage("[void]", "ND_RSAPublicKey.getModulus");
		BigInteger toReturn = m_softwarePub.getModulus();
		Log.LogDebugMessage("return (len): " + toReturn.bitLength(),
				"ND_RSAPublicKey.getModulus");
		return toReturn;
	}
}
