package br.com.teldalin.provider.netdfence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 *         Configuration file loading class.
 */

public final class ConfigurationBag implements Serializable {

	/*
	 * Define the debug levels that can be used to defined the
	 * 
	 * @ m_nLogLevel attribute value.
	 */
	public final static int LOG_DISABLED = 0; // no log will be created
	public final static int LOG_INFO = 1; // activate LogInfoMessage() calls
	public final static int LOG_WARNING = 2; // activate
												// LogWarningMessage() calls
	public final static int LOG_ERROR = 3; // activate
											// LogErrorMessage() calls
	public final static int LOG_DEBUG = 4; // activate all calls, including
											// LogDebugMessage() and
											// LogDebugBuffer()
	public static final int LOG_ENV_VAR_NOT_DEFINED = -1;

	// log level for dfc lib
	private final static int LIB_LOG_DISABLED = 1000;
	private static final int LIB_LOG_ERROR = 0;

	/*
	 * Configuration file format versions.
	 */
	private static final int FILE_VERSION_2 = 2;
	private static final int FILE_VERSION_3 = 3;
	private static final int FILE_VERSION_4 = 4;
	// in out file
	private final int outFileVersion = FILE_VERSION_4;

	// attribute of the serializable object.
	public static final long serialVersionUID = 962049762426857L;
	private final String m_strEnvConfFile = "DIN_JCA_CONF_FILE";
	private final String FILE = "Configuration.ND";
	private final String hsmLogDebugEnvVar = "HSM_LOG_DEBUG";
	private final String hsmLogGlobalLevelEnvVar = "HSM_LOG_LEVEL";

	private final String hsmLogGlobalEnvVar = "HSM_LOG_DIR";
	private final String hsmLogJCAStdout = "stdout";
	private final String hsmLogJCALogLevelEnvVar = "HSM_JCA_LOGLEVEL";
	private final String hsmLogDebugDefaultFileName = "jca.log";

	private String m_strConfFile = null;
	private String m_strAddress = null;
	private String m_strUser = null;
	private String m_strPassword = null;
	private byte[] m_byAccessToken = null;
	private String m_strLogFile = "DinamoJCA.log";
	private int m_nLogLevel = LOG_DISABLED;
	private boolean m_bUseTls = true;
	private boolean m_bCreateExportableSymKeys = true;
	private boolean m_bCreateExportableAsymKeys = false;
	private boolean m_bIsStdoutLog = false;
	private boolean m_bIsAddressDefined = false;

	private boolean m_bExportSubjectPublicKey = false;

	// flag to indicate if the file was loaded
	private boolean m_bIsFileLoaded = false;

	private static volatile ConfigurationBag m_Instance = null;

