/*
 * Holds one process-wide set of HSM connection and logging settings, read from a serialized file
 * whose bytes are XORed with a fixed byte, with the log settings optionally overridden from
 * environment variables. getInstance creates the instance once, and its constructor runs Load and
 * then, if asked, LoadEnvVar, so environment values win over file values. Load and Save share one
 * field layout and pass the bytes through the same XOR routine in both directions. Setters change
 * only memory until Save is called; the password and access token setters each clear the other
 * credential.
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

/********************************************//**
 * Stores dinamo connection parameters and log configurations 
 * @ingroup jca_classes 
 ***********************************************/
public final class ConfigurationBag implements Serializable
{
    public static final int LOG_DISABLED    = 0;
    public static final int LOG_INFO        = 1;
    public static final int LOG_WARNING     = 2;
    public static final int LOG_ERROR       = 3;
    public static final int LOG_DEBUG       = 4;

    /**
     * Level numbers from the underlying library, translated by LibLogLevel2JCALogLevel: 1000 maps
     * to LOG_DISABLED, 0 to LOG_ERROR, and any other value to LOG_DEBUG.
     */
    private static final int LIB_LOG_DISABLED = 1000;
    private static final int LIB_LOG_ERROR = 0;
    
    /**
     * Sentinel default for GetIntEnvVar so LoadEnvVar can tell an unset HSM_LOG_LEVEL from a set
     * one.
     */
    public static final int LOG_ENV_VAR_NOT_DEFINED = -1;
    
    /**
     * Layout versions Load accepts; Save always writes version 4 through m_nOutFileVersion.
     */
    private static final int FILE_VERSION_2 = 2;
    private static final int FILE_VERSION_3 = 3;
    private static final int FILE_VERSION_4 = 4;
    public final static long serialVersionUID = 962049762426857L;

    private final int   m_nOutFileVersion = FILE_VERSION_4;
    /**
     * Environment variable Load consults for the file path when neither setConfFile nor the
     * dinamo.hsm.configfile system property supplied one.
     */
    private final String  m_strEnvConfFile = "DIN_JCA_CONF_FILE";
    /**
     * Default file name, resolved against the working directory and also used as the classpath
     * resource name.
     */
    private final String  FILE = "Configuration.ND";
    private final String  hsmLogDebugEnvVar = "HSM_LOG_DEBUG";
    // the use of HSM_LOG_LEVEL enviroment variable for the JCA log level control
    // sets the jca log leve to the same value as the CBP log level.
    private final String  hsmLogGlobalLevelEnvVar = "HSM_LOG_LEVEL";
    // HSM_LOG_DIR is common to JCA and CBP, if set JCA uses the same 
    // directory aas and writes the jca log file jca.log
    private final String  hsmLogGlobalEnvVar = "HSM_LOG_DIR";
    private final String  hsmLogJCAStdout = "stdout"; 
    private final String  hsmLogJCALogLevelEnvVar = "HSM_JCA_LOGLEVEL";
    private final String  hsmLogDebugDefaultFileName = "jca.log";
    private String  m_strConfFile = null; // full path to config file
    private String  m_strAddress = null;
    private String  m_strUser = null;
    private String  m_strPassword = null;
    private byte[]  m_byAccessToken = null;
    /**
     * LoadEnvVar may replace this with "stdout" or with a directory followed by "/jca.log".
     */
    private String  m_strLogFile = "DinamoJCA.log"; // if null, no file will b gen
    private int      m_nLogLevel = LOG_DISABLED; // 0-disabled, 1-info, 2-warn, 3-error, 4-debug
    private boolean m_bUseTls = true;
    private boolean m_bCreateExportableSymKeys = true;
    private boolean m_bCreateExportableAsymKeys = false;
    private boolean m_bIsStdoutLog = false;
    /**
     * Derived from the address in Load and setAddress; Save does not write it.
     */
    private boolean m_bIsAddressDefined = false;

    public boolean isStdoutLog() {
	return m_bIsStdoutLog;
    }

    public void setIsStdoutLog(boolean isStdoutLog) {
	this.m_bIsStdoutLog = isStdoutLog;
    }


    /**
     * Runs at the start of Load so a file with fewer fields, or no file at all, does not keep
     * values from an earlier load; m_strConfFile is kept so a reload reads the same path.
     */
    private void cleanup()
    {
        m_strAddress = null;
        m_strUser = null;
        m_strPassword = null;
        m_byAccessToken = null;
        m_strLogFile = "DinamoJCA.log"; // if null, no file will b gen
        m_nLogLevel = LOG_DISABLED; 
        m_bUseTls = true;
        m_bIsStdoutLog = false;
        m_bCreateExportableSymKeys = true;
        m_bCreateExportableAsymKeys = false;
        m_bIsFileLoaded = false;
        m_bIsAddressDefined = false;
    }

