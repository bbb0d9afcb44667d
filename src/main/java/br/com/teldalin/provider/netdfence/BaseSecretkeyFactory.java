package br.com.teldalin.provider.netdfence;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Only engineTranslateKey does work here. It imports a secret key's raw bytes into an ND_SymKey
 * whose algorithm id follows from m_AlgId and the key length in bytes.
 */
public class BaseSecretkeyFactory extends SecretKeyFactorySpi
	{
	/*
	 * @param m_AlgId : Keeps an int with AlgID. Used to specify what symmetric
	 *                  algorithm to use in Initialize method. 
	 *		    Default is : 3 (3DES 168 bits)
	 */
	protected int m_AlgId = 3;
	
	/*	
	 * @param m_KeyFlags : Keeps an int with key flags of a key. Used to 	
	 *			       specify what key to get from HSM.
	 *		    Default is : 1.
	 */
	protected int m_KeyFlags = 1;

	/*
	 * @param m_IV : Keeps IV to encrypt/decrypt.
	 *
	 */
	private byte[] m_IV = null;


	protected SecretKey engineGenerateSecret(	KeySpec keySpec)
							throws InvalidKeySpecException
		{
		Log.LogDebugMessage("Not implemented!!",
					"BaseSecretkeyFactory.engineGenerateSecret");
		Log.LogDebugMessage("return[null]",
					"BaseSecretkeyFactory."+
					"engineGenerateSecret");
		return null;
		}

	protected KeySpec engineGetKeySpec(SecretKey key,
					Class keySpec)
					throws InvalidKeySpecException
		{
		Log.LogDebugMessage("Not implemented!!",
					"BaseSecretkeyFactory.engineGetKeySpec");

		if(key!=null)
			{
			Log.LogDebugMessage("Key algorithm: "+
						key.getAlgorithm(),
					"BaseSecretkeyFactory.engineGetKeySpec");
			Log.LogDebugMessage("Key format: "+
						key.getFormat(),
					"BaseSecretkeyFactory.engineGetKeySpec");
			}

		Log.LogDebugMessage("return[null]",
					"BaseSecretkeyFactory.engineGetKeySpec");
		return null;
		}

	protected SecretKey engineTranslateKey(SecretKey key) 
						throws InvalidKeyException
		{
		
		ND_SymKey symkey;
		StringUtil sUtil = new StringUtil();


		// key must not be null; its algorithm name is only logged, never checked.
		Log.LogDebugMessage("Importing key "+key.getAlgorithm()+
				    "to HSM format.",
				    "BaseSecretkeyFactory.engineTranslateKey");

		//
		// Update the alg ID based on the key size
		//
		if(!this.UpdateAlgIdByKeySize(key.getEncoded().length))
			{
			Log.LogErrorMessage(	"Exception: "+
						"Invalid key lenght. "+
						"Key Alg: "+key.getAlgorithm()+
						"Key lenght: "+
						key.getEncoded().length,
						"BaseSecretkeyFactory."+
						"engineTranslateKey");

			throw new InvalidKeyException( 
						"Invalid key lenght. "+
						"Key Alg: "+key.getAlgorithm()+
						"Key lenght: "+
						key.getEncoded().length);
			}
		
		Log.LogDebugMessage("keylen: "+
					key.getEncoded().length,
					"BaseSecretkeyFactory.engineTranslateKey");
		
		
		// m_AlgId is the id already narrowed to match the byte length. For example, a 32-byte key
		// with m_AlgId 7 becomes id 9.
		symkey = new ND_SymKey(	sUtil.GenRandKeyNameString
								("NDJCA SYMKEY"),
					m_AlgId,
					m_KeyFlags,
					m_IV,
					key.getEncoded(),
					ND_SymKey.IMPORT_KEY);
			
		symkey.m_Remove=32;
	 
		Log.LogDebugMessage("return HSM key(HSM key alg id):"+
					symkey.m_nAlgId,
				    	"BaseSecretkeyFactory."+
					"engineTranslateKey");
	
		return symkey;
		}

	/**
	 * Stores the id of the variant matching nKeySize bytes. 3DES: 16 → 2, 24 → 3. AES: 16 → 7, 24
	 * → 8, 32 → 9. DES (8), RC4 (16) and id 91 (24) accept one length and keep m_AlgId. Unknown
	 * ids and other lengths return false without changing m_AlgId.
	 */
	protected boolean UpdateAlgIdByKeySize(int nKeySize)
		{
		Log.LogDebugMessage("arg0: "+nKeySize,
				    "BaseSecretkeyFactory."+
				    "UpdateAlgIdByKeySize");
		Log.LogDebugMessage("   m_AlgId: "+m_AlgId,
				    "BaseSecretkeyFactory."+
				    "UpdateAlgIdByKeySize");

		// The field is overwritten on success, so the factory stays in the family of its starting
		// id across calls.
		switch(m_AlgId)
			{
			/* 
			 * DES : extended or restricted mode? 
			 */
			case 1: 		/* DES 56 bits  */
				{
				if(nKeySize==8)
					return true;
				break;
				}

			/* 
			 * 3DES : extended or restricted mode? 
			 */
			case 2: 		/* 3DES 112 bits*/
			case 3:		/* 3DES 168 bits*/
				{
				switch(nKeySize)
					{
					case 16:
						m_AlgId=
						2;
						return true;
					case 24:
						m_AlgId=
						3;
						return true;
					}
				Log.LogDebugMessage("Invalid key size.",
				    	"BaseSecretkeyFactory."+
					"UpdateAlgIdByKeySize");
				return false;
				}

			/* 
			 * AES : extended or restricted mode? 
			 */
			case 7: 		/* AES 128 bits*/
			case 8: 
			case 9: 
				{
				switch(nKeySize)
					{
					case 16:
						m_AlgId=7;
						return true;
					case 24:
						m_AlgId=8;
						return true;
					case 32:
						m_AlgId=9;
						return true;
					}
				Log.LogDebugMessage("Invalid key size.",
				    	"BaseSecretkeyFactory."+
					"UpdateAlgIdByKeySize");
				return false;
				}

			case 10: 		/* RC4 */
				{
				if(nKeySize==16)
					return true;
				break;
				}

			case 91: 	/*Rijndael 192 bits*/
				{
				if(nKeySize==24)
					return true;
				break;
				}
			}
		Log.LogDebugMessage("Invalid key size.",
				    "BaseSecretkeyFactory.UpdateAlgIdByKeySize");
		return false;
		}
	}
