package br.com.teldalin.provider.netdfence;

/**
 * <b>Class ND_HmacSHA256</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class implements the ND_HmacSHA256</p>
 */

public class ND_HmacSHA256 extends BaseMac
{
	/**
	 * Creates a new instance of ND_HmacSHA256
	 */
    public ND_HmacSHA256()
    {
		Log.LogDebugMessage("[void]", "ND_HmacSHA256.ND_HmacSHA256");
		// Only m_szAlg sets this class apart.
		m_szAlg =  "HmacSHA256";
		Log.LogDebugMessage("return[void]", "ND_HmacSHA256.ND_HmacSHA256");
    }
}
