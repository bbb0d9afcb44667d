package br.com.teldalin.provider.netdfence;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * @class BaseKeyGenerator : Basic implementation of the 
 * KeyGeneratorSpi funcionality.
 * 	   This class provides the Service Provider Interface (SPI) for the
 *	  javax.crypto.KeyGenerator Class. Keys are generated on the HSM and
 *	  returned encapsulated in a ND_SymKey object.
 */

public class BaseKeyGenerator extends KeyGeneratorSpi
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

	/*
	 * @param DES_REAL_LEN : DES keys do not use the entire byte for key
	 * material, thereby their effective length is 56 bits.
	 */

	private static final int DES_REAL_LEN=56;
	
	/*
	 * @param DES3_REAL_LEN : Effective lengths of 3DES keys, 112 bits for
	 * two-key and 168 bits for three-key 3DES. 
	 */

	private static final int DES3_112_REAL_LEN=112;
	private static final int DES3_168_REAL_LEN=168;
	
	/*
	 * @param ALG_DESX_REAL_LEN : Effective key length of 184 bits, also
	 *  accepted for 192 bits Rijndael keys.
	 */

	private static final int ALG_DESX_REAL_LEN=184;
	


	/* 
	 * engineGenerateKey() : 
	 * 	Generates a secret key on the HSM and returns it encapsulated
	 *	in a ND_SymKey object.
	 */

	protected SecretKey engineGenerateKey() 
		{
		// Uses m_AlgId as last set by engineInit(int, ...), or the default 3 if no size was given.
		// The IV is the one kept by engineInit(params, ...), or null if none was given.
		Log.LogDebugMessage("[void]","BaseKeyGenerator.engineGenerateKey");
		Log.LogDebugMessage("return: SecretKey",
				"BaseKeyGenerator.engineGenerateKey");
		ND_SymKey nKey = new ND_SymKey(
					new StringUtil().GenRandKeyNameString
					("NDJCA SYMKEY"),
					this.m_AlgId,
					this.m_KeyFlags,
					this.m_IV,
					1);
		
		nKey.m_Remove=32;
		return (SecretKey)nKey;
		}	

	/*
	 * engineInit(SecureRandom random) : 
	 * 	Not implemented; the given random source is only logged.
	 *
	 * @param random: The random bits for this object
	 */

	protected void engineInit(SecureRandom random)
		{
		// random must not be null; it is only logged through toString().
		Log.LogDebugMessage("arg0(SecureRandom): "+random.toString(),
					"BaseKeyGenerator.engineInit");
		Log.LogDebugMessage("Not implemented!!",
					"BaseKeyGenerator.engineInit");
		Log.LogDebugMessage("return[void]",
					"BaseKeyGenerator.engineInit");
		}	
	
	/*
	 * engineInit(AlgorithmParameterSpec params, SecureRandom random) : 
	 * 	Keeps the IV if the parameters are an IvParameterSpec; other
	 * 	parameters are ignored.
	 *
	 * @param params: A supported AlgorithmParameterSpec subclass.
	 * @param random: Where to make random data.
	 */

	protected void engineInit(AlgorithmParameterSpec params,
					SecureRandom random)
					throws InvalidAlgorithmParameterException
		{
		// Neither argument may be null; both are logged through toString().
		Log.LogDebugMessage("arg0: "+params.toString()+
					" arg1: "+random.toString(),
					"BaseKeyGenerator.engineInit");

		// Any other parameter type is ignored without an exception, and m_IV keeps its previous
		// value.
		if(params instanceof IvParameterSpec)
			{
			Log.LogDebugMessage("   arg0: IvParameterSpec",
						"BaseKeyGenerator.engineInit");
			IvParameterSpec IV = (IvParameterSpec) params;
			this.m_IV = IV.getIV();
			}

		Log.LogDebugMessage("return:[void]",
					"BaseKeyGenerator.engineInit");
		}

	/*
	 * engineInit(int keysize, SecureRandom random) : 
	 * 	Initializes this key generator for a certain keysize.
	 *
	 * @param keysize: The the keysize. This is an algorithm-specific
	 *                 metric specified in number of bits.
	 * @param random:  The source of randomness for this generator.
	 */

	protected void engineInit(int keySize, SecureRandom random)
					throws InvalidParameterException 
		{
		// keySize is in bits, unlike the byte lengths used by the key factories. Where they
		// differ, both the nominal and the effective size are accepted, for example 64 or 56 for
		// DES.
		Log.LogDebugMessage("arg0: "+keySize+" arg1: "+random.toString(),
					"BaseKeyGenerator.engineInit");
		Log.LogDebugMessage("   m_AlgId: "+this.m_AlgId,
					"BaseKeyGenerator.engineInit");

		// Each accepted size returns early. Falling out of the switch throws
		// InvalidParameterException, and so does any id not listed.
		switch(this.m_AlgId)
			{
			/* 
			 * DES : extended or restricted mode? 
			 */
			case 1: 		/* DES 56 bits  */
				{
				if(	(keySize==64)||
					(keySize==DES_REAL_LEN))
					return;
				break;
				}

			/* 
			 * 3DES : extended or restricted mode? 
			 */
			case 2: 		/* 3DES 112 bits*/
			case 3:		/* 3DES 168 bits*/
				{
				// Two-key 3DES: 128 nominal or 112 effective bits select id 2. Three-key 3DES: 192
				// or 168 bits select id 3.
				if(	(keySize==128)||
					(keySize==DES3_112_REAL_LEN))
					{
					this.m_AlgId=2;
					return;
					}

				if(	(keySize==192)||
					(keySize==DES3_168_REAL_LEN))
					{
					this.m_AlgId=3;
					return;
					}
				break;
				}

			/* 
			 * AES : extended or restricted mode? 
			 */
			case 7: 		/* AES 128 bits*/
			case 8: 		/* AES 192 bits*/
			case 9: 		/* AES 256 bits*/
				{
				// AES sizes select the id directly: 128 → 7, 192 → 8, 256 → 9.
				switch(keySize)
					{
					case 128:
						{
						this.m_AlgId=7;
						return;
						}

					case 192:
						{
						this.m_AlgId=8;
						return;
						}

					case 256:
						{
						this.m_AlgId=9;
						return;
						}
					}
				break;
				}

			case 80:
				{
				// Only 16 is accepted for this id, and m_AlgId is left unchanged.
				if(keySize==16)
					return;
				break;
				}

			/* 
			 * Rijndael with 192 bits. 
			 */
			case 91: 	/* Rijndael 192 bits */
				{
				// Both 192 bits and the 184 of ALG_DESX_REAL_LEN are accepted; m_AlgId is left
				// unchanged.
				if(	(keySize==192) ||
					(keySize==ALG_DESX_REAL_LEN) )
					return;
				break;
				}
			}

		Log.LogDebugMessage("exception: Invalid key size.",
					"BaseKeyGenerator.engineInit");

	
		throw new InvalidParameterException("Invalid key size.");
		}

	}
