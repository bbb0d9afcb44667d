package br.com.teldalin.provider.netdfence;

/**
 * <b>Class ND_HmacSHA384</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class implements the ND_HmacSHA384</p>
 */

public class ND_HmacSHA384 extends BaseMac
{
	/**
	 * Creates a new instance of ND_HmacSHA384
	 */
    public ND_HmacSHA384()
    {
		Log.LogDebugMessage("[void]", "ND_HmacSHA384.ND_HmacSHA384");
		// Only m_szAlg sets this class apart.
		m_szAlg =  "HmacSHA384";
		Log.LogDebugMessage("return[void]", "ND_HmacSHA384.ND_HmacSHA384");
    }
}
