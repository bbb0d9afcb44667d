/*
 * Represents an RSA private key kept on the HSM and referred to by name; the object holds that
 * name, the algorithm identifier, the flags and an export of the public key. Construction opens a
 * session, either generates the key or looks up an existing user key by name, exports the public
 * part through the resulting handle, then destroys the handle and disposes the session. finalize
 * removes the named object when m_Remove is 32.
 */
package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * <b>Class ND_RSAPrivateKey</b><br>
 *
 * <p><b>Overview:</b><br>
 *    This class implements RSA algorithm with private keys.</p>
 */
public class ND_RSAPrivateKey extends ND_HSMObject implements RSAPrivateKey, Serializable
{
	/** default serial universal id */
	public static final long	serialVersionUID	= 20740312876552760L;
	/** the public key */
	private byte[]				m_Pubkey;

    /**
     * Creates a new instance of RSAPrivateKey
     *
     * @param szKeyName the name for the RSA key
     * @param nAlgId the algorithm identifier of the RSA key
     * @param nKeyFlags the flags for the RSA key
	 */
	public ND_RSAPrivateKey(String szKeyName, int nAlgId, int nKeyFlags)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyName +
			"nAlgId: " + nAlgId + "nKeyFlags: " + nKeyFlags ,
			"ND_RSAPrivateKey.ND_RSAPrivateKey");
		InitializePrivateKey(szKeyName, nAlgId, nKeyFlags, 1);
		Log.LogDebugMessage("return[void]: ","ND_RSAPrivateKey.ND_RSAPrivateKey");
	}

	/**
	 * nGenerate chooses the path: 1 generates a new key, 2 looks up an existing user key by name,
	 * and any other value goes straight to the export step.
	 */
	public ND_RSAPrivateKey(String szKeyName, int nAlgId, int nKeyFlags, int nGenerate)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyName +
			"nAlgId: " + nAlgId +
			"nKeyFlags: " + nKeyFlags +
			"nGenerate: " + nGenerate,
			"ND_RSAPrivateKey.ND_RSAPrivateKey");
		InitializePrivateKey(szKeyName, nAlgId, nKeyFlags, nGenerate);
		Log.LogDebugMessage("return[void]: ","ND_RSAPrivateKey.ND_RSAPrivateKey");
	}

	private void InitializePrivateKey(String szKeyName, int nAlgId, int nKeyFlags, int nGenerate)
	{
		Log.LogDebugMessage("szKeyName: " + szKeyName +
			"nAlgId: " + nAlgId +
			"nKeyFlags: " + nKeyFlags +
			"nGenerate" + nGenerate , "ND_RSAPrivateKey.InitializePrivateKey");

		// Each initialization opens its own session, and every path below disposes it before
		// returning.
		NDSession	ndSession = new NDSession();
		TacNDJavaLib	ndFence = new TacNDJavaLib();
		// hKey receives the 8-byte handle from the generate or lookup call; pnRet is a one-element
		// array so J_DExportKey can report its status while returning the key bytes.
		byte[]		hKey	= new byte[8];
		int[]		pnRet	= new int[1];

		// The fields are set before any device call, so a failed initialization still leaves the
		// name and identifier in place.
		m_szKeyId	  = szKeyName;
		m_nAlgId	  = nAlgId;
		m_nKeyFlags	  = nKeyFlags;

		switch (nGenerate)
		{
			// Generate key
		case 1:
			Log.LogDebugMessage("   Generate key...","ND_RSAPrivateKey.InitializePrivateKey");
			pnRet[0] = ndFence.J_DGenerateKey(ndSession.getSession(),m_szKeyId,m_nAlgId,m_nKeyFlags,hKey );
			// On failure the method returns without exporting and the constructor does not throw;
			// m_Pubkey stays null, so getM_Pubkey later throws NullPointerException, which
			// generateKeyPair turns into a ProviderException.
			if (pnRet[0] != 0)
			{
				Log.LogErrorMessage("   J_DGenerateKey: " + pnRet[0],"ND_RSAPrivateKey.InitializePrivateKey");
				ndSession.Dispose();
				return;
			}
			break;
			// Get user key
		case 2:
			Log.LogDebugMessage("Get user key...","ND_RSAPrivateKey.InitializePrivateKey");
			// The lookup goes by m_szKeyId alone and fills hKey just as generation does.
			pnRet[0] = ndFence.J_DGetUserKey(ndSession.getSession(),m_szKeyId,0,hKey );
			if (pnRet[0] != 0)
			{
				Log.LogErrorMessage("   J_DGetUserKey: " + pnRet[0],"ND_RSAPrivateKey.InitializePrivateKey");
				ndSession.Dispose();
				return;
			}
			break;
		default:
			break;
		}
		// get RSA public key
		m_Pubkey = ndFence.J_DExportKey(
		  hKey,
		  null,
		  2,
		  0,
		  pnRet );
		// An export failure is only logged; the method goes on to destroy the handle.
		if( pnRet[0] != 0 )
		{
			Log.LogErrorMessage("   J_DExportKey: " + pnRet[0],"ND_RSAPrivateKey.InitializePrivateKey");
			ndSession.Dispose();
		}
		// destroy key
		ndFence.J_DDestroyKey(hKey, 0);
		ndSession.Dispose();
		Log.LogDebugMessage("return[void]","ND_RSAPrivateKey.InitializePrivateKey");
	}


	/**
	 * The RSA private object will be removed from the HSM on finalize, if m_Remove is 32.
	 */
	public void finalize()
	{
		Log.LogDebugMessage("[void]", "ND_RSAPrivateKey.finalize");
		TacNDJavaLib ndFence = new TacNDJavaLib();

		// Only objects marked with 32, as the RSA key pair generator marks its keys, are removed;
		// any other object keeps the 0 set by ND_HSMObject and is left alone. Removal opens a
		// fresh session because none is kept between calls.
		if( 32 == m_Remove )
		{
			NDSession ndSession = new NDSession();
			int nRet = ndFence.J_DRemoveObj( ndSession.getSession(), m_szKeyId );
			// A removal error is only logged, so finalize never throws because of it.
			if( nRet != 0 )
			{
				Log.LogErrorMessage( "   J_DRemoveObj: " + nRet, "ND_RSAPrivateKey.finalize" );
			}
			ndSession.Dispose();
		}
		
		Log.LogDebugMessage("return[void]", "ND_RSAPrivateKey.finalize");
	}

	public int getKeySize()
	{
		Log.LogDebugMessage("[void]","ND_RSAPrivateKey.getKeySize");
		// The size comes from the identifier table in ND_HSMObject and is in bytes: identifier 5
		// gives 128, 11 gives 512, and an unknown identifier gives 0.
		Log.LogDebugMessage("return: " + getKeySize( m_nAlgId ),"ND_RSAPrivateKey.getKeySize");
		return getKeySize( m_nAlgId) ;
	}

	protected final byte[] getM_Pubkey ()
	{
		Log.LogDebugMessage("[void]","ND_RSAPrivateKey.getM_Pubkey");
		Log.LogDebugMessage("return(size): " + m_Pubkey.length,"ND_RSAPrivateKey.getM_Pubkey");
		// This returns the field's array itself, so the public key built from it holds the same
		// bytes.
		return m_Pubkey;
	}

	public BigInteger getPrivateExponent ()
	{
		Log.LogDebugMessage("[void]","ND_RSAPrivateKey.getPrivateExponent");
		byte[] byExponent = new byte[1];
		Log.LogDebugMessage("   Not implemented!!","ND_RSAPrivateKey.getPrivateExponent");
		return new BigInteger(byExponent) ;
	}

	public String getAlgorithm()
	{
		Log.LogDebugMessage("[void]","ND_RSAPrivateKey.getAlgorithm");
		Log.LogDebugMessage("return: RSA","ND_RSAPrivateKey.getAlgorithm");
		return "RSA";
	}

	public byte[] getEncoded()
	{
		Log.LogDebugMessage("[void]","ND_RSAPrivateKey.getEncoded");
		byte[] byZero = new byte[1];
		Log.LogDebugMessage("   Not implemented!!","ND_RSAPrivateKey.getEncoded");
		Log.LogDebugMessage("return(size): " + byZero.length,"ND_RSAPrivateKey.getEncoded");
		return byZero;
	}

	public String getFormat()
	{
		Log.LogDebugMessage("[void]","ND_RSAPrivateKey.getFormat");
		Log.LogDebugMessage("return: PKCS#1","ND_RSAPrivateKey.getFormat");
		return "PKCS#1";
	}

	public BigInteger getModulus()
	{
		Log.LogDebugMessage("[void]","ND_RSAPrivateKey.getModulus");
		byte[] byModulo = new byte[1];
		Log.LogDebugMessage("   Not implemented!!","ND_RSAPrivateKey.getModulus");
		return new BigInteger( byModulo );
	}
}