    public boolean isAddressDefined() {
        return m_bIsAddressDefined;
    }

    public boolean isUseTls() {
        return m_bUseTls;
    }

    public void setUseTls(boolean m_bUseTls) {
        this.m_bUseTls = m_bUseTls;
    }
    
    public boolean isCreateExportableSymKeys() {
        return m_bCreateExportableSymKeys;
    }

    public void setCreateExportableSymKeys(boolean createExportableSymKeys) {
        this.m_bCreateExportableSymKeys = createExportableSymKeys;
    }

    public boolean isCreateExportableAsymKeys() {
        return m_bCreateExportableAsymKeys;
    }

    public void setCreateExportableAsymKeys(boolean createExportableAsymKeys) {
        this.m_bCreateExportableAsymKeys = createExportableAsymKeys;
    }

    public String getConfFile() {
        return m_strConfFile;
    }

    public void setConfFile(String strConfFile) 
    {
	this.m_strConfFile = strConfFile;
    }

    /**
     * True for any non-null token, including a zero-length array passed to setAccessToken.
     */
    public boolean isUseAccessToken() {
	return m_byAccessToken != null;
    }

	/**
	 * Clearing user and password keeps token and password credentials from being held at the same
	 * time.
	 */
	public void setAccessToken(byte[] byAccessToken)
	{
		m_byAccessToken = byAccessToken;
		cleanPwdCredentials();
	}

	public byte[] getAccessToken()
	{
		return m_byAccessToken;
	}

    private void cleanPwdCredentials() {
	m_strUser = null;
	m_strPassword = null;
    }

	private void cleanAccessTokenCredentials()
	{
		m_byAccessToken = null;
	}

	private boolean m_bExportSubjectPublicKey = false;

	public boolean isM_bExportSubjectPublicKey()
	{
        return m_bExportSubjectPublicKey;
    }

	public void setM_bExportSubjectPublicKey(boolean m_bExportSubjectPublicKey)
	{
        this.m_bExportSubjectPublicKey = m_bExportSubjectPublicKey;
    }

    /**
     * Set by a successful Load or Save, cleared by cleanup; stays false when neither a file nor a
     * classpath resource is found.
     */
    private boolean m_bIsFileLoaded = false;
    //Singleton Section -------------------
    private static volatile ConfigurationBag m_Instance = null;
  	
    /**
     * Environment overrides apply only when load is true; any exception is rethrown as a
     * RuntimeException carrying only the message, so the original type and stack are not kept.
     */
    private ConfigurationBag(boolean load, boolean useEnvVar)
    {
        try
        {
            if(load)
            {
                Load();
                if (useEnvVar) {
                    LoadEnvVar();
                }
            }
        }
        catch(Exception e)
        {
            throw new RuntimeException( e.getMessage() );
        }
    }
    
    public static ConfigurationBag getInstance()
    {
        return getInstance( true /*load*/, true /*useEnvVar*/ );
    }
    
    public static ConfigurationBag getInstance(boolean load)
    {
        return getInstance(load, false);
    } 
    
    /**
     * Double-checked locking on the volatile field; only the first call's arguments take effect,
     * so calling getInstance(false) first makes every later getInstance() return the unloaded
     * instance.
     */
    public static ConfigurationBag getInstance(boolean load, boolean useEnvVar)
    {
        if( m_Instance == null )
        {
            synchronized ( ConfigurationBag.class )
            {
                if( m_Instance == null )
                {
                    m_Instance = new ConfigurationBag(load, useEnvVar);
                }
            }
        }
        return m_Instance;
    }
    
    //-------------------------------------
    // Apply data to the stream and encrypt everything in file.
    public void Save() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ObjectOutputStream dat = new ObjectOutputStream(out);

        // The write order here must match the version 4 read order in Load field for field.
        dat.writeInt( m_nOutFileVersion );

        dat.writeObject( m_strAddress );
        dat.writeObject( m_strUser );
        dat.writeObject( m_strPassword );
        dat.writeObject( m_strLogFile );
        dat.writeInt( m_nLogLevel );
    	dat.writeBoolean( m_bExportSubjectPublicKey );
    	dat.writeBoolean( m_bUseTls );
    	// Length prefix then raw bytes; a length of 0 means no token, which Load reads back as a
    	// null token.
    	if (null != m_byAccessToken)
    	{
            dat.writeInt( m_byAccessToken.length );
    		dat.write( m_byAccessToken );
    	}
    	else
    	{
            dat.writeInt( 0 );
    	}
    	dat.writeBoolean( m_bCreateExportableSymKeys );
    	dat.writeBoolean( m_bCreateExportableAsymKeys );

