package br.com.teldalin.provider.netdfence;

import java.security.PrivateKey;

/**
 * EC private key held in the HSM by name. Only the public half is available here, as the encoded
 * bytes in m_Pubkey.
 */
public class ND_ECPrivateKey extends ND_PrivateKey implements PrivateKey
{
	public static final long serialVersionUID = 5531790442861205L;

	/**
	 * Loads an existing EC private key.
	 * @param szKeyId - Unique key identifier.
	 * @param clSpecificConn - Specific session(login) parameters for this key. (Can be null)
	 */
	public ND_ECPrivateKey(String szKeyId, ND_ConnectionParams clSpecificConn)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId + " clSpecificConn: " + clSpecificConn, "ND_ECPrivateKey.ND_ECPrivateKey");
		
		if (null != clSpecificConn)
		{
			setM_clSpecificConn(clSpecificConn);
		}
		
		// The algorithm and flags are read from the HSM key handle.
		InitializePrivateKey(szKeyId);
		
		Log.LogDebugMessage("return[void] ", "ND_ECPrivateKey.ND_ECPrivateKey");
	}

	public String getAlgorithm()
	{
		return "EC";
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public byte[] getEncoded()
	{
		Log.LogDebugMessage("[void]", "ND_ECPrivateKey.getEncoded");
		
		byte abyRValue[] = getEncodedPkcs8();
		
		if (null == abyRValue || abyRValue.length <= 0)
		{
			Log.LogDebugMessage("return[zero] - Not exportable", "ND_ECPrivateKey.getEncoded");
			return new byte[0];
		}
		
		Log.LogDebugMessage("return(size): " + abyRValue.length, "ND_ECPrivateKey.getEncoded");
		
		return abyRValue;
	}
}
