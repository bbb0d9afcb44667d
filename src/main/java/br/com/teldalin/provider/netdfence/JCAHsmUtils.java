package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.security.Key;
import java.security.ProviderException;

/**
 * Helper class for dealing with the HSM API
 */
public class JCAHsmUtils {
	public final static int MAX_GEN_KEY_RETRIES = 6;
	
	/**
	 * Cath is the key we are dealing with is a DINAMO key
	 * @param key - key to be checked for
	 * @return boolean - is Dinamo key
	 */
	public static boolean isHsmObject(Key key)
	{	
		//check if key is from Dinamo
		if(key instanceof ND_HSMObject)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Import Asymmetric Key Into HSM and returning HSM key handle
	 * 
	 * @param byContainerHandleP - Container handle
	 * @param byKEKHandleP - key handle for protect key during importation
	 * @param nAlgIDP - algorith id
	 * @param nParamIDP - parameter id
	 * @param byKeyBufferP - key buffer to be imported
	 * @return key name
	 */
	public static String importNamedPrivateKey(byte[] byContainerHandleP,
			byte[] byKEKHandleP, int nAlgIDP, int nParamIDP, byte[] byKeyBufferP)
	{	
		TacNDJavaLib nLib = new TacNDJavaLib();
		
		Log.LogDebugMessage("   IMPORT_NEW_KEY.", "JCAHsmUtils.importNamedPrivateKey");
		
		//
		//import key into HSM,
		//
		int nStatus = 0;
		
    	String strKeyNamePriv = new StringUtil().GenRandKeyNameString("NDJCA ASYM");
		
		for(int i=0; i<MAX_GEN_KEY_RETRIES; i++)
		{
			Log.LogDebugMessage("   import new key retry("  + i + ")", "JCAHsmUtils.importNamedPrivateKey");
			
			byte[] hObjectP = new byte[8];
			
			nStatus = nLib.J_DImportKey(byContainerHandleP, strKeyNamePriv,  byKEKHandleP,
					1, nAlgIDP, nParamIDP, byKeyBufferP, byKeyBufferP.length, hObjectP);
			
			nLib.J_DDestroyKey(hObjectP,0);
			
			//5022: retry with another name, any other status ends the loop
			if(5022 != nStatus)
			{
				break;
			}
			strKeyNamePriv = new StringUtil().GenRandKeyNameString("NDJCA ASYM" + i);
		}
		
		if(0 != nStatus)
		{
			Log.LogErrorMessage("   Failed to import asymmetric key: " + strKeyNamePriv + "J_DImportKey: " + nStatus, "JCAHsmUtils.importNamedPrivateKey");
			throw new ProviderException("Failed to import asymmetric key: " + strKeyNamePriv + ". Error: (" + nStatus + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus));
		}
		
		return strKeyNamePriv;
	}
	
	/**
	 * Exports Private Key from HSM
	 * 
	 * @param byKeyHandleP - handle for the key to be exported
	 * @param hKEKHandleP - key handle for protect key during exportation
	 * @return exported key blob
	 */
	public static byte[] exportPrivateKey(byte[] byKeyHandleP, byte[] hKEKHandleP)
	{	
		Log.LogDebugMessage("   Export private key.", "JCAHsmUtils.exportPrivateKey");
		
		TacNDJavaLib nLib = new TacNDJavaLib();

		//
		//Export key from HSM
		//
		int nStatusArr[] = new int[1];
		byte [] pbyKeyBlobPriv = nLib.J_DExportKey(byKeyHandleP, hKEKHandleP, 0x00000001, 0, nStatusArr);
		if(0 != nStatusArr[0])
		{
			Log.LogErrorMessage("   Failed to export private key. J_DExportKey: " + nStatusArr[0], "JCAHsmUtils.exportPrivateKey");
			throw new ProviderException("Failed to export public key. J_DExportKey: Error: (" + nStatusArr[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatusArr[0]));
		}
		
		return pbyKeyBlobPriv;
	}

	
	/**
	 * Gets Handle key in HSM by key name
	 * 
	 * @param byContainerHandleP - Container handle
	 * @param strKeyNameP - key name
	 * @return handle key for strKeyNameP
	 */
	public static byte[] getKeyHandle(byte[] byContainerHandleP, String strKeyNameP)
	{
		byte[] hHandleKey = new byte[8];
		int nStatus = 0;
		TacNDJavaLib nLib = new TacNDJavaLib();
		
		nStatus = nLib.J_DGetUserKey(byContainerHandleP, strKeyNameP, 0 , hHandleKey);
		
		if(0 != nStatus)
		{
			Log.LogErrorMessage("   J_DGetUserKey: " + nStatus, "JCAHsmUtils.getKeyHandle");
			throw new ProviderException("Failed to get key handle. Error: (" + nStatus + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus));
		}
		
