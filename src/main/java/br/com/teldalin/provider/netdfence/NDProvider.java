/*
 * Registers the "ND" provider's services with the JCA. Each put maps a "Type.Algorithm" key to the
 * fully qualified name of the class that implements it, so that getInstance(alg, "ND") can find
 * and create that class. Most entries are written out one by one. The signature and MAC entries
 * are built in loops from the two name arrays below.
 */
package br.com.teldalin.provider.netdfence;

import java.security.Provider;

/**
 * The "ND" JCA provider: its keys live in the NetDFence HSM. A program adds it with
 * Security.addProvider(new NDProvider()).
 */
public final class NDProvider extends Provider
{
	public static final long serialVersionUID = 2209318845120463L;

	/**
	 * Ends in a dot, so appending a simple class name gives a full class name.
	 */
	private static final String PACKAGE = "br.com.teldalin.provider.netdfence.";

	private static final String[] SIGNATURES = {"MD5withRSA", "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"};

	private static final String[] MACS = {"HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512"};

	public NDProvider()
	{
		super("ND", "1.0", "ND provider: keys held in the NetDFence HSM");
		Log.LogDebugMessage("[void]", "NDProvider.NDProvider");
		
		put("KeyPairGenerator.RSA", PACKAGE + "ND_RSAKeyPairGenerator");
		
		for (String szSignature : SIGNATURES)
		{
			// Nested classes are named with "$". For "SHA256withRSA" the loop registers
			// "Signature.SHA256withRSA" to BaseSignature$SHA256withRSA and
			// "Signature.SHA256withRSA/PSS" to BaseSignature$SHA256withRSA_PSS.
			put("Signature." + szSignature, PACKAGE + "BaseSignature$" + szSignature);
			put("Signature." + szSignature + "/PSS", PACKAGE + "BaseSignature$" + szSignature + "_PSS");
		}
		put("Signature.RSASSA-PSS", PACKAGE + "BaseSignature$RSASSA_PSS");
		
		put("KeyGenerator.RC4", PACKAGE + "ND_RC4KeyGenerator");
		put("KeyGenerator.DESede", PACKAGE + "BaseKeyGenerator");
		put("SecretKeyFactory.RC4", PACKAGE + "ND_RC4SecretKeyFactory");
		put("SecretKeyFactory.DESede", PACKAGE + "BaseSecretkeyFactory");
		put("KeyFactory.DESede", PACKAGE + "BaseKeyFactory");
		put("Cipher.RC4", PACKAGE + "ND_RC4Cipher");
		put("Cipher.DESede", PACKAGE + "SymBaseCipher");
		
		for (String szMac : MACS)
		{
			// "HmacSHA256", for example, maps to the top-level class ND_HmacSHA256.
			put("Mac." + szMac, PACKAGE + "ND_" + szMac);
		}
		
		put("MessageDigest.MD5", PACKAGE + "BaseHash$MD5");
		put("MessageDigest.SHA-1", PACKAGE + "BaseHash$SHA1");
		put("MessageDigest.SHA-224", PACKAGE + "BaseHash$SHA224");
		put("MessageDigest.SHA-256", PACKAGE + "BaseHash$SHA256");
		put("MessageDigest.SHA-384", PACKAGE + "BaseHash$SHA384");
		put("MessageDigest.SHA-512", PACKAGE + "BaseHash$SHA512");
		
		put("KeyStore.ND", PACKAGE + "KeyStore");
		
		put("KeyAgreement.ECDH", PACKAGE + "BaseKeyAgreement");
		put("KeyAgreement.ECCDHwithSHA256KDF", PACKAGE + "BaseKeyAgreement$ECCDHwithSHA256KDF");
		
		Log.LogDebugMessage("return[void]", "NDProvider.NDProvider");
	}
}
