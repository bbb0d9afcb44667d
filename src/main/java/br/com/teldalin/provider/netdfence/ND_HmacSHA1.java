package br.com.teldalin.provider.netdfence;

/**
 * <b>Class ND_HmacSHA1</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class implements the ND_HmacSHA1</p>
 */

public class ND_HmacSHA1 extends BaseMac
{
	/**
	 * Creates a new instance of ND_HmacSHA1
	 */
    public ND_HmacSHA1()
    {
		Log.LogDebugMessage("[void]", "ND_HmacSHA1.ND_HmacSHA1");
		// Only m_szAlg differs between subclasses.
		m_szAlg =  "HmacSHA1";
		Log.LogDebugMessage("return[void]", "ND_HmacSHA1.ND_HmacSHA1");
    }
}
