package br.com.teldalin.provider.netdfence;

/**
 * <b>Class ND_RC4SecretKeyFactory</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class implements the ND_RC4SecretKeyFactory</p>
 */
public class ND_RC4SecretKeyFactory extends BaseSecretkeyFactory
{
	/**
	 * Creates a new instance of ND_RC4SecretKeyFactory
	 */
    public ND_RC4SecretKeyFactory()
    {
		Log.LogDebugMessage("[void]","ND_RC4SecretKeyFactory.ND_RC4SecretKeyFactory");
		// Id 10 matches ND_RC4Cipher and ND_RC4KeyGenerator, so keys from this factory fit that
		// cipher.
		m_AlgId = 10;
		Log.LogDebugMessage("return[void]","ND_RC4SecretKeyFactory.ND_RC4SecretKeyFactory");
    }
}
