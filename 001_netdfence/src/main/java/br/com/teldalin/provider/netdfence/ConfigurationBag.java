/*
 * Holds the process-wide HSM connection, credential, log and key-export settings, and reads and
 * writes them as a serialized record XORed with one byte. getInstance builds one shared instance
 * lazily. Its constructor can call Load, which finds the file (system property, then environment
 * variable, then a default name, then a classpath resource). It can then call LoadEnvVar, which
 * lets logging environment variables override what the file set. Save writes the fields in the
 * order Load reads them, tagged with a format version. Setting a password clears the access token,
 * and setting a token clears user and password.
 */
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
 * Serializable is declared, but Save and Load persist chosen fields by hand rather than
 * serializing the object.
 */
public final class ConfigurationBag implements Serializable {
  
    public static final int LOG_DISABLED = 0;
    public static final int LOG_INFO     = 1;
    public static final int LOG_WARNING  = 2;
    public static final int LOG_ERROR    = 3;
    public static final int LOG_DEBUG    = 4;
    
    /**
     * Levels as the environment variables express them; LibLogLevel2JCALogLevel maps 1000 to
     * disabled, 0 to error and any other value to debug.
     */
    private static final int LIB_LOG_DISABLED = 1000;
    private static final int LIB_LOG_ERROR    = 0;
    
    /**
     * Default GetIntEnvVar returns when HSM_LOG_LEVEL is absent; a variable actually set to -1 is
     * treated as absent too.
     */
    public static final int LOG_ENV_VAR_NOT_DEFINED = -1;
    
    /**
     * Load accepts any version from 2 up: version 3 may append an access token, and version 4
     * appends a token length and the two key-export flags; Save always writes version 4.
     */
    private static final int FILE_VERSION_2 = 2;
    private static final int FILE_VERSION_3 = 3;
    private static final int FILE_VERSION_4 = 4;
    
    
	public static final long serialVersionUID = 962049762426857L;
	
	//------------------------------------------------------------------------------------------------
    //version of the file we are going out 
	//------------------------------------------------------------------------------------------------
	private final int outFileVersion = FILE_VERSION_4;
	
	
	//------------------------------------------------------------------------------------------------
    //name of environment variable that has full path to config file
	//------------------------------------------------------------------------------------------------
	private final String m_strEnvConfFile = "DIN_JCA_CONF_FILE";
	
	//------------------------------------------------------------------------------------------------
    //Fallback if environment variable (m_strEnvConfFile) not found -> 
    //name of the file holds default configuration
	//------------------------------------------------------------------------------------------------
	private final String FILE = "Configuration.ND";
	
	
	//------------------------------------------------------------------------------------------------
	//name of environment variable that has information about verbose level and log director path
	//------------------------------------------------------------------------------------------------
	private final String hsmLogDebugEnvVar       = "HSM_LOG_DEBUG";
	
	//level of logs to generate
	private final String hsmLogGlobalLevelEnvVar = "HSM_LOG_LEVEL";
	
	//directory that will hold log file
	private final String hsmLogGlobalEnvVar      = "HSM_LOG_DIR";
	
	//level of logs to generate (supersede hsmLogGlobalLevelEnvVar)
	private final String hsmLogJCALogLevelEnvVar = "HSM_JCA_LOGLEVEL";
	
	
	//default log file name
	private final String hsmLogDebugDefaultFileName = "jca.log";
	
	//------------------------------------------------------------------------------------------------
	//configuration file
	//------------------------------------------------------------------------------------------------
	private String  m_strConfFile    = null;
	
	//------------------------------------------------------------------------------------------------
	//information to connect with HSM
	//------------------------------------------------------------------------------------------------
	private String  m_strAddress     = null;
	private String  m_strUser        = null;
	private String  m_strPassword    = null;
	/**
	 * A non-null token means token authentication; isUseAccessToken looks only at this field.
	 */
	private byte[]  m_byAccessToken  = null;
	
	//------------------------------------------------------------------------------------------------
	//parameters for log
	//------------------------------------------------------------------------------------------------
	private String  m_strLogFile     = "DinamoJCA.log";
	private int     m_nLogLevel      = LOG_DISABLED;
	
	//------------------------------------------------------------------------------------------------
	//use a secure connection - using TLS Layer
	//------------------------------------------------------------------------------------------------
	private boolean m_bUseTls        = true;
	
	//------------------------------------------------------------------------------------------------
	//whether newly created symmetric / asymmetric keys are exportable
	//------------------------------------------------------------------------------------------------
	private boolean m_bCreateExportableSymKeys = true;
	private boolean m_bCreateExportableAsymKeys = false;
    private boolean m_bExportSubjectPublicKey = false;
	//------------------------------------------------------------------------------------------------
	//file loaded ? default 
	//------------------------------------------------------------------------------------------------
	private boolean m_bIsFileLoaded  = false;
	
	
	
