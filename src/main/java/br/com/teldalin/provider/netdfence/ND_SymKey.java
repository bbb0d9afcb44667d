package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.security.ProviderException;

import javax.crypto.SecretKey;

/**
 * A symmetric key held in the HSM by name. The key material stays in the HSM; getEncoded exports
 * it only when the key is exportable.
 */
public class ND_SymKey extends ND_HSMObject implements SecretKey
{
	private static final long serialVersionUID = 4410826531279105L;

	/**
	 * Values for nGenerate.
	 */
	public static final int GENERATE_NEW_KEY = 1;
	public static final int LOAD_EXISTING_KEY = 2;
	public static final int IMPORT_KEY = 3;

	/**
	 * Blob type of a plain symmetric key: its raw bytes.
	 */
	public static final int PLAINTEXTKEY_BLOB = 3;

	//IV that BaseCipher sets on the key handle, null for none
	public byte[] m_pbIV;

	/**
	 * Generates a new key (nGenerate 1) or opens an existing one (nGenerate 2).
	 * @param szKeyId - Unique key identifier, or null for a random one.
	 * @param nAlgId - The key algorithm.
	 * @param nKeyFlags - Key flags.
	 * @param pbIV - The IV, or null.
	 * @param nGenerate - If to generate a new key or load an existing key.
	 * @param clSpecificConn - Specific session(login) parameters for this key. (Can be null)
	 */
	public ND_SymKey(String szKeyId, int nAlgId, int nKeyFlags, byte[] pbIV, int nGenerate, ND_ConnectionParams clSpecificConn)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId + " nAlgId: " + nAlgId + " nKeyFlags: " + nKeyFlags + " nGenerate: " + nGenerate + " clSpecificConn: " + clSpecificConn, "ND_SymKey.ND_SymKey");
		
		if (null != clSpecificConn)
		{
			setM_clSpecificConn(clSpecificConn);
		}
		
		InitializeSymKey(szKeyId, nAlgId, nKeyFlags, pbIV, null, nGenerate);
		
		Log.LogDebugMessage("return[void]", "ND_SymKey.ND_SymKey");
	}

	/**
	 * Imports the raw key bytes pbKey into the HSM (nGenerate 3).
	 */
	public ND_SymKey(String szKeyId, int nAlgId, int nKeyFlags, byte[] pbIV, byte[] pbKey, int nGenerate)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId + " nAlgId: " + nAlgId + " nKeyFlags: " + nKeyFlags + " nGenerate: " + nGenerate, "ND_SymKey.ND_SymKey");
		
		InitializeSymKey(szKeyId, nAlgId, nKeyFlags, pbIV, pbKey, nGenerate);
		
		Log.LogDebugMessage("return[void]", "ND_SymKey.ND_SymKey");
	}

	private void InitializeSymKey(String szKeyId, int nAlgId, int nKeyFlags, byte[] pbIV, byte[] pbKey, int nGenerate)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId + " nAlgId: " + nAlgId + " nKeyFlags: " + nKeyFlags + " nGenerate: " + nGenerate, "ND_SymKey.InitializeSymKey");
		
		int nRetVal = 0;
		NDSession clSession = getSession();
		TacNDJavaLib clNDLibWrapClient = new TacNDJavaLib();
		byte abyNDKeyHandle[] = new byte[8];
		
		m_szKeyId = (null == szKeyId) ? new StringUtil().GenRandKeyNameString("NDJCA SYMKEY") : szKeyId;
		m_nAlgId = nAlgId;
		m_pbIV = pbIV;
		//Flag 1 marks the key as exportable
		m_nKeyFlags = nKeyFlags | (ConfigurationBag.getInstance().isCreateExportableSymKeys() ? 1 : 0);
		
		switch (nGenerate)
		{
			case GENERATE_NEW_KEY:
				nRetVal = clNDLibWrapClient.J_DGenerateKey(clSession.getSession(), m_szKeyId, m_nAlgId, m_nKeyFlags, abyNDKeyHandle);
				break;
			case LOAD_EXISTING_KEY:
				nRetVal = clNDLibWrapClient.J_DGetUserKey(clSession.getSession(), m_szKeyId, 0, abyNDKeyHandle);
				break;
			case IMPORT_KEY:
				nRetVal = clNDLibWrapClient.J_DImportKey(clSession.getSession(), m_szKeyId, null, PLAINTEXTKEY_BLOB, m_nAlgId, m_nKeyFlags, pbKey, pbKey.length, abyNDKeyHandle);
				break;
		}
		
		if (0 != nRetVal)
		{
			Log.LogErrorMessage("   Failed to get HSM key(symmetric). Obj: " + m_szKeyId + " nGenerate: " + nGenerate + " Error: " + nRetVal, "ND_SymKey.InitializeSymKey");
			
			clSession.Dispose();
			
			throw new ProviderException("Failed to get HSM key(symmetric). Obj: " + m_szKeyId + " Error: (" + nRetVal + ") " + TacNDJavaLib.J_DGetErrorString_Static(nRetVal));
		}
		
		clNDLibWrapClient.J_DDestroyKey(abyNDKeyHandle, 0);
		
		clSession.Dispose();
		
		Log.LogDebugMessage("return[void]", "ND_SymKey.InitializeSymKey");
	}

	public String getAlgorithm()
	{
		return getAlgorithmName();
	}

	public String getFormat()
	{
		return "RAW";
	}

	/**
	 * The exported key bytes, or null when the key is not exportable.
	 */
	public byte[] getEncoded()
	{
		Log.LogDebugMessage("[void]", "ND_SymKey.getEncoded");
		
		if (1 != (m_nKeyFlags & 1))
		{
			Log.LogDebugMessage("return[null] - Key is not exportable.", "ND_SymKey.getEncoded");
			return null;
		}
		
		NDSession clSession = getSession();
		TacNDJavaLib clNDLibWrapClient = new TacNDJavaLib();
		int [] nRetVal = {0};
		byte abyExpKey[] = null;
		
		byte abyNDKeyHandle[] = JCAHsmUtils.getKeyHandle(clSession.getSession(), m_szKeyId);
		
		abyExpKey = clNDLibWrapClient.J_DExportKey(abyNDKeyHandle, null, PLAINTEXTKEY_BLOB, 0, nRetVal);
		
		JCAHsmUtils.freeKeyHandle(abyNDKeyHandle);
		
		clSession.Dispose();
		
		if (0 != nRetVal[0])
		{
			Log.LogErrorMessage("   Failed to export HSM key (symmetric). Obj: " + m_szKeyId + " J_DExportKey: " + nRetVal[0], "ND_SymKey.getEncoded");
			
			throw new ProviderException("Failed to export HSM key (symmetric). Obj: " + m_szKeyId + " J_DExportKey: Error: (" + nRetVal[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nRetVal[0]));
		}
		
		Log.LogDebugMessage("return size(" + abyExpKey.length + ")", "ND_SymKey.getEncoded");
		
		return abyExpKey;
	}

	@Override
	public void finalize()
	{
		Log.LogDebugMessage("[void]", "ND_SymKey.finalize");
		
		// Only keys with m_Remove set to 32 are deleted, as the generators and factories set it.
		if (32 == m_Remove)
		{
			NDSession clSession = getSession();
			int nRetVal = new TacNDJavaLib().J_DRemoveObj(clSession.getSession(), m_szKeyId);
			clSession.Dispose();
			
			if (0 != nRetVal)
			{
				Log.LogErrorMessage("   Failed to remove HSM key(symmetric). Obj: " + m_szKeyId + " J_DRemoveObj: " + nRetVal, "ND_SymKey.finalize");
			}
		}
		
		Log.LogDebugMessage("return[void]", "ND_SymKey.finalize");
	}
}
