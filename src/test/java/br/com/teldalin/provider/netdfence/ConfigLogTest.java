/*
 * Tests the shared ConfigurationBag and the provider's logging. The file round trip and the
 * token/password switch run in this JVM on the one shared instance, so each setter changes what
 * later code sees. Log output is checked by running LogChild in a separate JVM, with the level,
 * log file and environment that each test chooses. The last test shows that a key's own connection
 * parameters take the place of the configured login.
 */
package br.com.teldalin.provider.netdfence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.ProviderException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

public class ConfigLogTest extends NDTestSupport
{
	/**
	 * Matches one debug line as the log writes it: a bracketed date and time, a bracketed number
	 * of at least four digits, the letter D, the bracketed generateKeyPair method name, spaces,
	 * then "[void]".
	 */
	private static final Pattern DEBUG_LINE = Pattern.compile("\\[\\d+/\\d+/\\d+ \\d+:\\d+:\\d+\\] \\[\\d{4,}\\] D \\[ND_RSAKeyPairGenerator\\.generateKeyPair\\] +\\[void\\]");

	/** Runs LogChild with the environment and arguments given, returns what it printed. */
	private static String child(Map<String, String> env, String... args) throws Exception
	{
		// Starts the same java binary with this JVM's class path and the tests' key store, so the
		// child sees the same classes and keys.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dtacnd.store=" + s_Store, LogChild.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		// Removes the log and configuration variables inherited from this process, so only what
		// env adds reaches the child.
		pb.environment().keySet().removeAll(Arrays.asList("HSM_LOG_DIR", "HSM_LOG_DEBUG", "HSM_LOG_LEVEL", "HSM_JCA_LOGLEVEL", "DIN_JCA_CONF_FILE"));
		pb.environment().putAll(env);
		Process p = pb.start();
		// All output is read before waitFor, so a child that fills the pipe is not left blocked.
		String szOut = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(szOut, 0, p.waitFor());
		return szOut;
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static File tempFile() throws Exception
	{
		return File.createTempFile("nd-test", ".tmp");
	}

	@Test
	public void savesAndLoadsTheConfiguration() throws Exception
	{
		File file = tempFile();
		ConfigurationBag cfg = ConfigurationBag.getInstance();
		cfg.setConfFile(file.getPath());
		cfg.setAddress("hsm.local");
		cfg.setUser("saved user");
		cfg.setPassword("saved password");
		cfg.setLogFile("saved.log");
		cfg.setLogLevel(3);
		cfg.setUseTls(false);
		cfg.setCreateExportableSymKeys(false);
		cfg.setCreateExportableAsymKeys(true);
		cfg.Save();

		// With no conf file set, Load is expected to find the file through the system property and
		// then report its path from getConfFile.
		cfg.setConfFile(null);
		System.setProperty("dinamo.hsm.configfile", file.getPath());
		cfg.setAddress("changed");
		cfg.Load();

		assertEquals(file.getPath(), cfg.getConfFile());
		assertEquals("hsm.local", cfg.getAddress());
		assertEquals("saved user", cfg.getUser());
		assertEquals("saved password", cfg.getPassword());
		assertEquals("saved.log", cfg.getLogFile());
		assertEquals(3, cfg.getLogLevel());
		assertFalse(cfg.isUseTls());
		assertFalse(cfg.isCreateExportableSymKeys());
		assertTrue(cfg.isCreateExportableAsymKeys());
		assertTrue(cfg.isFileLoaded());

		// The version, 4, is the stream's first int (bytes 6 to 9), each byte encoded alike. As 3,
		// the token length that follows, 0, stands for no token.
		byte[] pb = Files.readAllBytes(file.toPath());
		// 4 ^ 3 is 7. The test relies on this change turning the stored version into 3, and such a
		// file must still load, with no access token and with the password kept.
		pb[9] ^= 4 ^ 3;
		Files.write(file.toPath(), pb);
		cfg.Load();
		assertFalse(cfg.isUseAccessToken());
		assertEquals("saved password", cfg.getPassword());

		// 3 ^ 1 is 2, which takes the version on to 1. Load must reject that version with exactly
		// this message.
		pb[9] ^= 3 ^ 1;
		Files.write(file.toPath(), pb);
		try
		{
			cfg.Load();
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Invalid configuration file", e.getMessage());
		}
	}

	@Test
	public void anAccessTokenAndAPasswordReplaceEachOther() throws Exception
	{
		ConfigurationBag cfg = ConfigurationBag.getInstance();
		// A token and a user/password login exclude each other: setting either one clears the
		// other, as the asserts on both sides show.
		cfg.setAccessToken(new byte[] {1, 2});
		assertNull(cfg.getUser());
		assertNull(cfg.getPassword());
		assertTrue(cfg.isUseAccessToken());

		cfg.setPassword("secret");
		assertFalse(cfg.isUseAccessToken());
		assertNull(cfg.getAccessToken());
	}

	@Test
	public void logLevelDecidesWhatIsWrittenToTheLogFile() throws Exception
	{
		File debug = tempFile();
		// The arguments are the level, the log file and the password, as the empty-password test
		// below also shows. At level 4 the file must hold the generator's debug line and a hex
		// dump of the bytes 01 02 ab between CRLF line ends.
		child(Collections.<String, String>emptyMap(), "4", debug.getPath(), "secret");
		assertTrue(read(debug), DEBUG_LINE.matcher(read(debug)).find());
		assertTrue(read(debug), read(debug).contains("buffer : \r\n0102ab\r\n"));

		File none = tempFile();
		assertTrue(child(Collections.<String, String>emptyMap(), "0", none.getPath(), "secret").contains("key pair: true"));
		// At level 0 the key pair is still generated, but nothing at all is written to the file.
		assertEquals("", read(none));
	}

	@Test
	public void anEmptyPasswordIsRefusedAndLevel3LogsOnlyTheErrors() throws Exception
	{
		File errors = tempFile();

		// An empty password makes key-pair generation fail with ProviderException. At level 3 the
		// file then holds the error line naming J_DGenerateKey and no debug line.
		assertTrue(child(Collections.<String, String>emptyMap(), "3", errors.getPath(), "").contains("key pair: ProviderException"));
		assertTrue(read(errors), read(errors).contains(" E [ND_PrivateKey.InitializePrivateKey] "));
		assertTrue(read(errors), read(errors).contains("J_DGenerateKey"));
		assertFalse(read(errors), read(errors).contains(" D ["));
	}

	@Test
	public void environmentOverridesTheFilesLogSettings() throws Exception
	{
		File file = tempFile();
		ConfigurationBag cfg = ConfigurationBag.getInstance();
		cfg.setConfFile(file.getPath());
		cfg.setAddress("localhost");
		cfg.setUser("from the file");
		cfg.setPassword("its password");
		cfg.setLogLevel(0);
		cfg.Save();
		Map<String, String> env = new HashMap<String, String>();
		env.put("DIN_JCA_CONF_FILE", file.getPath());
		// The file says level 0, yet the "stdout" log directory given in the environment makes
		// debug lines appear in the child's output.
		env.put("HSM_LOG_DIR", "stdout");

		String szOut = child(env);

		assertTrue(szOut, szOut.contains("key pair: true"));
		assertTrue(szOut, DEBUG_LINE.matcher(szOut).find());

		// The library's level 0 is the provider's level 3: errors only, to DIR/jca.log.
		cfg.setLogLevel(4);
		cfg.Save();
		File dir = Files.createTempDirectory("nd-log").toFile();
		env.remove("HSM_LOG_DIR");
		env.put("HSM_LOG_DEBUG", dir.getPath());
		env.put("HSM_LOG_LEVEL", "0");

		assertTrue(child(env).contains("key pair: true"));
		assertFalse(read(new File(dir, "jca.log")).contains(" D ["));
	}

	@Test
	public void aKeyWithItsOwnConnectionUsesItWhateverTheConfigurationHolds() throws Exception
	{
		// On the shared instance, an empty configured password makes loading a key with no
		// connection of its own fail.
		ConfigurationBag.getInstance().setPassword("");
		try
		{
			new ND_RSAPrivateKey("configured", 5, 0, (ND_ConnectionParams) null);
			fail();
		}
		catch (ProviderException e)
		{
		}
		// The same kind of key, given its own connection parameters, loads and signs despite the
		// empty configured password.
		ND_RSAPrivateKey key = new ND_RSAPrivateKey("own-connection", 5, 0, new ND_ConnectionParams("localhost", "another user", "its password"));
		byte[] pbData = "a message".getBytes(StandardCharsets.US_ASCII);
		Signature s = Signature.getInstance("SHA256withRSA", "ND");
		s.initSign(key);
		s.update(pbData);
		byte[] pbSignature = s.sign();
		// Restored so that later tests using the shared ConfigurationBag can log in again.
		ConfigurationBag.getInstance().setPassword("secret");

		// Verification by the JDK's RSA provider shows the HSM produced a standard SHA256withRSA
		// signature.
		Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		jdk.initVerify(key.getPublicKey());
		jdk.update(pbData);
		assertTrue(jdk.verify(pbSignature));
	}
}