		return hHandleKey;
	}

	/**
	 * Free key handle
	 * 
	 * @param byKeyHandleP - key handle to be freed
	 */
	public static void freeKeyHandle(byte[] byKeyHandleP)
	{
		TacNDJavaLib nLib = new TacNDJavaLib();
		nLib.J_DDestroyKey(byKeyHandleP,0);
	}	

	/**
	 * Check if key is read lock
	 * 
	 * @param byKeyHandleP - key handle to be checked
	 * @return boolean - is key handle lock
	 */
	public static boolean isReadLocked(byte[] byKeyHandleP)
	{
		return getKeyBoolParam(byKeyHandleP, 7, "DKP_READ_LOCK");
	}

	/**
	 * Check if key is temporary
	 * 
	 * @param byKeyHandleP - key handle to be checked
	 * @return boolean - is key handle temporary
	 */
	public static boolean isTemporary(byte[] byKeyHandleP)
	{
		return getKeyBoolParam(byKeyHandleP, 10, "DKP_TEMPORARY_KEY");
	}

	
	/**
	 * Check if key is blocked
	 * 
	 * @param byKeyHandleP - key handle to be checked
	 * @return boolean - is key handle blocked
	 */
	public static boolean isBlocked(byte[] byKeyHandleP)
	{
		return getKeyBoolParam(byKeyHandleP, 12, "DKP_BLOCKED");
	}
	
	
	/**
	 * Get key infos
	 * 
	 * @param byKeyHandleP - key handle to be inquired for
	 * @return key infos
	 */
	private static boolean getKeyBoolParam(byte[] byKeyHandleP, int nParamIdP, String strParamNameP)
	{
		TacNDJavaLib nLib = new TacNDJavaLib();
		
		//Query boolean key parameter
		boolean[] nParamValue = new boolean[1];
		int[] nStatus = new int[1];
		nLib.J_DGetKeyParam(byKeyHandleP, nParamIdP, null, null, null, nParamValue, 0, nStatus);
		
		if(0 != nStatus[0])
		{
			Log.LogErrorMessage("   Failed to get key param(" + strParamNameP + "). J_DGetKeyParam: " + nStatus[0], "JCAHsmUtils.isReadLocked");
			throw new ProviderException("Failed to get key param(" + strParamNameP + "). J_DGetKeyParam: Error: (" + nStatus[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus[0]));
		}
		
		return nParamValue[0];
	}
	
	
	/**
	 * Get Algorithm Id
	 * 
	 * @param byKeyHandleP - key handle to be inquired for
	 * @return algorithm id
	 */
	public static int getAlgId(byte[] byKeyHandleP)
	{
		return getKeyIntParam(byKeyHandleP, 1, "DKP_ALGID");
	}
	
	
	/**
	 * Get key infos
	 * 
	 * @param byKeyHandleP - key handle to be inquired for
	 * @return key infos
	 */
	private static int getKeyIntParam(byte[] byKeyHandleP, int nParamIdP, String strParamNameP)
	{
		TacNDJavaLib nLib = new TacNDJavaLib();
		
		//Query integer key parameter
		int[] nParamValue = new int[1];
		int[] nStatus = new int[1];
		nLib.J_DGetKeyParam(byKeyHandleP, nParamIdP, null, null, nParamValue, null, 0, nStatus);
		
		if(0 != nStatus[0])
		{
			Log.LogErrorMessage("   Failed to get key param(" + strParamNameP + "). J_DGetKeyParam: " + nStatus[0], "JCAHsmUtils.isReadLocked");
			throw new ProviderException("Failed to get key param(" + strParamNameP + "). J_DGetKeyParam: Error: (" + nStatus[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(nStatus[0]));
		}
		
		return nParamValue[0];
	}	
	
	
	
}
