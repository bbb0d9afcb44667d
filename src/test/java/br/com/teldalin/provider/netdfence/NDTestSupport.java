package br.com.teldalin.provider.netdfence;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.junit.BeforeClass;

/**
 * Points the HSM stand-in at a new store folder, sets the connection and adds the provider. Each
 * test class runs in its own JVM (see the pom), so these settings are its own.
 */
public abstract class NDTestSupport
{
	protected static File s_Store;

	/** Points the stand-in at a new, empty store. */
	protected static void newStore() throws Exception
	{
		s_Store = Files.createTempDirectory("hsm-store").toFile();
		System.setProperty("tacnd.store", s_Store.getPath());
	}

	@BeforeClass
	public static void setUpProvider() throws Exception
	{
		newStore();
		ConfigurationBag cfg = ConfigurationBag.getInstance();
		cfg.setAddress("localhost");
		cfg.setUser("tester");
		cfg.setPassword("secret");
		if (null == Security.getProvider("ND"))
			Security.addProvider(new NDProvider());
	}
}
