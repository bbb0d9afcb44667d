package br.com.teldalin.provider.netdfence;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public class KeyUtils {

	static RSAPublicKey x509ToRSAPublicKey(byte[] keyData) {

		RSAPublicKey rsa = null;
		X509EncodedKeySpec pub = new X509EncodedKeySpec(keyData);

		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			rsa = (RSAPublicKey) kf.generatePublic(pub);
		} catch (Exception e) {

			Log.LogErrorMessage(
					"   Exception(Failed to decode public key): "
							+ e.getMessage(),
					"KeyUtils.x509ToRSAPublicKey");

			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));

			throw new ProviderException(
					"Failed to decode public key. Error: " + sw.toString());
		}

		return rsa;
	}
}
