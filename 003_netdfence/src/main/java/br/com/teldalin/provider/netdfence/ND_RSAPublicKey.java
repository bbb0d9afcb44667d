package br.com.teldalin.provider.netdfence;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * <b>Class ND_RSAPublicKey</b><br>
 *
 * <p><b>Overview:</b><br>
 *    This class implements PublicKey for the ND_RSA algorithm.</p>
 */
public class ND_RSAPublicKey extends ND_HSMObject implements RSAPublicKey, Serializable
{
	/** default serial universal id */
	public static final long	serialVersionUID	= 7229514095497784L;
	/** the public key as byte array */
    private byte[]			m_pbPublicKey;


    /** Creates a new instance of RSAPublicKey
     * @param pbPublicKey the byte array for the public key
     * @param nAlgId  the algorithm identifier of the RSA public key
	 */
    public ND_RSAPublicKey(byte[] pbPublicKey, int nAlgId)
    {
		// pbPublicKey must not be null, because its length is logged.
		Log.LogDebugMessage("pbPublicKey(size): " + pbPublicKey.length + "nAlgId: " + nAlgId,
			"ND_RSAPublicKey.ND_RSAPublicKey");

        m_nAlgId = nAlgId;
		// The array is kept without a copy, and getEncoded returns the same array, so changing
		// either changes the key.
		m_pbPublicKey = pbPublicKey;
		// Every public key shares this fixed id. With m_Remove 0 it is never tied to HSM removal.
		m_szKeyId = "PublicKey";
        m_nKeyFlags = 0;
        m_Remove = 0;

        Log.LogDebugMessage("return[void]","ND_RSAPublicKey.ND_RSAPublicKey");
    }

	public java.math.BigInteger getPublicExponent()
	{
		byte[] byZero = new byte[1];

		Log.LogDebugMessage("[void]","ND_RSAPublicKey.getPublicExponent");
		Log.LogDebugMessage("   Not implemented!!","ND_RSAPublicKey.getPublicExponent");
		Log.LogDebugMessage("return: " + new BigInteger(byZero) ,"ND_RSAPublicKey.getPublicExponent");
		return new BigInteger( byZero );

	}

	public String getAlgorithm()
	{
		Log.LogDebugMessage("[void]","ND_RSAPublicKey.getAlgorithm");
		Log.LogDebugMessage("return: RSA","ND_RSAPublicKey.getAlgorithm");
		return "RSA";
	}

	public byte[] getEncoded()
	{
		Log.LogDebugMessage("[void]","ND_RSAPublicKey.getEncoded");
		Log.LogDebugMessage("return(len): " + m_pbPublicKey.length,"ND_RSAPublicKey.getEncoded");
		// This returns the stored array itself, holding the bytes that ND_RSAPrivateKey exported.
		return m_pbPublicKey;
	}

	public String getFormat()
	{
		Log.LogDebugMessage("[void]","ND_RSAPublicKey.getFormat");
		Log.LogDebugMessage("return: PKCS#1","ND_RSAPublicKey.getFormat");
		return "PKCS#1";
	}

	public java.math.BigInteger getModulus()
	{
		Log.LogDebugMessage("[void]","ND_RSAPublicKey.getModulus");
		byte[] byZero = new byte[1];
		Log.LogDebugMessage("   Not implemented!!","ND_RSAPublicKey.getModulus");
		Log.LogDebugMessage("return: " + new BigInteger( byZero ),"ND_RSAPublicKey.getModulus");
		return new BigInteger( byZero );
	}
}