	/**
	 * volatile lets the unsynchronized first check in getInstance see a fully constructed instance
	 * from another thread.
	 */
	private static volatile ConfigurationBag m_Instance = null;
	
	/**
	 * Load calls this first, so a missing file leaves these defaults. m_strConfFile is not reset,
	 * so a path given to setConfFile still decides where Load reads.
	 */
	private void cleanup()
	{
		m_strAddress     = null;
		m_strUser        = null;
		m_strPassword    = null;
		m_byAccessToken  = null;
		m_strLogFile     = "DinamoJCA.log";
		m_nLogLevel      = 0;
		m_bUseTls        = true;
		m_bCreateExportableSymKeys = true;
		m_bCreateExportableAsymKeys = false;
		m_bIsFileLoaded  = false;
	}
	  
	/**
	 * @return the m_bUseTls
	 */
	public boolean isUseTls()
	{
		return m_bUseTls;
	}

	/**
	 * @param m_bUseTls the m_bUseTls to set
	 */
	public void setUseTls(boolean m_bUseTls)
	{
		this.m_bUseTls = m_bUseTls;
	}

	/**
	 * @return the m_bCreateExportableSymKeys
	 */
	public boolean isCreateExportableSymKeys()
	{
		return m_bCreateExportableSymKeys;
	}

	/**
	 * @param m_bCreateExportableSymKeys the m_bCreateExportableSymKeys to set
	 */
	public void setCreateExportableSymKeys(boolean m_bCreateExportableSymKeys)
	{
		this.m_bCreateExportableSymKeys = m_bCreateExportableSymKeys;
	}

	/**
	 * @return the m_bCreateExportableAsymKeys
	 */
	public boolean isCreateExportableAsymKeys()
	{
		return m_bCreateExportableAsymKeys;
	}

	/**
	 * @param m_bCreateExportableAsymKeys the m_bCreateExportableAsymKeys to set
	 */
	public void setCreateExportableAsymKeys(boolean m_bCreateExportableAsymKeys)
	{
		this.m_bCreateExportableAsymKeys = m_bCreateExportableAsymKeys;
	}
	
	public String getConfFile() {
		return m_strConfFile;
	}

	public void setConfFile(String m_strConfFile) {
		this.m_strConfFile = m_strConfFile;
	}
	
	public boolean isUseAccessToken()
	{
		return (null != m_byAccessToken);
	}

	public void setAccessToken(byte[] m_byAccessToken) {
		this.m_byAccessToken = m_byAccessToken;
		// Token and password logins are exclusive, so switching to a token drops user and
		// password.
		cleanPwdCredentials();
	}
	
	public byte[] getAccessToken()
	{
		return(this.m_byAccessToken);
	}
	
	private void cleanPwdCredentials()
	{
		m_strUser         = null;
		m_strPassword     = null;
	
	}
	
	private void cleanAccessTokenCredentials()
	{
		m_byAccessToken      = null;
	}
	
	/**
	 * @return the m_bExportSubjectPublicKey
	 */
	public boolean isM_bExportSubjectPublicKey()
	{
		return m_bExportSubjectPublicKey;
	}

	/**
	 * @param m_bExportSubjectPublicKey the m_bExportSubjectPublicKey to set
	 */
	public void setM_bExportSubjectPublicKey(boolean m_bExportSubjectPublicKey)
	{
		this.m_bExportSubjectPublicKey = m_bExportSubjectPublicKey;
	}
	

