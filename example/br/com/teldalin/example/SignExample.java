package br.com.teldalin.example;

import br.com.teldalin.provider.netdfence.ConfigurationBag;
import br.com.teldalin.provider.netdfence.NDProvider;
import br.com.teldalin.provider.netdfence.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;

/**
 * Example: generates an RSA key pair in the HSM, signs the text given on the command line with
 * SHA256withRSA, verifies the signature and prints it with the result of the verification.
 * The connection comes from the settings nd.address, nd.user and nd.password where they are
 * given, else from Configuration.ND.
 */
public class SignExample
{
	public static void main(String[] args) throws Exception
	{
		Security.addProvider(new NDProvider());
		
		ConfigurationBag cfg = ConfigurationBag.getInstance();
		if (null != System.getProperty("nd.address"))
			cfg.setAddress(System.getProperty("nd.address"));
		if (null != System.getProperty("nd.user"))
			cfg.setUser(System.getProperty("nd.user"));
		if (null != System.getProperty("nd.password"))
			cfg.setPassword(System.getProperty("nd.password"));
		
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "ND");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		if (null == kp)
		{
			System.err.println("Key generation failed: see the provider's log.");
			System.exit(1);
		}
		
		byte[] pbText = String.join(" ", args).getBytes(StandardCharsets.UTF_8);
		Signature signature = Signature.getInstance("SHA256withRSA", "ND");
		signature.initSign(kp.getPrivate());
		signature.update(pbText);
		byte[] pbSignature = signature.sign();
		
		signature.initVerify(kp.getPublic());
		signature.update(pbText);
		boolean bVerified = signature.verify(pbSignature);
		
		System.out.println("signature: " + new StringUtil().ByteToHexaString(pbSignature));
		System.out.println("verified: " + bVerified);
	}
}
