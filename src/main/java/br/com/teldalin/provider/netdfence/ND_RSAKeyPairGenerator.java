package br.com.teldalin.provider.netdfence;

import java.security.KeyPair;
import java.security.InvalidParameterException;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;

/**
 * @brief Implements the generation of an RSA key pair
 */
public class ND_RSAKeyPairGenerator extends KeyPairGeneratorSpi
{
	/**
	 * Default is the id that initialize assigns for 1024, used when initialize is never called.
	 */
	int m_nAlgId = 5;
	
	/**
	 * Constructor for ND_RSAKeyPairGenerator
	 */
	public ND_RSAKeyPairGenerator()
	{
		Log.LogDebugMessage("[void]", "ND_RSAKeyPairGenerator.ND_RSAKeyPairGenerator");
		
		Log.LogDebugMessage("return[void]", "ND_RSAKeyPairGenerator.ND_RSAKeyPairGenerator");	
	}
	
	/**
	 * Generates a key pair
	 */
	public KeyPair generateKeyPair()
	{
		Log.LogDebugMessage("[void]", "ND_RSAKeyPairGenerator.generateKeyPair");
		
		KeyPair clRetVal = null;
		
		try
		{
			// A random name gives each pair its own HSM object. With flags 0 and no specific
			// connection, exportability follows the configuration bag.
			ND_RSAPrivateKey clPrivKey = new ND_RSAPrivateKey(new StringUtil().GenRandKeyNameString("NDJCA RSA PrivateKey"), m_nAlgId, 0,null);
			ND_RSAPublicKey clPubKey = new ND_RSAPublicKey(clPrivKey.getM_Pubkey(), clPrivKey.getM_nAlgId());
			//Set the removal flag so the HSM key is removed on finalize
			clPrivKey.m_Remove = 32;
			
			clRetVal = new KeyPair(clPubKey, clPrivKey);
			
			Log.LogDebugMessage("return: " + clRetVal.toString(), "ND_RSAKeyPairGenerator.generateKeyPair");
		}
		catch(Exception pe)
		{
			// Failures are logged and thrown as a ProviderException, since no key pair was made.
			Log.LogErrorMessage("   Exception: " + pe.getMessage() + " class: " + pe.toString(), "ND_RSAKeyPairGenerator.generateKeyPair");	
			throw pe instanceof ProviderException ? (ProviderException)pe : new ProviderException(pe);
		}
		
		return clRetVal;
	}
	
	//The secure random is not used -- as we are working
	//against an HSM
	public void initialize(int keysize, SecureRandom random)
	{
		Log.LogDebugMessage("keysize: " + keysize + "random: " + random.toString(), "ND_RSAKeyPairGenerator.initialize");
		
		//Maps the key size to the HSM algorithm id; unknown sizes are refused
		switch(keysize)
		{
			case 512: m_nAlgId = 4; break;
			case 1024: m_nAlgId = 5; break;
			case 2048: m_nAlgId = 6; break;
			case 3072: m_nAlgId = 129; break;
			case 4096: m_nAlgId = 11; break;
			case 8192: m_nAlgId = 124; break;
			case 1152: m_nAlgId = 121; break;
			case 1408: m_nAlgId = 122; break;
			case 1984: m_nAlgId = 123; break;
			case 2304: m_nAlgId = 126; break;
			case 2560: m_nAlgId = 127; break;
			case 2816: m_nAlgId = 128; break;
			default:
				Log.LogErrorMessage("   Exception: Invalid RSA key size: " + keysize, "ND_RSAKeyPairGenerator.initialize");
				throw new InvalidParameterException("Invalid RSA key size: " + keysize);
		}
		
		Log.LogDebugMessage("return[void]: ", "ND_RSAKeyPairGenerator.initialize");
	}
}
