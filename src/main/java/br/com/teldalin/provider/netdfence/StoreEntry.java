/*
 * Holds one key store entry: a key or a certificate chain, an optional password and a creation
 * time, with KEY and CERTIFICATE as the values for m_nType. VerifyPwd checks a candidate password
 * against the stored one.
 */
package br.com.teldalin.provider.netdfence;

import java.io.Serializable;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * <b>Class StoreEntry</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class implements the Entry of the keyStore</p>
 */
public class StoreEntry  implements Serializable
{
	/** default serial universal id */
	public static final long	serialVersionUID	= 1806448570564569L;

	public Key					m_Key = null;
    public Certificate[]		m_Certificates = null;

    public char[]				m_Password = null;
    public Date					m_Date = null;
    public int					m_nType;

    public static final int		KEY				= 1;
    public static final int		CERTIFICATE		= 2;

    StoreEntry()
    {
		Log.LogDebugMessage("[void]","StoreEntry.StoreEntry");
		// The timestamp is taken when the entry object is built.
		m_Date = new Date();
	}

    public boolean VerifyPwd(char[] Password)
    {
		Log.LogDebugMessage("Password: ********", "StoreEntry.VerifyPwd");
        boolean bRet = true;
        // An entry without a password accepts any candidate, even null; otherwise the lengths must
        // match and every character must be equal, and the loop stops at the first difference.
        if (m_Password != null)
        {
            if (Password.length == m_Password.length)
            {
                for (int i = 0; i < Password.length; i++)
                {
                    if (Password[i] != m_Password[i])
                    {
                        bRet = false;
                        break;
                    }
                }
            } else
                bRet = false;
        }
		Log.LogDebugMessage("return: " + bRet, "StoreEntry.VerifyPwd");
		return bRet;
	}
}