	/**
	 * <p>
	 * <strong>Description: </strong> Verify if the logs will be sent to stdout
	 * 
	 * </p>
	 * 
	 * @return <p>
	 * <strong>Values:</strong> boolean
	 */
	public boolean isStdoutLog() {
		return m_bIsStdoutLog;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Set if the logs will be sent to stdout
	 * 
	 * </p>
	 * 
	 * @param isStdoutLog
	 *            <p>
	 *            <strong>Values:</strong> boolean
	 */
	public void setIsStdoutLog(boolean isStdoutLog) {
		this.m_bIsStdoutLog = isStdoutLog;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Cleanup the temporary variables
	 * </p>
	 * 
	 */
	private void cleanup() {
		m_strAddress = null;
		m_strUser = null;
		m_strPassword = null;
		m_byAccessToken = null;
		m_strLogFile = "DinamoJCA.log";
		m_nLogLevel = LOG_DISABLED;
		m_bUseTls = true;
		m_bIsStdoutLog = false;
		m_bCreateExportableSymKeys = true;
		m_bCreateExportableAsymKeys = false;
		m_bIsFileLoaded = false;
		m_bIsAddressDefined = false;
	}

	/**
	 * Verify if the msgchannel address has some value.
	 * 
	 * @return boolean
	 */
	public boolean isAddressDefined() {
		return m_bIsAddressDefined;
	}

	/**
	 * Verify if can use TLS to connect with the netHSM server
	 * 
	 * @return boolean
	 */
	public boolean isUseTls() {
		return m_bUseTls;
	}

	/**
	 * Set if can use TLS to connect with the netHSM server
	 */
	public void setUseTls(boolean bUseTls) {
		this.m_bUseTls = bUseTls;
	}

	/**
	 * Verify if can create symmetric key as exportable
	 * 
	 * @return boolean
	 */
	public boolean isCreateExportableSymKeys() {
		return m_bCreateExportableSymKeys;
	}

	/**
	 * Set if can create symmetric key as exportable
	 */
	public void setCreateExportableSymKeys(boolean m_bCreateExportableSymKeys) {
		this.m_bCreateExportableSymKeys = m_bCreateExportableSymKeys;
	}

	/**
	 * Verify if can create asymmetric key as exportable
	 * 
	 * @return boolean
	 */
	public boolean isCreateExportableAsymKeys() {
		return m_bCreateExportableAsymKeys;
	}

	/**
	 * Set if can create asymmetric key as exportable
	 */
	public void setCreateExportableAsymKeys(boolean m_bCreateExportableAsymKeys) {
		this.m_bCreateExportableAsymKeys = m_bCreateExportableAsymKeys;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Get the file from which the configuration
	 * has been loaded
	 * </p>
	 * 
	 * @return String <p>
	 *         <strong>Values:</strong> Name of the configuration file or null
	 *         for the default file
	 */
	public String getConfFile() {
		return m_strConfFile;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Set the file that has been used for load
	 * the configuration.
	 * </p>
	 * 
	 * @param m_strConfFile <p>
	 *         <strong>Values:</strong> Name of the configuration file or null
	 *         for the default file
	 */
	public void setConfFile(String m_strConfFile) {
		this.m_strConfFile = m_strConfFile;
	}

	/**
	 * Verify if an access token is set.
	 * 
	 * @return boolean
	 */
	public boolean isUseAccessToken() {
		return (m_byAccessToken != null);
	}

	/**
	 * Set the Access Token and discard the PAsswd credentials.
	 * 
	 */
	public void setAccessToken(byte[] AccessToken) {

		this.m_byAccessToken = AccessToken;

		cleanPwdCredentials();
	}

	/**
	 * @return the accessToken
	 */
	public byte[] getAccessToken() {
		return m_byAccessToken;
	}

	/**
	 * Clear/Reset Password credentials
	 */
	private void cleanPwdCredentials() {

		m_strUser = null;
		m_strPassword = null;

	}

	/**
	 * Clean the Access Token
	 */
	private void cleanAccessTokenCredentials() {

		m_byAccessToken = null;

	}

	/**
	 * This property indicate if the system will export the subject public key
	 * dirung the certificate requests.(false by default)
	 * 
	 * @return boolean
	 */
	public boolean isM_bExportSubjectPublicKey() {
		return m_bExportSubjectPublicKey;
	}

	/**
	 * This property indicate if the system will export the subject public key
	 * dirung the certificate requests.(false by default)
	 * 
	 */
	public void setM_bExportSubjectPublicKey(boolean m_bExportSubjectPublicKey) {
		this.m_bExportSubjectPublicKey = m_bExportSubjectPublicKey;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Configuration constructor definition and
	 * the pattern implementation
	 * </p>
	 * 
	 * @param bLoad
	 *            <p>
	 *            <strong>Values:</strong> boolean
	 * @param bLoadEnvVar
	 *            <p>
	 *            <strong>Values:</strong> boolean
	 */
	private ConfigurationBag(boolean bLoad, boolean bLoadEnvVar) {
		try {
			if (bLoad) {
				Load();
				if (bLoadEnvVar) {
					LoadEnvVar();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Get an object with only one instance of
	 * the class
	 * </p>
	 * 
	 * @return ConfigurationBag <p>
	 *         <strong>Values:</strong> ConfigurationBag object instance
	 */
	public static ConfigurationBag getInstance() {
		return getInstance(true, true);
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Get an object with only one instance of
	 * the class
	 * </p>
	 * 
	 * @return ConfigurationBag <p>
	 *         <strong>Values:</strong> ConfigurationBag object instance
	 */
	public static ConfigurationBag getInstance(boolean bLoad) {
		return getInstance(bLoad, false);
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Get an object with only one instance of
	 * the class
	 * </p>
	 * 
	 * @return ConfigurationBag <p>
	 *         <strong>Values:</strong> ConfigurationBag object instance
	 */
	public static ConfigurationBag getInstance(boolean bLoad, boolean bLoadEnvVar) {
		if (m_Instance == null) {
			synchronized (ConfigurationBag.class) {
				if (m_Instance == null) {
					m_Instance = new ConfigurationBag(bLoad, bLoadEnvVar);
				}
			}
		}
		return m_Instance;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Save cryptographed configuration in a file
	 * "Configuration.ND"
	 * </p>
	 * 
	 * @throws Exception
	 */
	public void Save() throws Exception {
		ByteArrayOutputStream byBuffer = new ByteArrayOutputStream();
		ObjectOutputStream oOut = new ObjectOutputStream(byBuffer);

		oOut.writeInt(outFileVersion);

		oOut.writeObject(m_strAddress);
		oOut.writeObject(m_strUser);
		oOut.writeObject(m_strPassword);
		oOut.writeObject(m_strLogFile);
		oOut.writeInt(m_nLogLevel);
		oOut.writeBoolean(m_bExportSubjectPublicKey);
		oOut.writeBoolean(m_bUseTls);

		if (null != m_byAccessToken) {
			oOut.writeInt(m_byAccessToken.length);
			oOut.write(m_byAccessToken);
		} else {
			oOut.writeInt(0);
		}

		oOut.writeBoolean(m_bCreateExportableSymKeys);
		oOut.writeBoolean(m_bCreateExportableAsymKeys);

		oOut.close();

		FileOutputStream oFile = null;

		if (null == m_strConfFile) {
			oFile = new FileOutputStream(FILE);
		} else {
			oFile = new FileOutputStream(m_strConfFile);
		}

		encrypt(new ByteArrayInputStream(byBuffer.toByteArray()), oFile);

		m_bIsFileLoaded = true;
	}

	private int GetIntEnvVar(String strVarName, int nDefault) {
		int nValue = nDefault;

		String strValue = System.getenv(strVarName);
		if (strValue != null) {
			nValue = Integer.parseInt(strValue);
		}

		return nValue;
	}

	private int LibLogLevel2JCALogLevel(int nLibLevel) {

		switch (nLibLevel) {

		case LIB_LOG_DISABLED:
			return LOG_DISABLED;

		case LIB_LOG_ERROR:
			return LOG_ERROR;

		}

		return LOG_DEBUG;
	}

	private void LoadEnvVar() {
		String strLogFile = null;

		// try to get the global log dir env var
		strLogFile = System.getenv(hsmLogGlobalEnvVar);

		// fall back to the debug env var if the log dir env var is not set
		if (strLogFile == null) {
			strLogFile = System.getenv(hsmLogDebugEnvVar);
		}

		if (strLogFile != null) {

			// define o log em stdout
			if (hsmLogJCAStdout.equalsIgnoreCase(strLogFile)) {
				m_bIsStdoutLog = true;
			}

			// get HSM_LOG_LEVEL env var; without it the log level is debug
			int nTmpLogLevel = GetIntEnvVar(hsmLogGlobalLevelEnvVar, LOG_ENV_VAR_NOT_DEFINED);
			m_nLogLevel = LOG_DEBUG;

			if (nTmpLogLevel != LOG_ENV_VAR_NOT_DEFINED) {
				m_nLogLevel = LibLogLevel2JCALogLevel(nTmpLogLevel);
			}

			// env var specific for this JCA release HSM_JCA_LOGLEVEL
			nTmpLogLevel = GetIntEnvVar(hsmLogJCALogLevelEnvVar, LOG_DEBUG);

			if (nTmpLogLevel != LOG_DEBUG) {
				m_nLogLevel = LibLogLevel2JCALogLevel(nTmpLogLevel);
			}

			m_strLogFile = strLogFile;

			if (!m_bIsStdoutLog) {
				m_strLogFile += '/';

				m_strLogFile += hsmLogDebugDefaultFileName;
			}
		}

	}

	/**
	 * <p>
	 * <strong>Description: </strong> Load cryptographed configuration from a
	 * file "Configuration.ND"
	 * </p>
	 * 
	 * @throws Exception
	 */
	public void Load() throws Exception {
		InputStream iFile = null;
		ByteArrayOutputStream baOStream = null;
		File oFile = null;
		cleanup();

		if (null == m_strConfFile) {
			// load from JVM variable
			m_strConfFile = System.getProperty("dinamo.hsm.configfile");

			if (null == m_strConfFile) {
				// load from environment variable
				m_strConfFile = System.getenv(m_strEnvConfFile);
			}
		}

		if (null == m_strConfFile) {
			oFile = new File(FILE);
		} else {
			oFile = new File(m_strConfFile);
		}
		if (oFile.exists())
			iFile = new FileInputStream(oFile);
		else
			iFile = getClass().getClassLoader()
					.getResourceAsStream(FILE);
		if (iFile == null)
			return;
		baOStream = new ByteArrayOutputStream();
		try {
			decrypt(iFile, baOStream);
		} finally {
			iFile.close();
		}

		ObjectInputStream oIn = new ObjectInputStream(
				new ByteArrayInputStream(baOStream.toByteArray()));

		int nVersion = oIn.readInt();
		
		if (nVersion>= FILE_VERSION_2) {
			m_strAddress = (String) oIn.readObject();
			m_bIsAddressDefined = (null != m_strAddress && 0 != m_strAddress
					.compareToIgnoreCase(""));

			m_strUser = (String) oIn.readObject();
			m_strPassword = (String) oIn.readObject();
			m_strLogFile = (String) oIn.readObject();
			m_nLogLevel = oIn.readInt();
			this.m_bExportSubjectPublicKey = oIn.readBoolean();
			this.m_bUseTls = oIn.readBoolean();

			m_bCreateExportableSymKeys=true;
			m_bCreateExportableAsymKeys=false;
			
			if (nVersion == FILE_VERSION_3) {

				
				try {

					int nLen = oIn.readInt();
					
					if (nLen > 0) {
						m_byAccessToken = new byte[nLen];
						oIn.read(m_byAccessToken);
					}
					
				} catch (EOFException e) {
					// its a old version config file, without Acces Token
				}
			}
			if (nVersion >= FILE_VERSION_4) {
				//version4 
				int nLen = oIn.readInt();
				if (nLen > 0) {
					m_byAccessToken = new byte[nLen];
					oIn.read(m_byAccessToken);
				}

				m_bCreateExportableSymKeys = oIn.readBoolean();
				m_bCreateExportableAsymKeys = oIn.readBoolean();
			}

			oIn.close();

			m_bIsFileLoaded = true;

			return;
		}else{
			throw new Exception("Invalid configuration file");
		}
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Encrypt the informed file
	 * </p>
	 * 
	 * @param is
	 *            <p>
	 *            <strong>Values:</strong> InputStream
	 * @param os
	 *            <p>
	 *            <strong>Values:</strong> OutputStream
	 * 
	 * @throws Exception
	 */
	private void encrypt(InputStream is, OutputStream os) throws Exception {
		decrypt(is, os);
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Decrypt the informed file
	 * </p>
	 * 
	 * @param is
	 *            <p>
	 *            <strong>Values:</strong> InputStream
	 * @param os
	 *            <p>
	 *            <strong>Values:</strong> OutputStream
	 * 
	 * @throws Exception
	 */
	private void decrypt(InputStream is, OutputStream os) throws Exception {
		byte[] b = is.readAllBytes();

		int v = 109;
		for (int i = 0; i < b.length; i++)
			os.write(b[i] ^ v);

		os.close();
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Get the address attribute of the object
	 * 
	 * </p>
	 * 
	 * @return String <p>
	 *         <strong>Values:</strong> address string value
	 */
	public String getAddress() {
		return m_strAddress;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Set the m_strAddress attribute of the
	 * object
	 * 
	 * </p>
	 * 
	 * @param s
	 *            <p>
	 *            <strong>Values:</strong> Address string value
	 */
	public void setAddress(String s) {
		m_strAddress = s;
		m_bIsAddressDefined = 0 != m_strAddress.compareToIgnoreCase("");
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Get the User attribute of the object
	 * 
	 * </p>
	 * 
	 * @return String <p>
	 *         <strong>Values:</strong> User string value
	 */
	public String getUser() {
		return m_strUser;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Set the m_strUser attribute of the object
	 * 
	 * </p>
	 * 
	 * @param s
	 *            <p>
	 *            <strong>Values:</strong> User string value
	 */
	public void setUser(String s) {
		m_strUser = s;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Get the m_strPassword attribute of the
	 * object
	 * 
	 * </p>
	 * 
	 * @return String <p>
	 *         <strong>Values:</strong> Password string value
	 */
	public String getPassword() {
		return m_strPassword;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Set the m_strPassword attribute of the
	 * object
	 * 
	 * </p>
	 * 
	 * @param s
	 *            <p>
	 *            <strong>Values:</strong> Password string value
	 */
	public void setPassword(String s) {
		this.m_strPassword = s;

		cleanAccessTokenCredentials();
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Get the LogFile field of the object
	 * 
	 * </p>
	 * 
	 * @return String <p>
	 *         <strong>Values:</strong> LogFile string value
	 */
	public String getLogFile() {
		return m_strLogFile;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Set the LogFile field of the object
	 * 
	 * </p>
	 * 
	 * @param s
	 *            <p>
	 *            <strong>Values:</strong> LogFile string value
	 */
	public void setLogFile(String s) {
		m_strLogFile = s;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Get the nLogLevel field of the object
	 * 
	 * </p>
	 * 
	 * @return int <p>
	 *         <strong>Values:</strong> nLogLevel integer value
	 */
	public int getLogLevel() {
		return m_nLogLevel;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Set the nLogLevel field of the object
	 * 
	 * </p>
	 * 
	 * @param n
	 *            <p>
	 *            <strong>Values:</strong> nLogLevel integer value
	 */
	public void setLogLevel(int n) {
		m_nLogLevel = n;
	}

	/**
	 * Indica que o arquivo de configuração foi lido e que não é para ser lido
	 * novamente.
	 * 
	 * @return boolean
	 */
	public boolean isFileLoaded() {

		return m_bIsFileLoaded;
	}

}
