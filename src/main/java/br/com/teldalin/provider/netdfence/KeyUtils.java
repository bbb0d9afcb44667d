/*
 * Decodes X.509 (SubjectPublicKeyInfo) encoded public key bytes through the standard KeyFactory; a
 * decoding failure is logged as an error and rethrown as an unchecked ProviderException whose
 * message carries the full stack trace.
 */
package br.com.teldalin.provider.netdfence;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public class KeyUtils {

	static RSAPublicKey x509ToRSAPublicKey(byte[] keyData) {

		// An "RSA" KeyFactory produces an RSAPublicKey, so this cast holds for successfully
		// decoded RSA input.
		return (RSAPublicKey) x509ToPublicKey(keyData, "RSA");
	}

	static PublicKey x509ToPublicKey(byte[] keyData, String algorithm) {

		PublicKey key = null;
		X509EncodedKeySpec pub = new X509EncodedKeySpec(keyData);

		try {
			KeyFactory kf = KeyFactory.getInstance(algorithm);
			key = kf.generatePublic(pub);
		} catch (Exception e) {

			Log.LogErrorMessage(
					"   Exception(Failed to decode public key): "
							+ e.getMessage(),
					"KeyUtils.x509ToPublicKey");

			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));

			throw new ProviderException(
					"Failed to decode public key. Error: " + sw.toString());
		}

		return key;
	}
}