	/*
	 * Open configuration
	 * @param initializeFile load the configuration file
	 * @param useEnvVars     apply log settings from environment variables
	 * @exception            RuntimeException when loading fails
	 */
	private ConfigurationBag(boolean initializeFile, boolean useEnvVars)
	{
		// Any failure, including an invalid file version or an unparsable variable, becomes a
		// RuntimeException that keeps only the message. m_Instance then stays null, so a later
		// getInstance tries again.
		try
		{
			if(initializeFile)
			{
				//loading configuration file
				Load();
				
				//environment variables override the file settings
				if(useEnvVars)
				{
					LoadEnvVar();
				}
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public static ConfigurationBag getInstance()
	{
		// Default access reads the file and applies environment overrides.
		return getInstance(true, true);
	}
	
	
	public static ConfigurationBag getInstance(boolean initializeFile)
	{
		// Reads the file but ignores the logging environment variables.
		return getInstance(initializeFile, false);
	}
	
	public static ConfigurationBag getInstance(boolean initializeFile, boolean useEnvVars)
	{
		// Only the first successful call's flags matter; later calls return the existing instance
		// whatever arguments they pass.
		if (m_Instance == null)
		{
			synchronized(ConfigurationBag.class)
			{
				if (m_Instance == null)
				{
					m_Instance = new ConfigurationBag(initializeFile, useEnvVars);
				}
			}
		}
		return m_Instance;
	}
	
	
	public void Save() throws Exception
	{
		// The record is built in memory first so that encrypt can transform it byte by byte into
		// the file.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		
		oos.writeInt(this.outFileVersion);
		oos.writeObject(m_strAddress);
		oos.writeObject(m_strUser);
		oos.writeObject(m_strPassword);
		oos.writeObject(m_strLogFile);
		oos.writeInt(m_nLogLevel);
		oos.writeBoolean(m_bExportSubjectPublicKey);
		oos.writeBoolean(m_bUseTls);

		// A zero length means no token, which matches Load only reading bytes when the length is
		// above zero.
		if(null!=m_byAccessToken)
		{
			oos.writeInt(m_byAccessToken.length);
			oos.write(m_byAccessToken);
		}
		else
		{
			oos.writeInt(0);
		}
		
		oos.writeBoolean(m_bCreateExportableSymKeys);
		oos.writeBoolean(m_bCreateExportableAsymKeys);

		oos.close();

		FileOutputStream fos = null;

		// Save does not consult the property or environment itself; it uses them only if Load
		// already stored the resolved path in m_strConfFile, otherwise the default name in the
		// working directory.
		if (null == m_strConfFile)
		{
			fos = new FileOutputStream(FILE);
		}
		else
		{
			fos = new FileOutputStream(m_strConfFile);
		}

		encrypt(new ByteArrayInputStream(bos.toByteArray()), fos);
		
		// A saved configuration counts as loaded for isFileLoaded.
		m_bIsFileLoaded = true;
	}
		
	//get int environment variable
	private int GetIntEnvVar(String envName, int nDefault)
	{
		int nEnvVarVal = nDefault;
		String envValString = System.getenv(envName);
		if(null != envValString)
		{
			// A non-numeric value throws NumberFormatException, which the constructor turns into a
			// RuntimeException.
			nEnvVarVal = Integer.parseInt(envValString);
		}
		return nEnvVarVal;
	}


	//Mapping between Library level to JCA level
	private int LibLogLevel2JCALogLevel(int nLibLogLevel)
	{
		int retLevel = LOG_INFO;
		
		// For example 0 gives LOG_ERROR (3), 1000 gives LOG_DISABLED (0), and 5 gives LOG_DEBUG
		// (4).
		switch(nLibLogLevel)
		{
			case LIB_LOG_DISABLED:
				retLevel = LOG_DISABLED;
				break;
			case LIB_LOG_ERROR:
				retLevel = LOG_ERROR;
				break;
			default:
				retLevel = LOG_DEBUG;
				break;
		}
		
		return retLevel;
	}
	private void LoadEnvVar()
	{
		//logDir
		String logDebug = null;
		String logGlobal = System.getenv(hsmLogGlobalEnvVar);
		String logJCA = System.getenv(hsmLogDebugEnvVar);
		
		// HSM_LOG_DIR wins over HSM_LOG_DEBUG; if neither is set, the level and log file from the
		// file stay untouched.
		if(logGlobal != null)
		{
			logDebug = logGlobal;
		}
		else
		{
			logDebug = logJCA;
		}
		
		
		//verbose level
		if(logDebug != null)
		{
			// LOG_DEBUG doubles as "not set" here, so HSM_JCA_LOGLEVEL explicitly set to 4 is
			// ignored by the check below.
			int JcaLogLevel = GetIntEnvVar(hsmLogJCALogLevelEnvVar, LOG_DEBUG);
			int logDebugLevel = GetIntEnvVar(hsmLogGlobalLevelEnvVar, LOG_ENV_VAR_NOT_DEFINED);
			
			//default to debug level
			m_nLogLevel = LOG_DEBUG;
			if(logDebugLevel != LOG_ENV_VAR_NOT_DEFINED)
			{
				m_nLogLevel = LibLogLevel2JCALogLevel(logDebugLevel);
			}
			
			//JCA log level has the highest priority
			if(JcaLogLevel != LOG_DEBUG)
			{
				m_nLogLevel = LibLogLevel2JCALogLevel(JcaLogLevel);
			}
			
			System.getenv(hsmLogJCALogLevelEnvVar);
			// A directory value of "logs" makes the log file "logs/jca.log".
			String jcaLogFile = logDebug + "/" + hsmLogDebugDefaultFileName;
			m_strLogFile = jcaLogFile;
		}
		
	}
	
	public void Load() throws Exception
	{
		InputStream file                = null;
		ObjectInputStream ois           = null;
		ByteArrayOutputStream bos       = null;
		
		cleanup();
		
		// The lookup runs only when no path was set beforehand; the property is checked before the
		// environment variable.
		if(null==m_strConfFile)
		{
			//check property - it has higher priority
			m_strConfFile = System.getProperty("dinamo.hsm.configfile");
			
			if ( null == m_strConfFile )
			{
				//check environment
				m_strConfFile = System.getenv(m_strEnvConfFile);
			}
		}
		
		File f;
		
		if (null == m_strConfFile)
		{
			f = new File(FILE);
		}
		else
		{
			f = new File(m_strConfFile);
		}
		
		// If the resolved path does not exist, even one given explicitly, the default name is
		// tried on the classpath instead.
		if (f.exists())
		{
			file = new FileInputStream(f);
		}
		else
		{
			file = getClass().getClassLoader().getResourceAsStream(FILE);
		}

		// With no file anywhere, Load returns quietly with defaults and isFileLoaded stays false.
		if (file == null)
		{
			return;
		}

		bos = new ByteArrayOutputStream();
		try
		{
			// decrypt closes bos itself, and the finally block closes the source even if decrypt
			// throws.
			decrypt(file, bos);
		}
		finally
		{
			file.close();
		}

		ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		int nVersion = ois.readInt();
		// A version below 2 reaches the exception at the end.
		if(nVersion>=FILE_VERSION_2)
		{
			m_strAddress = (String)   ois.readObject();
			m_strUser = (String) ois.readObject();
			m_strPassword = (String) ois.readObject();
			m_strLogFile = (String) ois.readObject();
			m_nLogLevel = ois.readInt();
			m_bExportSubjectPublicKey = ois.readBoolean();
			m_bUseTls = ois.readBoolean();
			
			// Files older than version 4 carry no export flags, so these defaults apply.
			m_bCreateExportableSymKeys = true;
			m_bCreateExportableAsymKeys = false;
			
			// In version 3 the token is optional: an EOFException here just leaves no token.
			if(nVersion==FILE_VERSION_3)
			{
				try
				{
					int accessTokenLength = ois.readInt();
					if(accessTokenLength > 0)
					{
						m_byAccessToken = new byte[accessTokenLength];
						ois.read(m_byAccessToken);
					}
				}
				catch(EOFException e)
				{
					
				}
				
			}
			
			// Same layout Save writes: token length, token bytes, then the symmetric and
			// asymmetric export flags.
			if(nVersion>=FILE_VERSION_4)
			{
				int accessTokenLength = ois.readInt();
				if(accessTokenLength > 0)
				{
					m_byAccessToken = new byte[accessTokenLength];
					ois.read(m_byAccessToken);
				}
				
				m_bCreateExportableSymKeys = ois.readBoolean();
				m_bCreateExportableAsymKeys = ois.readBoolean();
			}

			// Cleanup
			ois.close();

			m_bIsFileLoaded = true;
		}
		else
		{
			throw new Exception("Invalid configuration file");
		}
	}
	
	/**
	 * XOR with a fixed byte undoes itself, so the same routine serves for both directions.
	 */
	private void encrypt(InputStream in, OutputStream out) throws Exception
	{
		decrypt(in, out);
	}

	private void decrypt(InputStream in, OutputStream out) throws Exception
	{	
		// The buffer size comes from available() and one read fills it. Each byte is XORed with a
		// single constant and written, and the output stream is closed afterwards.
		byte[] bt = new byte[in.available()];
		in.read(bt);

		byte m_rcAKEY = 0x6D;
		for (int k = 0; k < bt.length; k++)
		{
			out.write(bt[k] ^ m_rcAKEY);
		}

		// Cleanup
		out.close();
	}
	
	public String getAddress()
	{
		return m_strAddress;
	}

	public void setAddress(String m_strAddress)
	{
		this.m_strAddress = m_strAddress;
	}
	
	public String getUser()
	{
		return m_strUser;
	}

	public void setUser(String m_strUser)
	{
		this.m_strUser = m_strUser;
	}

	public String getPassword()
	{
		return m_strPassword;
	}

	public void setPassword(String m_strPassword)
	{
		this.m_strPassword = m_strPassword;
		// Switching to password login drops any stored access token; the user name is left as it
		// was.
		cleanAccessTokenCredentials();
	}

	public String getLogFile()
	{
		return m_strLogFile;
	}

	public void setLogFile(String m_strLogFile)
	{
		this.m_strLogFile = m_strLogFile;
	}

	public int getLogLevel()
	{
		return m_nLogLevel;
	}

	public void setLogLevel(int m_nLogLevel)
	{
		this.m_nLogLevel = m_nLogLevel;
	}
	
	public boolean isFileLoaded()
	{
		// True after Load has read a version 2 or later file, or after Save.
		return m_bIsFileLoaded;
	}
}