        // Closing flushes the object stream's buffer into out before toByteArray is taken.
        dat.close();

        FileOutputStream file = null;

        // Writes to the path Load resolved or setConfFile set, otherwise to FILE in the working
        // directory.
        if( null == m_strConfFile )
        {
            file = new FileOutputStream( FILE );
        }
        else
        {
            file = new FileOutputStream(m_strConfFile);
        }

        // The XOR routine closes the file stream when it finishes.
        encrypt( new ByteArrayInputStream(out.toByteArray()), file );

        m_bIsFileLoaded = true;
    }

    /**
     * A non-numeric value makes Integer.parseInt throw NumberFormatException, which propagates out
     * of LoadEnvVar.
     */
    private int GetIntEnvVar(String envVar, int defaultValue)
    {
        int retValue = defaultValue;
        String envVarValue = System.getenv( envVar );
        if( envVarValue != null )
        {
            retValue = Integer.parseInt( envVarValue );
        }
        return retValue;
    }

    private int LibLogLevel2JCALogLevel(int libLevel) {
        switch( libLevel )
        {
            case LIB_LOG_DISABLED:
                return LOG_DISABLED;
            case LIB_LOG_ERROR:
                return LOG_ERROR;
            default:
                return LOG_DEBUG;
        }
    }

    private void LoadEnvVar() {
        String logGlobalLogValue = System.getenv( hsmLogGlobalEnvVar );
        String logDebugValue = System.getenv( hsmLogDebugEnvVar );
        // HSM_LOG_DIR takes precedence over HSM_LOG_DEBUG; when neither is set, the log settings
        // from the file stay unchanged.
        if( logGlobalLogValue != null )
        {
            logDebugValue = logGlobalLogValue;
        }
        if( logDebugValue != null )
        {
            // true jva log to stdout
            if (logDebugValue.equalsIgnoreCase( hsmLogJCAStdout ) )
        	{ 
        	    m_bIsStdoutLog = true;
        	}
            // jca log level
            {
                int logGlobalLevelValue = GetIntEnvVar( hsmLogGlobalLevelEnvVar, LOG_ENV_VAR_NOT_DEFINED );
                // With a log location present but no level variable, the level defaults to
                // LOG_DEBUG.
                m_nLogLevel = LOG_DEBUG;
                if( logGlobalLevelValue != LOG_ENV_VAR_NOT_DEFINED)
                {
                    //do not consider values > LOG_DEBUG
                    m_nLogLevel = LibLogLevel2JCALogLevel( logGlobalLevelValue );
                }
                // allows the the JCA log level to be controled with
                // hsmLogJCALogLevelEnvVar as well,
                // if present its value will override the one from hsmLogGlobalLevelEnvVar.
                int jcaLogLevel = GetIntEnvVar( hsmLogJCALogLevelEnvVar, LOG_DEBUG );
                // A value of 4 is treated the same as unset, so HSM_JCA_LOGLEVEL=4 leaves the
                // HSM_LOG_LEVEL result in place; for example, HSM_LOG_LEVEL=0 gives LOG_ERROR, and
                // adding HSM_JCA_LOGLEVEL=1000 turns that into LOG_DISABLED.
                if( jcaLogLevel != LOG_DEBUG )
                {
                    //do not consider values > LOG_DEBUG
                    m_nLogLevel = LibLogLevel2JCALogLevel( jcaLogLevel );
                }
                System.getenv( hsmLogJCALogLevelEnvVar );
            }
            // jca log file
            {
                // For example, HSM_LOG_DIR=/var/log gives /var/log/jca.log, while a value of
                // "stdout" is kept as the log file name unchanged.
                m_strLogFile = logDebugValue;
                if( !m_bIsStdoutLog )
                {
                    m_strLogFile += "/";
                    m_strLogFile += hsmLogDebugDefaultFileName;
                }
            }
        }        
    }

    //-------------------------------------
    // Reads the whole file and decrypt in memory.
    public void Load() throws Exception
    {
        InputStream file = null;
        File arquivo = null;
        
        cleanup();
        
        // Path lookup order is setConfFile, then the system property, then the environment
        // variable, then FILE in the working directory.
        if( null == m_strConfFile )
        {
            m_strConfFile = System.getProperty("dinamo.hsm.configfile");
            if (null == m_strConfFile) {
                m_strConfFile = System.getenv(m_strEnvConfFile);
            }
        }
        if( null == m_strConfFile )
        {
            arquivo = new File( FILE );
        }
        else
        {
            arquivo = new File( m_strConfFile );
        }
        if( arquivo.exists() )
        {
            file = new FileInputStream( arquivo );
        }
        else
        {
            // The classpath fallback always looks for FILE, even when a different path was
            // configured but does not exist.
            file = this.getClass().getClassLoader().getResourceAsStream( FILE );
        }

        // With no source found, the defaults from cleanup stay, m_bIsFileLoaded stays false, and
        // Load returns normally.
        if( file == null)
            return;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            decrypt( file, out );
        }
        finally
        {
            file.close();
        }

        ObjectInputStream dat = new ObjectInputStream( new ByteArrayInputStream( out.toByteArray() ) );

        //Check file version
        int nVersion = (int) dat.readInt();

        // Versions below 2 are rejected; every version from 2 on starts with the same eight
        // fields.
        if( nVersion >= FILE_VERSION_2 )
        {
            m_strAddress = (String) dat.readObject();
            m_bIsAddressDefined = (null != m_strAddress && 0 != m_strAddress.compareToIgnoreCase(""));
            m_strUser = (String) dat.readObject();
            m_strPassword = (String) dat.readObject();
            m_strLogFile = (String) dat.readObject();
            m_nLogLevel = (int) dat.readInt();
            m_bExportSubjectPublicKey = (boolean) dat.readBoolean();
            m_bUseTls = (boolean) dat.readBoolean();
            // Versions 2 and 3 do not store these flags, so they get fixed defaults that version 4
            // then overwrites.
            m_bCreateExportableSymKeys = true; // symmetric keys must be created as always exportables
            m_bCreateExportableAsymKeys = false; //asymmetric keys must be created as exportables only if explicitly requested

            if(nVersion == FILE_VERSION_3)
            {
                // In version 3 the token is optional, so hitting end of stream leaves it null
                // instead of failing.
                try
                {
                    int accessTokenLen = dat.readInt();
                    if (accessTokenLen > 0)
                    {
                        m_byAccessToken = new byte[accessTokenLen];
                        dat.read(m_byAccessToken);
                    }
                }
                catch(EOFException e)
                {
                }
            }
            if (nVersion >= FILE_VERSION_4)
            {
                // Version 4 always has a token length, possibly 0, followed by the two
                // exportable-key flags, mirroring Save.
                int accessTokenLen = dat.readInt();
                if (accessTokenLen>0)
                {
                    m_byAccessToken = new byte[accessTokenLen];
                    dat.read(m_byAccessToken);
                }
                m_bCreateExportableSymKeys = dat.readBoolean();
                m_bCreateExportableAsymKeys = dat.readBoolean();
            }
        }
        else
        {
            throw new Exception( "Invalid configuration file" );
        }

        dat.close();

        m_bIsFileLoaded = true;
    }

    //-------------------------------------
    private void encrypt( InputStream in, OutputStream out ) throws Exception
    {
        decrypt(in, out);
    }
    //-------------------------------------
    private void decrypt( InputStream in, OutputStream out ) throws Exception
    {
        // Reads the whole input in one call sized by available(), then XORs each byte with the
        // same single-byte key; applying it twice restores the input, which is why encrypt just
        // delegates here.
        byte [] pbInput = new byte[in.available()];
        in.read(pbInput);
        byte bKey = 109;

        for (int i=0; i< pbInput.length; i++)
        {
            out.write(pbInput[i]^bKey);
        }
        // Closing out here also closes the file stream passed in by Save.
        out.close();
    }
    //-------------------------------------
    public String getAddress() {
        return m_strAddress;
    }

    /**
     * An empty address, compared case-insensitively with "", marks the address as not defined.
     */
    public void setAddress(String strAddress) {
        this.m_strAddress = strAddress;
        m_bIsAddressDefined = (0 != m_strAddress.compareToIgnoreCase(""));
    }
    //-------------------------------------
    public String getUser() {
        return m_strUser;
    }

    public void setUser(String strUser) {
        this.m_strUser = strUser;
    }
    //-------------------------------------
    public String getPassword() {
        return m_strPassword;
    }

    /**
     * Setting a password drops any access token, so isUseAccessToken becomes false.
     */
    public void setPassword(String strPassword) {
        this.m_strPassword = strPassword;
        cleanAccessTokenCredentials();
    }
    //-------------------------------------
    public String getLogFile() {
        return m_strLogFile;
    }

    public void setLogFile(String strLogFile) {
        this.m_strLogFile = strLogFile;
    }
    //-------------------------------------
    public int getLogLevel() {
        return m_nLogLevel;
    }

    /**
     * No range check is made; the LOG_ constants span 0 to 4.
     */
    public void setLogLevel( int nLogLevel ) {
        this.m_nLogLevel = nLogLevel;
    }
    //-------------------------------------
    public boolean isFileLoaded() {
        return m_bIsFileLoaded;
    }
     
}
