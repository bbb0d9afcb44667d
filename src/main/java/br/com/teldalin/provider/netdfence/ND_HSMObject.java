package br.com.teldalin.provider.netdfence;

import java.io.Serializable;

/**
 * <b>Class ND_HSMObject</b><br>
 *
 * <p><b>Overview:</b><br>
 *       This class manages the objects created into the HSM</p>
 */


public class ND_HSMObject implements Serializable
{
	/** default serial universal id */
	public static final long    serialVersionUID    =  962019310731241L;

	/** object identifier */
	protected String		    m_szKeyId;

	/** the object algorithm identifier */
    protected int 				m_nAlgId;

    /** 0 - don't remove object on finalize, 32 - remove object */
    protected int 				m_Remove;

    /** initial value no flags */
	protected int				m_nKeyFlags;

    /** specific session (login) parameters for this object, null for ConfigurationBag's */
	protected ND_ConnectionParams	m_clSpecificConn;

    /** Creates new HSMObject */
    public ND_HSMObject()
    {
        // A new object is never removed from the HSM on finalize; only ND_RSAPrivateKey checks for
        // 32. Key id and algorithm stay null and 0, so getAlgorithmName gives "UNKNOWN" until they
        // are set.
        m_Remove = 0;
        m_nKeyFlags = 0;
    }

    /**
     * Get key size according the algorithm
     *
     * @param nKeyAlg is the identifier of the algorithm
	 *
     * @return the key size in byte
	 */
	public int getKeySize (int nKeyAlg)
	{
		// Sizes are in bytes and unknown ids give 0. For example, RSA id 5 gives 128 bytes, which
		// is 1024 bits.
		int nKeySize = 0;
		switch (nKeyAlg)
		{
		case 10:
			nKeySize = 16;
			break;
		// Each negative case gives the same size as the positive id beside it (4, 5, 6, 11).
		case -2147483644: case 4:
			// 64 bytes is 512 bits, the size ND_RSAKeyPairGenerator.initialize maps to id 4.
			nKeySize = 64;
			break;
		case -2147483643: case 5:
			nKeySize = 128;
			break;
		case -2147483642: case 6:
			nKeySize = 256;
			break;
		case -2147483637: case 11:
			nKeySize = 512;
			break;
		case 1:
			nKeySize = 8;
			break;
		case 2:
			nKeySize = 16;
			break;
		case 3:
			nKeySize = 24;
			break;
		case 7:
			nKeySize = 16;
			break;
		case 8:
			nKeySize = 24;
			break;
		case 9:
			nKeySize = 32;
			break;
		case 91:
			nKeySize = 24;
			break;
		default:
			break;
		}
		return nKeySize;
	}

	/**
	 * Get the algorithm name
	 *
	 * @return the name of the algorithm
	 */
	public String getAlgorithmName()
	{
		Log.LogDebugMessage("[void]","ND_HSMObject.getAlgorithmName");
		String szAlgId;

		// These ids must match getKeySize. Ids 2 and 3 are both DESede, at 16 and 24 bytes.
		switch (m_nAlgId)
		{
		case 1:
			szAlgId = "DES";
			break;
		case 2: case 3:
			szAlgId = "DESede";
			break;
		case 4: case 5: case 6: case 11:
			szAlgId = "RSA";
			break;
		case 7: case 8: case 9:
			szAlgId = "AES";
			break;
		case 10:
			szAlgId = "RC4";
			break;
		case 91:
			szAlgId = "DESX";
			break;
		default:
			szAlgId = "UNKNOWN";
			break;
		}


		Log.LogDebugMessage("return: " + szAlgId,"ND_HSMObject.getAlgorithmName");
		return szAlgId;
	}

	protected final int getM_nAlgId ()
	{
		Log.LogDebugMessage("[void]","ND_HSMObject.getM_nAlgId");
		Log.LogDebugMessage("return: " + m_nAlgId,"ND_HSMObject.getM_nAlgId");
		return m_nAlgId;
	}

	protected final void setM_nAlgId (int algId)
	{
		Log.LogDebugMessage("algId: " + algId,"ND_HSMObject.setM_nAlgId");
		m_nAlgId = algId;
		Log.LogDebugMessage("[void]","ND_HSMObject.setM_nAlgId");
	}

	protected final int getM_Remove ()
	{
		Log.LogDebugMessage("[void]","ND_HSMObject.getM_Remove");
		Log.LogDebugMessage("return: " + m_Remove,"ND_HSMObject.getM_Remove");
		return m_Remove;
	}

	protected final void setM_Remove (int remove)
	{
		Log.LogDebugMessage("remove: " + remove,"ND_HSMObject.setM_Remove");
		m_Remove = remove;
		Log.LogDebugMessage("[void]" + remove,"ND_HSMObject.setM_Remove");
	}

	protected final void setM_clSpecificConn (ND_ConnectionParams clSpecificConn)
	{
		Log.LogDebugMessage("clSpecificConn: " + clSpecificConn,"ND_HSMObject.setM_clSpecificConn");
		m_clSpecificConn = clSpecificConn;
		Log.LogDebugMessage("[void]","ND_HSMObject.setM_clSpecificConn");
	}

	/**
	 * Opens a session with this object's own parameters when set, else with ConfigurationBag's.
	 * The caller disposes it.
	 */
	protected NDSession getSession ()
	{
		Log.LogDebugMessage("[void]","ND_HSMObject.getSession");
		NDSession clSession = null == m_clSpecificConn ? new NDSession() : new NDSession(m_clSpecificConn);
		Log.LogDebugMessage("return: " + clSession,"ND_HSMObject.getSession");
		return clSession;
	}

	protected final String getM_szKeyId ()
	{
		Log.LogDebugMessage("[void]","ND_HSMObject.getM_szKeyId");
		Log.LogDebugMessage("return: " + m_szKeyId,"ND_HSMObject.getM_szKeyId");
		return m_szKeyId;
	}

	protected final void setM_szKeyId (String keyId)
	{
		Log.LogDebugMessage("keyId: " + keyId,"ND_HSMObject.setM_szKeyId");
		m_szKeyId = keyId;
		Log.LogDebugMessage("[void]","ND_HSMObject.setM_szKeyId");
	}

}
