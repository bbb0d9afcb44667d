package br.com.teldalin.provider.netdfence;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * @brief Implements an RSA private key.
 */
public class ND_RSAPrivateKey extends ND_PrivateKey implements RSAKey, PrivateKey, Serializable
{
	public static final long serialVersionUID = 20740312876552760L;

	/**
	 * Loads an RSA private key. This constructor is used when loading an existing key
	 * @param szKeyId - Unique key identifier.
	 * @param clSpecificConn - Specific session(login) parameters for this key. (Can be null)
	 */
	public ND_RSAPrivateKey(String szKeyId, ND_ConnectionParams clSpecificConn)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId + " clSpecificConn: " + clSpecificConn, "ND_RSAPrivateKey.ND_RSAPrivateKey");
		
		// Set before InitializePrivateKey so the session it obtains can use them. With null, no
		// specific parameters are set.
		if (null != clSpecificConn)
		{
			setM_clSpecificConn(clSpecificConn);
		}
		
		// The algorithm and flags are read from the HSM key handle.
		InitializePrivateKey(szKeyId);
		
		Log.LogDebugMessage("return[void] ", "ND_RSAPrivateKey.ND_RSAPrivateKey");
	}
	
	/**
	 * Constructs an RSA private key. This constructor is used when creating a new key
	 * @param szKeyId - Unique key identifier.
	 * @param nAlgId - The key algorithm.
	 * @param nKeyFlags - Key flags.
	 * @param clSpecificConn - Specific session(login) parameters for this key. (Can be null)
	 */
	public ND_RSAPrivateKey(String szKeyId, int nAlgId, int nKeyFlags, ND_ConnectionParams clSpecificConn)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId + " nAlgId: " + nAlgId + " nKeyFlags: " + nKeyFlags + " clSpecificConn: " + clSpecificConn, "ND_RSAPrivateKey.ND_RSAPrivateKey");
		
		if (null != clSpecificConn)
		{
			setM_clSpecificConn(clSpecificConn);
		}
		
		// Always generates a new key, whatever already exists under szKeyId.
		InitializePrivateKey(szKeyId, nAlgId, nKeyFlags, GENERATE_NEW_KEY);
		
		Log.LogDebugMessage("return[void]: ", "ND_RSAPrivateKey.ND_RSAPrivateKey");
	}
	
	/**
	 * Constructs an RSA private key, either generating a new key or loading an existing one.
	 * @param szKeyId - Unique key identifier.
	 * @param nAlgId - The key algorithm.
	 * @param nKeyFlags - Key flags.
	 * @param nGenerate - If to generate a new key or load an existing key.
	 * @param clSpecificConn - Specific session(login) parameters for this key. (Can be null)
	 */
	public ND_RSAPrivateKey (String szKeyId, int nAlgId, int nKeyFlags, int nGenerate, ND_ConnectionParams clSpecificConn)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId + "nAlgId: " + nAlgId + "nKeyFlags: " + nKeyFlags + "nGenerate: " + nGenerate + " clSpecificConn: " + clSpecificConn, "ND_RSAPrivateKey.ND_RSAPrivateKey");
		
		if (null != clSpecificConn)
		{
			setM_clSpecificConn(clSpecificConn);
		}
		
		// When loading, the given algorithm and flags are kept as passed rather than read from the
		// handle.
		InitializePrivateKey(szKeyId, nAlgId, nKeyFlags, nGenerate);
		
		Log.LogDebugMessage("return[void]", "ND_RSAPrivateKey.ND_RSAPrivateKey");
	}
	
	//Returns the key length
	public int getKeySize()
	{
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getKeySize");
		
		Log.LogDebugMessage("return: " + getKeySize(this.m_nAlgId), "ND_RSAPrivateKey.getKeySize");
				
		// The size comes from the algorithm id, not from the modulus.
		return getKeySize(this.m_nAlgId);
	}
	
	//This is used by ND_RSAKeyPairGenerator on generateKeyPair
	final protected byte[] getM_Pubkey()
	{
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getM_Pubkey");
		
		Log.LogDebugMessage("return(size): " + m_Pubkey.length, "ND_RSAPrivateKey.getM_Pubkey");
		
		return m_Pubkey;
	}
	
	//====================================================================================================
	//PrivateKey interface implementation...
	
	public String getAlgorithm()
	{
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getAlgorithm");
		
		Log.LogDebugMessage("return: RSA", "ND_RSAPrivateKey.getAlgorithm");
		
		return "RSA";
	}
	
	public byte[] getEncoded()
	{
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getEncoded");
		
		// Never returns null: read locked keys and empty export results both give an empty array.
		byte abyRValue[] = getEncodedPkcs8();
		
		if (null == abyRValue || abyRValue.length <= 0)
		{
			Log.LogDebugMessage("return[zero] - Not exportable", "ND_RSAPrivateKey.getEncoded");
			return new byte[0];
		}
		
		Log.LogDebugMessage("return(size): null", "ND_RSAPrivateKey.getEncoded");
		
		return abyRValue;
	}
	
	public String getFormat()
	{
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getFormat");
		
		Log.LogDebugMessage("return: PKCS#8", "ND_RSAPrivateKey.getFormat");
		
		// Matches the PKCS#8 export done by getEncoded.
		return "PKCS#8";
	}
	
	//========================================================================
	//	RSAKey interface implementation...
	
	public BigInteger getModulus()
	{
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.getModulus");
		
		// The modulus is taken from the exported public key, without a further HSM call.
		RSAPublicKey clLocRetVal = getLocalPublicKey();
		
		if (clLocRetVal == null)
		{
			Log.LogDebugMessage("   Return zeroed bit int. Could not decode public key.", "ND_RSAPrivateKey.getModulus");
		
			return new BigInteger(new byte[]{0x00});
		}
		
		Log.LogDebugMessage("   Return modulus. bit len: " + clLocRetVal.getModulus().bitLength(), "ND_RSAPrivateKey.getModulus");
		
		return clLocRetVal.getModulus();
	}
	
	//=========================================================
	//	Local methods
	
	public PublicKey getPublicKey()
	{
		// Builds a new public key object on every call from the stored exported bytes.
		return new ND_RSAPublicKey(getM_Pubkey(), getM_nAlgId());
	}
	
	//Decodes the stored public key
	private RSAPublicKey getLocalPublicKey()
	{
		RSAPublicKey clRetVal = null;
		
		// Decoding as X.509 needs m_Pubkey in SubjectPublicKeyInfo form. Anything else ends in the
		// ProviderException below.
		X509EncodedKeySpec clKeyEncSt = new X509EncodedKeySpec(m_Pubkey);
		
		try
		{
			clRetVal = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(clKeyEncSt);
		}
		catch(Exception pe)
		{
			Log.LogErrorMessage("   Exception(Failed to decode public key): " + pe.getMessage(), "ND_RSAPrivateKey.getPublicKey");
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pe.printStackTrace(pw);
			
            throw new ProviderException("Failed to decode public key. Error: " + sw.toString());
		}
		
		return clRetVal;
	}
}
