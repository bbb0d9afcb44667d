package br.com.teldalin.provider.netdfence;

/**
 * <b>Class ND_HmacSHA512</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class implements the ND_HmacSHA512</p>
 */

public class ND_HmacSHA512 extends BaseMac
{
	/**
	 * Creates a new instance of ND_HmacSHA512
	 */
    public ND_HmacSHA512()
    {
		Log.LogDebugMessage("[void]", "ND_HmacSHA512.ND_HmacSHA512");
		// Only m_szAlg sets this class apart.
		m_szAlg =  "HmacSHA512";
		Log.LogDebugMessage("return[void]", "ND_HmacSHA512.ND_HmacSHA512");
    }
}
