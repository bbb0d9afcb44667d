package br.com.teldalin.provider.netdfence;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/*
 * Extend the Java Cryptography Architecture's KeyGeneratorSpi
 * to generate symmetric keys inside the HSM.
 */
public class BaseKeyGenerator extends KeyGeneratorSpi
{
	/**
	 * Defaults to 3. engineInit(int) may move it only to another id in the same family.
	 */
	protected int m_AlgId;
	protected int m_KeyFlags;
	private byte []m_IV;
    
	/**
	 * Lengths without parity bits: 56 of 64, 112 of 128, 168 of 192, 184 of 192. Either form is
	 * accepted.
	 */
	private static final int DES_REAL_LEN       = 56;
    private static final int DES3_112_REAL_LEN  = 112;
    private static final int DES3_168_REAL_LEN  = 168;
    private static final int ALG_DESX_REAL_LEN  = 184;
    
	/**
	 * General Base Constructor for initializing the base key generator
	 */
	public BaseKeyGenerator()
	{
		m_AlgId = 3;
		m_KeyFlags = 0;
		m_IV = null;
	}
	
	/*
	 * Generate symmetric keys with the pre-set default HSM Algorithm and external IV value if given
	 * 
	 * @return SecretKey with the pre-set default HSM Algorithm and external IV value if given
	 * @see javax.crypto.KeyGeneratorSpi#engineGenerateKey()
	 */
	protected SecretKey engineGenerateKey()
	{
		Log.LogDebugMessage("[void]", "BaseKeyGenerator.engineGenerateKey");
		Log.LogDebugMessage("return: SecretKey", "BaseKeyGenerator.engineGenerateKey");
		ND_SymKey symKey = new ND_SymKey(null, m_AlgId, m_KeyFlags, m_IV, ND_SymKey.GENERATE_NEW_KEY, null);
		symKey.m_Remove = 32;
		return symKey;
	}
	
	/*
	 * The given SecureRandom is not used.
	 * 
	 * @see java.security.KeyGeneratorSpi#engineInit(java.security.SecureRandom)
	 */
	protected void engineInit(SecureRandom secureRandom)
	{
		Log.LogDebugMessage("arg0(SecureRandom): " + secureRandom.toString(), "BaseKeyGenerator.engineInit");
		//just not implemented yet
		Log.LogDebugMessage("Not implemented!!", "BaseKeyGenerator.engineInit");
		Log.LogDebugMessage("return[void]", "BaseKeyGenerator.engineInit");
	}

	/*
	 * Only an IvParameterSpec is taken into account; the given SecureRandom is not used.
	 * 
	 * @see java.security.KeyGeneratorSpi#engineInit(java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	protected void engineInit(AlgorithmParameterSpec algParameter, SecureRandom secureRandom) 
			throws InvalidAlgorithmParameterException
	{
		Log.LogDebugMessage("arg0: " + algParameter.toString() + " arg1: " + secureRandom.toString(), "BaseKeyGenerator.engineInit");
		// If algParameter is an instanceof IvParameterSpec the
		// default algorithm is kept and the IV is stored
		if(algParameter instanceof IvParameterSpec)
		{
			Log.LogDebugMessage("   arg0: IvParameterSpec", "BaseKeyGenerator.engineInit");
			// This IV is passed to every key generated afterwards. Any other spec type is silently
			// ignored.
			m_IV = ((IvParameterSpec)algParameter).getIV();
		}
		Log.LogDebugMessage("return:[void]", "BaseKeyGenerator.engineInit");
	}

	/*
	 * Initialize the key generator and set the right algorithm to use.
	 * 
	 * @param keysize		parameter - the size of the key and the cipher type
	 * @param random		secure random algorithm given
	 * 
	 * @see javax.crypto.KeyGeneratorSpi#engineInit(int, java.security.SecureRandom)
	 */
	protected void engineInit(int keysize, SecureRandom random) throws InvalidParameterException
	{
		Log.LogDebugMessage("arg0: " + keysize + " arg1: " + random.toString(), "BaseKeyGenerator.engineInit");
		Log.LogDebugMessage("   m_AlgId: " + m_AlgId, "BaseKeyGenerator.engineInit");
		// Check if the key size is valid for the selected key type
		switch(m_AlgId)
		{
		case 1:
			if((keysize == 64) || (keysize == DES_REAL_LEN))
				return; // Just return, nothing to change
            break;
		case 2:
		case 3:
			if((keysize == 128) || (keysize == DES3_112_REAL_LEN))
			{
				// Change to algorithm parameter for 2 keys
				m_AlgId = 2;
				return;
			}
			
			if((keysize == 192) || (keysize == DES3_168_REAL_LEN))
			{
				// Change algorithm parameter for 3 keys
				m_AlgId = 3;
				return;
			}
            break;
		case 7:
		case 8:
		case 9:
			if( keysize == 128)
			{
				m_AlgId = 7;
				return;
			}
			
			if( keysize == 192)
			{
				m_AlgId = 8;
				return;
			}
			
			if( keysize == 256)
			{
				m_AlgId = 9;
				return;
			}
            break;
		case 10:
			if( keysize == 128)
				return;
			break;
		case 91:
			if(keysize == 192 || keysize == ALG_DESX_REAL_LEN)
				return; // Just return for this size
			break;
		case 92:
			if( keysize == 128)
				return;
			break;
		case 93:
			if(keysize == 160 )
				return;
			break;
		case 94:
			if(keysize == 256 )
				return;
			break;
			
		case 95:
			if(keysize == 384 )
				return;
			break;
			
		case 96:
			if(keysize == 512 )
				return;
			break;
		}
		
		Log.LogDebugMessage("exception: Invalid key size.", "BaseKeyGenerator.engineInit");
		// Reached for an unmatched size or an unknown m_AlgId. In both cases m_AlgId is left as it
		// was.
		throw new InvalidParameterException("Invalid key size.");
	}
	
}
