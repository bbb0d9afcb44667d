package br.com.teldalin.provider.netdfence;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * @class BaseKeyFactory : Basic implementation of the KeyFactorySpi 
 *			   functionality.
 * @brief This base class implements the Key Factory engine Service
 *        Provider Interface. Only key translation into an HSM symmetric
 *	  key is implemented.
 */

public class BaseKeyFactory extends KeyFactorySpi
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

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
					throws InvalidKeySpecException
		{
		Log.LogDebugMessage("Not implemented!!",
					"BaseKeyFactory.engineGeneratePrivate");
		Log.LogDebugMessage("return[null]",
				"BaseKeyGenerator.engineGeneratePrivate");
		return null;
		}

	protected PublicKey engineGeneratePublic(KeySpec keySpec)
					throws InvalidKeySpecException
		{
		Log.LogDebugMessage("Not implemented!!",
					"BaseKeyFactory.engineGeneratePublic");
		Log.LogDebugMessage("return[null]",
				"BaseKeyGenerator.engineGeneratePublic");
		return null;
		}

	protected KeySpec engineGetKeySpec(Key key, Class keySpec)
					throws InvalidKeySpecException
		{
		Log.LogDebugMessage("Not implemented!!",
					"BaseKeyFactory.engineGetKeySpec");

		if(key!=null)
			{
			Log.LogDebugMessage("Key algorithm: "+key.getAlgorithm(),
					"BaseKeyFactory.engineGetKeySpec");
			Log.LogDebugMessage("Key format: "+key.getFormat(),
					"BaseKeyFactory.engineGetKeySpec");
			}

		Log.LogDebugMessage("return[null]",
					"BaseKeyGenerator.engineGetKeySpec");
		return null;
		}

	/**
	 * Imports the raw bytes of any key as an ND_SymKey. The family comes from m_AlgId and the
	 * exact variant from the encoded length. The key's own algorithm name is only logged.
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
		{
		
		ND_SymKey symkey;
		StringUtil sUtil = new StringUtil();


		Log.LogDebugMessage("Importing key "+key.getAlgorithm()+
				    "to HSM format.",
				    "BaseKeyFactory.engineTranslateKey");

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
						"BaseKeyFactory.engineTranslateKey");

			throw new InvalidKeyException( 
						"Invalid key lenght. "+
						"Key Alg: "+key.getAlgorithm()+
						"Key lenght: "+
						key.getEncoded().length);
			}

		// m_AlgId has already been narrowed to match the byte length. For example, 16 bytes with
		// the default 3 produce id 2.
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
				    	"BaseKeyFactory.engineTranslateKey");
	
		return symkey;
		}

	/**
	 * Maps the encoded key length in bytes to an id within the current family and stores it in
	 * m_AlgId. 3DES: 16 → 2, 24 → 3. AES: 16 → 7, 24 → 8, 32 → 9. Returns false, leaving m_AlgId
	 * unchanged, for any other length and for any id not listed.
	 */
	protected boolean UpdateAlgIdByKeySize(int nKeySize)
		{
		Log.LogDebugMessage("arg0: "+nKeySize,
				    "BaseKeyFactory.UpdateAlgIdByKeySize");
		Log.LogDebugMessage("   m_AlgId: "+m_AlgId,
				    "BaseKeyFactory.UpdateAlgIdByKeySize");

		// The field is overwritten on success, so a later call starts from the narrowed id, which
		// stays in the same family.
		switch(m_AlgId)
			{
			/* DES : extended or restricted mode? */
			case 1: 		/* DES 56 bits  */
				{
				// DES, RC4 and id 91 accept exactly one length each and never change m_AlgId.
				if(nKeySize==8)
					return true;
				break;
				}

			/* 3DES : extended or restricted mode? */
			case 2: 		/* 3DES 112 bits */
			case 3:		/* 3DES 168 bits */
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
				    	"BaseKeyFactory.UpdateAlgIdByKeySize");
				return false;
				}

			/* AES : extended or restricted mode? */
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
				    	"BaseKeyFactory.UpdateAlgIdByKeySize");
				return false;
				}

			case 10: 		/* RC4 */
				{
				if(nKeySize==16)
					return true;
				break;
				}

			case 91: 	/* Rijndael 192 bits*/
				{
				if(nKeySize==24)
					return true;
				break;
				}
			}
		Log.LogDebugMessage("Invalid key size.",
				    "BaseKeyFactory.UpdateAlgIdByKeySize");
		return false;
		}
	}
