package br.com.teldalin.provider.netdfence;

import java.security.KeyPairGenerator;
import java.security.Security;

/**
 * Run by ConfigLogTest in a JVM of its own, since Log reads its settings once. With arguments
 * (log level, log file, password) it sets them before the first use; without, the configuration
 * file and the environment decide. It then generates a key pair and logs a buffer.
 */
public class LogChild
{
	public static void main(String[] args) throws Exception
	{
		if (args.length > 0)
		{
			ConfigurationBag cfg = ConfigurationBag.getInstance();
			cfg.setAddress("localhost");
			cfg.setUser("child");
			cfg.setPassword(args[2]);
			cfg.setLogLevel(Integer.parseInt(args[0]));
			cfg.setLogFile(args[1]);
		}
		Security.addProvider(new NDProvider());
		System.out.println("key pair: " + (null != KeyPairGenerator.getInstance("RSA", "ND").generateKeyPair()));
		Log.LogDebugBuffer("buffer", new byte[] {1, 2, (byte) 0xab}, "LogChild.main");
	}
}
