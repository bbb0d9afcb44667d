package br.com.teldalin.provider.netdfence;

import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.Security;

/**
 * Run by ConfigLogTest in a JVM of its own, since Log reads its settings once. With arguments
 * (log level, log file, password) it sets them before the first use; without, the configuration
 * file and the environment decide. It then generates a key pair, or prints what refused it, and logs
 * a buffer.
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
		Object result;
		try
		{
			result = null != KeyPairGenerator.getInstance("RSA", "ND").generateKeyPair();
		}
		catch (ProviderException e)
		{
			result = e.getClass().getSimpleName();
		}
		System.out.println("key pair: " + result);
		Log.LogDebugBuffer("buffer", new byte[] {1, 2, (byte) 0xab}, "LogChild.main");
	}
}
