package br.com.teldalin.provider.netdfence;

/**
 * <b>Class ND_RC4KeyGenerator</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class implements the ND_RC4KeyGenerator</p>
 */

public class ND_RC4KeyGenerator  extends BaseKeyGenerator
{
	/**
	 * Creates a new instance of ND_RC4KeyGenerator
	 */
    public ND_RC4KeyGenerator()
    {
		Log.LogDebugMessage("[void]", "ND_RC4KeyGenerator.ND_RC4KeyGenerator");
		// Id 10 is the RC4 id in ND_HSMObject, with a key size of 16 bytes.
		m_AlgId = 10;
		Log.LogDebugMessage("return[void]", "ND_RC4KeyGenerator.ND_RC4KeyGenerator");
    }

}
