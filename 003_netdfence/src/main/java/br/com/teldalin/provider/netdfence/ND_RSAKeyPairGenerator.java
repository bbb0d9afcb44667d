/*
 * Supplies RSA key pairs by having a new private key generate itself under a fresh random name,
 * then wrapping the public key bytes it exported in a public key object. initialize only picks the
 * algorithm identifier that later generateKeyPair calls pass on, so it must run before generating;
 * without it identifier 5 is used. The generated private key is marked so that its finalize
 * removes the stored object.
 */
package br.com.teldalin.provider.netdfence;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;

/**
 * <b>Class ND_RSAKeyPairGenerator</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class implements KeyPaireGenerator for the ND_RSA</p>
 */
public class ND_RSAKeyPairGenerator  extends KeyPairGeneratorSpi
{
	/** the default algorithm identifier */
    int m_nAlgId = 5;

    public ND_RSAKeyPairGenerator()
    {
		Log.LogDebugMessage("[void]","ND_RSAKeyPairGenerator.ND_RSAKeyPairGenerator");
		Log.LogDebugMessage("return[void]","ND_RSAKeyPairGenerator.ND_RSAKeyPairGenerator");
    }

	public KeyPair generateKeyPair()
	{
		Log.LogDebugMessage("[void]", "ND_RSAKeyPairGenerator.generateKeyPair");
		KeyPair kpKeyPair;

		try {
			// The three-argument constructor uses generate mode 1, so a new key is created under
			// the random name, which is derived from the seed text.
			ND_RSAPrivateKey m_Private = new ND_RSAPrivateKey(
				new StringUtil().GenRandKeyNameString("NDJCA RSA PrivateKey") ,
				m_nAlgId, 0 );
			// The public key takes its bytes and identifier from the private key just made, so
			// both halves share one algorithm identifier.
			ND_RSAPublicKey m_Public   = new ND_RSAPublicKey(
				m_Private.getM_Pubkey(),
				m_Private.getM_nAlgId() );
			// Marking removal only here means a private key abandoned by an exception above keeps
			// m_Remove 0, and its finalize leaves the stored object alone.
			m_Private.m_Remove = 32;
			kpKeyPair = new KeyPair( m_Public, m_Private );

		} catch (Exception ex) {
			Log.LogErrorMessage( "   Exception: " + ex.getMessage()
				+ " class: " + ex.toString(), "ND_RSAKeyPairGenerator.generateKeyPair" );
			// Any failure is logged and thrown as a ProviderException, since no key pair was made.
			throw ex instanceof ProviderException ? (ProviderException) ex : new ProviderException( ex );
		}
		Log.LogDebugMessage("return: " + kpKeyPair
			,"ND_RSAKeyPairGenerator.generateKeyPair");
		return kpKeyPair;
	}

    public void initialize(int keysize, SecureRandom random)
    {
		Log.LogDebugMessage("keysize: " + keysize + "random: " + random.toString(),"ND_RSAKeyPairGenerator.initialize");

		// Example: initialize(2048, r) sets identifier 6, for which getKeySize returns 256 bytes,
		// while initialize(3072, r) throws. random is only logged, but it must not be null.
		switch (keysize)
        {
            case 512:
                m_nAlgId = 4;
                break;
            case 1024:
                m_nAlgId = 5;
                break;
            case 2048:
                m_nAlgId = 6;
                break;
            case 4096:
                m_nAlgId = 11;
                break;
            // Any other size is refused.
            default:
                Log.LogErrorMessage("   Exception: Invalid RSA key size: " + keysize, "ND_RSAKeyPairGenerator.initialize");
                throw new InvalidParameterException("Invalid RSA key size: " + keysize);
		}
		Log.LogDebugMessage("return[void]: ", "ND_RSAKeyPairGenerator.initialize");
    }

}
