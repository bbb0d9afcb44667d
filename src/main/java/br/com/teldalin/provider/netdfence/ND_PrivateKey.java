package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.security.ProviderException;

/**
 * Base for private keys held in the HSM. The private key material is never kept here, only its id,
 * algorithm, flags, read lock state and the exported public key.
 */
public class ND_PrivateKey extends ND_HSMObject
{
	private static final long serialVersionUID = -312458153741884841L;
	
	/**
	 * Values for nGenerate in InitializePrivateKey. Any other value matches neither switch case.
	 */
	public static final int GENERATE_NEW_KEY = 1;
	public static final int LOAD_EXISTING_KEY = 2;
	
	//Holds the public key
	protected byte[] m_Pubkey;
	
	//Read lock state: true when the HSM does not let the private key be exported
	protected boolean m_IsReadLocked;
	
	/**
	 * Gets the public key.
	 * @return Public key encoded into a binary.
	 */
	public byte[] getEncodedPublicKey() 
	{
		// Returns the stored array itself, not a copy. It is null until InitializePrivateKey has
		// run.
		return m_Pubkey;
	}

	/**
	 * Loads an existing private key, reading its parameters from the HSM key handle.
	 * @param szKeyId - Unique key identifier.
	 */
	protected void InitializePrivateKey(String szKeyId)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId, "ND_PrivateKey.InitializePrivateKey");
		
		// Passing true means the zero algorithm and flags given here are replaced by the values
		// read from the key handle.
		InitializePrivateKey(szKeyId, 0, 0, ND_PrivateKey.LOAD_EXISTING_KEY, true);
		
		Log.LogDebugMessage("return[void]", "ND_PrivateKey.InitializePrivateKey");
	}
	
	/**
	 * Initializes a private key object.
	 * @param szKeyId - Unique key identifier.
	 * @param nAlgId - The key algorithm.
	 * @param nKeyFlags - Key flags.
	 * @param nGenerate - If to generate a new key or load an existing key.
	 */
	protected void InitializePrivateKey(String szKeyId, int nAlgId, int nKeyFlags, int nGenerate)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId + " nAlgId: " + nAlgId + " nKeyFlags: " + nKeyFlags + " nGenerate: " + nGenerate, "ND_PrivateKey.InitializePrivateKey");
		
		// Passing false keeps the caller's algorithm and flags even when loading an existing key.
		// Only the read lock comes from the handle.
		InitializePrivateKey(szKeyId, nAlgId, nKeyFlags, nGenerate, false);
		
		Log.LogDebugMessage("return[void]", "ND_PrivateKey.InitializePrivateKey");
	}
	
	/**
	 * Initializes a private key object.
	 * <br><b>NOTE</b><br>
	 * The key handle is used to export the public key
	 * @param szKeyId - Unique key identifier.
	 * @param nAlgId - The key algorithm.
	 * @param nKeyFlags - Key flags.
	 * @param nGenerate - If to generate a new key or load an existing key.
	 * @param bInitFromHandle - If to read flags and algorithm from the loaded key handle.
	 */
	protected void InitializePrivateKey(String szKeyId, int nAlgId, int nKeyFlags, int nGenerate, boolean bInitFromHandle)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyId + " nAlgId: " + nAlgId + " nKeyFlags: " + nKeyFlags + " nGenerate: " + nGenerate + " loadKeyParams: " + bInitFromHandle, "ND_PrivateKey.InitializePrivateKey");
		
		// Single-element array because J_DExportKey returns the key bytes and reports its status
		// through this array.
		int [] nRetVal = {0};
		NDSession clSession;
		TacNDJavaLib clNDLibWrapClient;

		clSession = getSession();
		clNDLibWrapClient = new TacNDJavaLib();
				
		// Filled by J_DGenerateKey or J_DGetUserKey, then used for the public key export and
		// destroyed at the end.
		byte abyNDKeyHandle[] = new byte[8];
		
		//Application specified key
		m_szKeyId = szKeyId;
		//Key algorithm
		m_nAlgId = nAlgId;

		//Get the library settings bag
		ConfigurationBag oConfigurationBaginstance = ConfigurationBag.getInstance();
		//Flag 1 marks the key as exportable
		m_nKeyFlags = nKeyFlags | (oConfigurationBaginstance.isCreateExportableAsymKeys() ? 1 : 0);
		
		switch (nGenerate)
		{
			case ND_PrivateKey.GENERATE_NEW_KEY:
				Log.LogDebugMessage("   Generate key...", "ND_PrivateKey.InitializePrivateKey");
				
				nRetVal[0] = clNDLibWrapClient.J_DGenerateKey(clSession.getSession(), m_szKeyId, m_nAlgId, m_nKeyFlags, abyNDKeyHandle);
				
				if (0 != nRetVal[0])
				{
					Log.LogErrorMessage("   Failed to generate key(private). Obj: " + m_szKeyId + " J_DGenerateKey: " + nRetVal[0], "ND_PrivateKey.InitializePrivateKey");
					
					// Every failure path disposes the session before throwing, because the session
					// obtained here is never handed back to the caller.
					clSession.Dispose();
					
					throw new ProviderException("Failed to generate key(private). Obj: " + m_szKeyId + " J_DGenerateKey:  Error: (" + nRetVal[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nRetVal[0]));
				}
				
				//Read locked unless the exportable flag is set
				m_IsReadLocked = (m_nKeyFlags & 1) != 1;
				
				break;
				
			case ND_PrivateKey.LOAD_EXISTING_KEY:
				Log.LogDebugMessage("Get user key...", "ND_PrivateKey.InitializePrivateKey");
				
				nRetVal[0] = clNDLibWrapClient.J_DGetUserKey(clSession.getSession(), m_szKeyId, 0, abyNDKeyHandle);
				
				if (0 != nRetVal[0])
				{
					Log.LogErrorMessage("   Failed to get HSM user key(private). Obj: " + m_szKeyId + " J_DGetUserKey: " + nRetVal[0], "ND_PrivateKey.InitializePrivateKey");
					
					clSession.Dispose();
					
					throw new ProviderException("Failed to get HSM user key(private). Obj: " + m_szKeyId + " J_DGetUserKey:   Error: (" + nRetVal[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nRetVal[0]));
				}
				
				//Set it as readonly based on the obj handle
				try
				{
					// A ProviderException from reading the handle is caught only to dispose the
					// session, then rethrown unchanged.
					m_IsReadLocked = JCAHsmUtils.isReadLocked(abyNDKeyHandle);
						
					if(bInitFromHandle)
					{
						// Rebuilds the flags from the handle: 4 when temporary, plus 1 unless read
						// locked. For example, a temporary unlocked key gives 5.
						m_nKeyFlags = JCAHsmUtils.isTemporary(abyNDKeyHandle) ? 4 : 0;
						m_nKeyFlags |= m_IsReadLocked ? 0 : 1;
						
						m_nAlgId = JCAHsmUtils.getAlgId(abyNDKeyHandle);
					}
				}
				catch(ProviderException pe)
				{
					clNDLibWrapClient.J_DDestroyKey(abyNDKeyHandle, 0);
					clSession.Dispose();
					throw pe;
				}
				
				break;
		}
		
		//Public key export format, changed when the subject public key setting is on
		int nPbExpMode = 8;
		
		if (oConfigurationBaginstance.isM_bExportSubjectPublicKey())
		{
			nPbExpMode = 2;
		}
		
		//Now we export the public key
		m_Pubkey = clNDLibWrapClient.J_DExportKey(abyNDKeyHandle, null, nPbExpMode, 0, nRetVal);
		
		if (0 != nRetVal[0])
		{
			Log.LogErrorMessage("   Failed to export public key. J_DExportKey: " + nRetVal[0], "ND_PrivateKey.InitializePrivateKey");
			
			clNDLibWrapClient.J_DDestroyKey(abyNDKeyHandle, 0);
			clSession.Dispose();
			
			throw new ProviderException("Failed to export public key. J_DExportKey: Error: (" + nRetVal[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nRetVal[0]));
		}
		
		// Only the handle is released here. Deleting the stored key is done separately through
		// removeKey.
		clNDLibWrapClient.J_DDestroyKey(abyNDKeyHandle, 0);
		
		clSession.Dispose();
		
		Log.LogDebugMessage("return[void]", "ND_PrivateKey.InitializePrivateKey");
	}
	
	/**
	 * Deletes the HSM object named by m_szKeyId through the given session, without disposing it.
	 * Returns the library status, where nonzero is a failure.
	 */
	public int removeKey(NDSession session)
	{	
		TacNDJavaLib clNDLibWrapClient = new TacNDJavaLib();
		int nRetVal = clNDLibWrapClient.J_DRemoveObj(session.getSession(), this.m_szKeyId);
		Log.LogDebugMessage("   J_DRemoveObj: " + nRetVal + " Obj: " + this.m_szKeyId, "ND_PrivateKey.finalize");
		
		return nRetVal;
	}
	
	public int removeKey()
	{
		NDSession clSession = getSession();
		int nRetVal = removeKey(clSession);
		clSession.Dispose();
		return nRetVal;
	}
	
	@Override
	public void finalize()
	{
		Log.LogDebugMessage("[void]", "ND_PrivateKey.finalize");
	
		// Only keys with m_Remove set to 32 are deleted, as ND_RSAKeyPairGenerator sets for the
		// pairs it creates. A failed removal is only logged and nothing is thrown.
		if (32 == m_Remove)
		{
			int nRetVal = removeKey();
			
			if (0 != nRetVal)
			{
				Log.LogErrorMessage("   Failed to remove HSM key(private). Obj: " + m_szKeyId + " J_DRemoveObj: " + nRetVal + " Obj: " + this.m_szKeyId, "ND_PrivateKey.finalize");
			}
		}
		
		Log.LogDebugMessage("return[void]", "ND_PrivateKey.finalize");
	}
	
	
	protected byte[] getEncodedPkcs8()
	{
		Log.LogDebugMessage("[void]", "ND_PrivateKey.getEncodedPkcs8");
		
		// A read locked key gives an empty array instead of an exception. getEncoded passes that
		// on to mean not exportable.
		if (m_IsReadLocked)
		{
			Log.LogDebugMessage("return[zero byte array] - Key is not exportable.", "ND_PrivateKey.getEncodedPkcs8");
			return new byte[0];
		}
			
		NDSession clSession;
		TacNDJavaLib clNDLibWrapClient;

		clSession = this.getSession();
		clNDLibWrapClient = new TacNDJavaLib();
		
		int [] nRetVal = new int[1];
		
		// Exports by key id within the session, so unlike getEncodedPkcs1 no key handle is needed.
		byte abyExpKey[] = clNDLibWrapClient.J_DPKCS8ExportKey(clSession.getSession(), m_szKeyId, null, nRetVal);
		
		//Error 5012 is tolerated
		if (0 != nRetVal[0] && 5012 != nRetVal[0])
		{
			Log.LogErrorMessage("   Failed to export HSM key (private). Obj: " + this.m_szKeyId + " J_DPKCS8ExportKey: " + nRetVal[0], "ND_PrivateKey.getEncodedPkcs8");
			
			clSession.Dispose();
			
		    throw new ProviderException("Failed to export HSM key (private). Obj: " + this.m_szKeyId + " J_DPKCS8ExportKey:  Error: (" + nRetVal[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nRetVal[0]));
		}
		
		clSession.Dispose();
		
		Log.LogDebugMessage("return size(" + abyExpKey + ")", "ND_PrivateKey.getEncodedPkcs8");
		
		// With 5012 the returned array is passed on as is. getEncoded turns null or empty into an
		// empty array.
		return abyExpKey;
	}
	
	
	protected byte[] getEncodedPkcs1()
	{
		Log.LogDebugMessage("[void]", "ND_PrivateKey.getEncodedPkcs1");
		
		if (m_IsReadLocked)
		{
			Log.LogDebugMessage("return[zero byte array] - Key is not exportable.", "ND_PrivateKey.getEncodedPkcs1");
			return new byte[0];
		}
			
		NDSession clSession;
		TacNDJavaLib clNDLibWrapClient;

		clSession = getSession();
		clNDLibWrapClient = new TacNDJavaLib();
		
		int [] nRetVal = {0};
		
		byte[] abyNDKeyHandle = new byte[8];
		
		nRetVal[0] = clNDLibWrapClient.J_DGetUserKey(clSession.getSession(), m_szKeyId, 0, abyNDKeyHandle);
		
		if (0 != nRetVal[0])
		{
			Log.LogErrorMessage("   Failed to get user HSM key(private). Obj: " + m_szKeyId + " J_DGetUserKey: " + nRetVal[0], "ND_PrivateKey.InitializePrivateKey");
			
			clSession.Dispose();
			
			throw new ProviderException("Failed to get user HSM key(private). Obj: " + m_szKeyId + " J_DGetUserKey:  Error: (" + nRetVal[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nRetVal[0]));
		}

		// Same export call as for the public key, but with mode 1.
		byte abyExpKey[] = clNDLibWrapClient.J_DExportKey(abyNDKeyHandle, null, 1, 0, nRetVal);
		
		if (0 != nRetVal[0])
		{
			Log.LogErrorMessage("   Failed to export HSM key (private). J_DExportKey: " + nRetVal[0], "ND_PrivateKey.getEncodedPkcs1");
			
			clNDLibWrapClient.J_DDestroyKey(abyNDKeyHandle, 0);
			clSession.Dispose();
			
		    throw new ProviderException("Failed to export HSM key (private). J_DExportKey: Error: (" + nRetVal[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nRetVal[0]));
		}
		
		clNDLibWrapClient.J_DDestroyKey(abyNDKeyHandle, 0);
		
		clSession.Dispose();
		
		Log.LogDebugMessage("return size(" + abyExpKey.length + ")", "ND_PrivateKey.getEncodedPkcs1");
		
		return abyExpKey;
	}
}
