package br.com.teldalin.provider.netdfence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** 
 * Configuration File Manager.
 */
final public class ConfigurationBag implements Serializable 
{
    
    //log levels
    public static final int LOG_DISABLED = 0;
    public static final int LOG_INFO = 1;
    public static final int LOG_WARNING = 2;
    public static final int LOG_ERROR = 3;
    public static final int LOG_DEBUG = 4;
    
    public static final long serialVersionUID = 962049762426857L;
    
    private final int VERSION = 1; //configuration format version
    private final String FILE = "Configuration.ND"; //configuration file
    
    private String m_strAddress; //NetD address
    private String m_strUser; //user name
    private String m_strPassword; //user password
    private String m_strLogFile = "c:\\TacJCA.log"; //path to log file  
    private int m_nLogLevel = LOG_DISABLED; //log level
    
    //attribute for singleton control
    private static volatile ConfigurationBag m_Instance = null;
        
    /** 
     * Tries to load the configuration file; errors are ignored.
     */ 
    private ConfigurationBag()
    {
        try
        {
            Load(); //try to load configuration file            
        }
        catch(Exception excpt)
        {
        }
    }
    
    /** 
     * Force this class to be a singleton.
     */ 
    public static ConfigurationBag getInstance()
    {
        if(m_Instance == null)
        {
            synchronized(ConfigurationBag.class)
            {
                if(m_Instance == null)
                    m_Instance = new ConfigurationBag();
            } 
        }
        return m_Instance;
    }    
      
    /** 
     * Writes configuration to file.
     * @exception Exception for I/O or encryption problem.
     */ 
   public void Save() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream dat = new ObjectOutputStream(out);
        
        dat.writeInt(VERSION);
        dat.writeObject(m_strAddress);
        dat.writeObject(m_strUser); 
        dat.writeObject(m_strPassword);
        dat.writeObject(m_strLogFile);
        dat.writeInt(m_nLogLevel);
        
        dat.close();
        
        //encrypt file
        FileOutputStream file = new FileOutputStream(FILE);
        encrypt(new ByteArrayInputStream(out.toByteArray()),file);
    }
    
    /** 
      * Reads configuration from file.
     * @exception Exception When file doesn't exist, is not readable or its version doesn't match.
      */ 
    public void Load() throws Exception
    {
        //decrypt file
        FileInputStream file = new FileInputStream(FILE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            decrypt(file, out);
        }
        finally
        {
            file.close();
        }
        
        ObjectInputStream dat = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())); 
        
        int nVersion = dat.readInt(); 
        
        if(nVersion == VERSION)
        {
            m_strAddress = (String) dat.readObject();
            m_strUser = (String) dat.readObject();
            m_strPassword = (String) dat.readObject();
            m_strLogFile = (String)dat.readObject();
            m_nLogLevel = dat.readInt();
            
            dat.close();           
        }
        else
        {
            throw new Exception("Invalid configuration file");
        }
    }  
    
    /** 
     * Encrypt a file using a predefined key.
     * @param in Stream of the unencrypted file
     * @param out Stream of the encrypted file
     * @exception Exception for I/O or encryption problem.
     */ 
    private void encrypt(InputStream in, OutputStream out) throws Exception
    { 
        byte[] buf = new byte[1024]; 
        //a 8  bytes long key
        byte[] byKey = { (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00 };

        // Create the key
        SecretKey key = new SecretKeySpec(byKey, "DES");

        //create cipher
        Cipher cipher = Cipher.getInstance("DES", "SunJCE"); 
        cipher.init(Cipher.ENCRYPT_MODE, key);
        out = new CipherOutputStream(out, cipher); 

        int numRead = 0; 
        while ((numRead = in.read(buf)) >= 0) 
        { 
            out.write(buf, 0, numRead); 
        } 
        out.close(); 
    }
    
    /** 
     * Dencrypt a file using a predefined key.
     * @param in Stream of the encrypted file
     * @param out Stream of the unencrypted file
     * @exception Exception for I/O or decryption problem.
     */ 
    private void decrypt(InputStream in, OutputStream out) throws Exception
    { 
        byte[] buf = new byte[1024]; 
        //a 8  bytes long key
        byte[] byKey = { (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00,
                         (byte)0x00 };

        // Create the key
        SecretKey key = new SecretKeySpec(byKey, "DES");

        //create cipher
        Cipher cipher = Cipher.getInstance("DES", "SunJCE"); 
        cipher.init(Cipher.DECRYPT_MODE, key);
        
        in = new CipherInputStream(in, cipher); 

        int numRead = 0; 
        while ((numRead = in.read(buf)) >= 0) 
        { 
            out.write(buf, 0, numRead); 
        } 
        out.close(); 
    }
    
    public String getAddress()
    {
        return m_strAddress;
    }
    
    public void setAddress(String strAddress)
    {
        m_strAddress = strAddress;
    }
    
    public String getUser()
    {
        return m_strUser;
    }
    
    public void setUser(String strUser)
    {
        m_strUser = strUser;
    }
    
    protected String getPassword()
    {
        return m_strPassword;
    }
    
    public void setPassword(String strPassword)
    {
        m_strPassword = strPassword;
    }
    
    public String getLogFile()
    {
        return m_strLogFile;
    }
    public void setLogFile(String strLogFile)
    {
        m_strLogFile = strLogFile;
    }
    
    public int getLogLevel()
    {
        return m_nLogLevel;
    }
    public void setLogLevel(int nLogLevel)
    {
        m_nLogLevel = nLogLevel;
    }           
}
