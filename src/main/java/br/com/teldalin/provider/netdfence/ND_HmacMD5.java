package br.com.teldalin.provider.netdfence;

/**
 * <b>Class ND_HmacMD5</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class implements the ND_HmacMD5 </p>
 */

public class ND_HmacMD5 extends BaseMac
{
	/**
	 * Creates a new instance of ND_HmacMD5
	 */
    public ND_HmacMD5()
    {
		Log.LogDebugMessage("[void]", "ND_HmacMD5.ND_HmacMD5");
		// Only the m_szAlg value sets this class apart from the other BaseMac subclasses.
		m_szAlg = "HmacMD5";
        Log.LogDebugMessage("return[void]", "ND_HmacMD5.ND_HmacMD5");
    }
}
