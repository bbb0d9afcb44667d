/*
 * Implements the JDK RSAPrivateKey interface on top of ND_PrivateKey, identifying the key by an id
 * and an algorithm id and never giving out its private exponent. Each constructor optionally
 * installs connection parameters and then passes the id, and where given the algorithm, flags and
 * generate mode, to InitializePrivateKey, so the base class sets up the key. Public-side data
 * comes from the X.509 public key bytes held in m_Pubkey: getModulus parses them locally, and
 * getPublicKey wraps them with the algorithm id in an ND_RSAPublicKey. getEncoded returns PKCS#8
 * bytes only when getEncodedPkcs8 yields a non-empty array.
 */
package br.com.teldalin.provider.netdfence;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class ND_RSAPrivateKey extends ND_PrivateKey implements RSAPrivateKey,
		Serializable {
	public static final long serialVersionUID =  20740312876552760L;

	/**
	 * Opens a key by id alone, so InitializePrivateKey gets no algorithm, flags or generate mode.
	 * A null clSpecificConn leaves the current connection settings as they are.
	 */
	public ND_RSAPrivateKey(String szKeyId, ND_ConnectionParams clSpecificConn)  {
		Log.LogDebugMessage("szKeyName: " + szKeyId
				+ " clSpecificConn: " + clSpecificConn,
				"ND_RSAPrivateKey.ND_RSAPrivateKey");

		if (null != clSpecificConn)
			setM_clSpecificConn(clSpecificConn);

		InitializePrivateKey(szKeyId);
		Log.LogDebugMessage("return[void] ",
				"ND_RSAPrivateKey.ND_RSAPrivateKey");
	}

	/**
	 * Always uses GENERATE_NEW_KEY as the generate mode and applies no connection override.
	 */
	public ND_RSAPrivateKey(String szKeyName, int nAlgId, int nKeyFlags)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyName +
			"nAlgId: " + nAlgId + "nKeyFlags: " + nKeyFlags ,
			"ND_RSAPrivateKey.ND_RSAPrivateKey");
		InitializePrivateKey(szKeyName, nAlgId, nKeyFlags, GENERATE_NEW_KEY);
		Log.LogDebugMessage("return[void]: ","ND_RSAPrivateKey.ND_RSAPrivateKey");
	}

	/**
	 * The caller picks the generate mode through nGenerate, which goes unchanged to
	 * InitializePrivateKey.
	 */
	public ND_RSAPrivateKey(String szKeyName, int nAlgId, int nKeyFlags, int nGenerate)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyName +
			"nAlgId: " + nAlgId +
			"nKeyFlags: " + nKeyFlags +
			"nGenerate: " + nGenerate,
			"ND_RSAPrivateKey.ND_RSAPrivateKey");
		InitializePrivateKey(szKeyName, nAlgId, nKeyFlags, nGenerate);
		Log.LogDebugMessage("return[void]: ","ND_RSAPrivateKey.ND_RSAPrivateKey");
	}

	public ND_RSAPrivateKey(String szKeyId, int nAlgId, int nKeyFlags, ND_ConnectionParams clSpecificConn)  {

		Log.LogDebugMessage("szKeyName: " + szKeyId + " nAlgId: " + nAlgId
				+ " nKeyFlags: " + nKeyFlags + " clSpecificConn: "
				+ clSpecificConn, "ND_RSAPrivateKey.ND_RSAPrivateKey");


		if (null != clSpecificConn)	setM_clSpecificConn(clSpecificConn);

		// nGenerate = 1
		InitializePrivateKey(szKeyId, nAlgId, nKeyFlags, GENERATE_NEW_KEY);
		Log.LogDebugMessage("return[void]: ",
				"ND_RSAPrivateKey.ND_RSAPrivateKey");
	}

	/**
	 * The most general form: the connection override, when non-null, is applied first, and then
	 * the caller's generate mode is used.
	 */
	public ND_RSAPrivateKey(String szKeyId, int nAlgId, int nKeyFlags,
			int nGenerate, ND_ConnectionParams clSpecificConn)  {
		Log.LogDebugMessage("szKeyName: " + szKeyId + "nAlgId: " + nAlgId
				+ "nKeyFlags: " + nKeyFlags + "nGenerate: " + nGenerate
				+ " clSpecificConn: " + clSpecificConn,
				"ND_RSAPrivateKey.ND_RSAPrivateKey");
		if (null != clSpecificConn)
			setM_clSpecificConn(clSpecificConn);

		InitializePrivateKey(szKeyId, nAlgId, nKeyFlags, nGenerate);
		Log.LogDebugMessage("return[void]", "ND_RSAPrivateKey.ND_RSAPrivateKey");
	}


	/**
	 * The size comes from the algorithm id stored in m_nAlgId, not from the bit length of the
	 * modulus.
	 */
	public int getKeySize() {
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getKeySize");
		Log.LogDebugMessage("return: " + getKeySize(m_nAlgId),
				"ND_RSAPrivateKey.getKeySize");
		return getKeySize(m_nAlgId);
	}

	protected final byte[] getM_Pubkey() {
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getM_Pubkey");
		Log.LogDebugMessage("return(size): " + m_Pubkey.length,
				"ND_RSAPrivateKey.getM_Pubkey");
		return m_Pubkey;
	}

	public String getAlgorithm() {
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getAlgorithm");
		Log.LogDebugMessage("return: RSA", "ND_RSAPrivateKey.getAlgorithm");
		return "RSA";
	}

	/**
	 * A null or zero-length PKCS#8 result counts as not exportable and becomes an empty array, so
	 * this method never returns null.
	 */
	public byte[] getEncoded() {
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getEncoded");

		byte[] pPrivateKeyPkcs8 = getEncodedPkcs8();
		if (null != pPrivateKeyPkcs8 && pPrivateKeyPkcs8.length > 0) {
			Log.LogDebugMessage("return(size): " + null,
					"ND_RSAPrivateKey.getEncoded");
			return pPrivateKeyPkcs8;
		}
		Log.LogDebugMessage("return[zero] - Not exportable",
				"ND_RSAPrivateKey.getEncoded");
		return new byte[0];
	}

	public String getFormat() {
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getFormat");
		Log.LogDebugMessage("return: PKCS#8", "ND_RSAPrivateKey.getFormat");
		return "PKCS#8";
	}

	public BigInteger getModulus() {
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getModulus");

		// When the stored bytes cannot be parsed into an RSA public key, zero is returned instead
		// of null. A single zero byte gives a BigInteger of value 0.
		RSAPublicKey pRSAPublicKey = getLocalPublicKey();

		if (pRSAPublicKey == null) {
			Log.LogDebugMessage(
					"   Return zeroed bit int. Could not decode public key.",
					"ND_RSAPrivateKey.getModulus");
			return new BigInteger(new byte[] { 0 });
		}
		Log.LogDebugMessage(
				"   Return modulus. bit len: "
						+ pRSAPublicKey.getModulus().bitLength(),
				"ND_RSAPrivateKey.getModulus");
		return pRSAPublicKey.getModulus();
	}

	/**
	 * Hands the stored public key bytes and the algorithm id to a new ND_RSAPublicKey, which
	 * parses the bytes itself.
	 */
	public PublicKey getPublicKey() {
		return new ND_RSAPublicKey(getM_Pubkey(), getM_nAlgId());
	}

	private RSAPublicKey getLocalPublicKey() {
		return KeyUtils.x509ToRSAPublicKey(m_Pubkey);
	}

	/**
	 * Always returns null, so this class never makes the private exponent available.
	 */
	public BigInteger getPrivateExponent() {
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getPrivateExponent");
		Log.LogDebugMessage(
				"Cannot export private exponent. Not implemented!",
				"ND_RSAPrivateKey.getPrivateExponent");
		Log.LogDebugMessage("Return: null",
				"ND_RSAPrivateKey.getPrivateExponent");
		return null;
	}
}
