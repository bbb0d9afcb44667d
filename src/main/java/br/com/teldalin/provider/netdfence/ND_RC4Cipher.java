package br.com.teldalin.provider.netdfence;

/**
 * This class provides the cipher RC4.</br>
 *
 */
public class ND_RC4Cipher extends SymBaseCipher
{
	/**
	 * Creates a new instance of ND_RC4Cipher
	 */
    public ND_RC4Cipher()
    {
		Log.LogDebugMessage("[void]","ND_RC4Cipher.ND_RC4Cipher");
		// Id 10 is what getAlgorithmName maps to RC4 and getKeySize maps to 16 bytes.
		m_nAlgId = 10;
		Log.LogDebugMessage("return[void]","ND_RC4Cipher.ND_RC4Cipher");
    }
}
