package br.com.teldalin.provider.netdfence;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Class responsible for generating and formatting the generated logs
 */
public class Log {
	
	/** Log Level */
	private final static int	LOG_INFO	 		= 1;
	
	/** Log Level */
	private final static int	LOG_WARNING		= 2;
	
	/** Log Level */
	private final static int	LOG_ERROR 		= 3;
	
	/** Log Level */
	private final static int	LOG_DEBUG  	    = 4;
	
	/** Log Entry */
	private final static String LOG_INFO_NAME	 	 = "I";
	
	/** Log Entry */
	private final static String LOG_WARNING_NAME	 = "W";
	
	/** Log Entry */
	private final static String LOG_ERROR_NAME  	 = "E";
	
	/** Log Entry */
	private final static String LOG_DEBUG_NAME       = "D";
	
	/** Log levle */
	private static int    nDebugLevel = LOG_ERROR;
	
	/** Active File */
	private static RandomAccessFile LogFile = null;	
	
	/** Minimum format size */
	private static int nMinFormatSize = 50;
	
	static 
	{
        Init();
	}
	
    
    /**
     * 
     * Initialize the log environment
     * 
     * @return true if was initialized, false otherwise
     */
    static synchronized boolean Init( )
    {
    	boolean	bInit = false;
    	
    	if ( LogFile == null )
    	{
    		try
    		{
    			ConfigurationBag cfg = ConfigurationBag.getInstance();
    			
    			nDebugLevel = cfg.getLogLevel();
    			
    			LogFile = new RandomAccessFile(cfg.getLogFile(),"rw");
    			LogFile.seek(LogFile.length());
				bInit = true;
    		}
    		catch ( IOException e )
    		{
    			bInit = false;
    		}
    	}

    	return(bInit);
    }

    /**
     * 
     * Register a message to the log, using a default parameter log
     * 
     * @param strMessageP - Message to write
     */
	public static synchronized void LogMessage( String strMessageP)
	{
		try
		{
			if ( strMessageP != null )
			{
				String 				strLocalMessage = "";
				GregorianCalendar 	calendar = new GregorianCalendar();
				
		  		//Date
				strLocalMessage = "[" + calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "] [pid] " + LOG_ERROR_NAME;
		 	
				//Formatting
				strLocalMessage += " [method] ";
				for ( int nIndex = 0; nIndex < (nMinFormatSize - "method".length()); nIndex++ )
				{
					strLocalMessage += " ";
				}
				
				LogFile.writeBytes( strLocalMessage + strMessageP + "\r\n" );
			}
		}
		catch(Exception e)
		{
			if ( LogFile == null )
			{
				if ( Init() )
				{
					LogMessage(strMessageP);
				}
			}
		}
	}


	/**
	 * 
	 * Log a Debug string
	 * 
	 * @param strMessageP - message
	 * @param strLevelP - level
	 * @param strMethodP - method name
	 */
	public static synchronized void LogMessage( String strMessageP, 
			                                    String strLevelP, 
			                                    String strMethodP)
	{
		try
		{
			if ( strMessageP != null )
			{
				GregorianCalendar 	calendar = new GregorianCalendar();
				String 				strLocalMessage;
				
				strLocalMessage = "[" + calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "] [" + String.format("%04d", Thread.currentThread().getId() ) + "] " + strLevelP;
				
				//Formatting
				strLocalMessage += " [" + strMethodP + "] ";
				if ( nMinFormatSize > strMethodP.length() )
				{
					for ( int nIndex = 0; nIndex < (nMinFormatSize - strMethodP.length()); nIndex++ )
					{
						strLocalMessage += " ";
					}
				}
				else
				{
					strLocalMessage += "         ";
				}
				
				
				//Saving the log now
				LogFile.writeBytes( strLocalMessage + strMessageP + "\r\n" );
			}
		}
		catch(Exception e)
		{
			if ( LogFile == null )
			{
				if ( Init() )
				{
					LogMessage(strMessageP, strLevelP, strMethodP);
				}
			}
		}
	}


	/**
	 * 
	 * Log a buffer
	 * 
	 * @param strTitleP - title
	 * @param byBufferP - buffer
	 * @param strLevelP - level name
	 * @param strMethodP - method name
	 */
	public static synchronized void LogBuffer(String strTitleP, 
			                                  byte[] byBufferP, 
			                                  String strLevelP, 
			                                  String strMethodP)
	{
		try
		{
			if ( byBufferP != null )
			{
				GregorianCalendar 	calendar = new GregorianCalendar();
				String 				strLocalMessage;
				
				strLocalMessage = "[" + calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "] [0000] " + strLevelP;

				
				//Formatting
				strLocalMessage += " [" + strMethodP + "] ";
				if ( nMinFormatSize > strMethodP.length() )
				{
					for ( int nIndex = 0; nIndex < (nMinFormatSize - strMethodP.length()); nIndex++ )
					{
						strLocalMessage += " ";
					}
				}
				else
				{
					strLocalMessage += "         ";
				}

				//Message
				strLocalMessage += strTitleP + " : \r\n";
				strLocalMessage += getHexString( byBufferP ) + "\r\n";

				//Saving the log now
				LogFile.writeBytes(strLocalMessage);
			}
		}
		catch(Exception e)
		{
			if ( LogFile == null )
			{
				if ( Init() )
				{
					LogBuffer(strTitleP, byBufferP, strLevelP, strMethodP);
				}
			}
		}
	}

	/**
	 * Log info message in the log, if level allows
	 * 
	 * @param strMessageP - message to register
	 * @param strMethodP - method name
	 */
	public static void LogInfoMessage( String strMessageP, String strMethodP)
	{
		if ( (LOG_INFO == nDebugLevel) || (LOG_DEBUG == nDebugLevel)  ) 
		{
			LogMessage(strMessageP, LOG_INFO_NAME,strMethodP);
		}
	}
	
	
	/**
	 * Log warning message in the log, if level allows
	 * 
	 * @param strMessageP - message to register
	 * @param strMethodP - method name
	 */
	public static void LogWarningMessage( String strMessageP, String strMethodP)
	{
		if ( (LOG_WARNING == nDebugLevel) || (LOG_DEBUG == nDebugLevel)  ) 
		{
			LogMessage(strMessageP, LOG_WARNING_NAME,strMethodP);
		}
	}


	/**
	 * Log error message in the log, if level allows
	 * 
	 * @param strMessageP - message to register
	 * @param strMethodP - method name
	 */
	public static void LogErrorMessage( String strMessageP, String strMethodP )
	{
		if ( (LOG_ERROR == nDebugLevel) || (LOG_DEBUG == nDebugLevel)  ) 
		{
			LogMessage(strMessageP, LOG_ERROR_NAME ,strMethodP);
		}
	}

	/**
	 * Log debug message in the log, if level allows
	 * 
	 * @param strMessageP - message to register
	 * @param strMethodP - method name
	 */
	public static void LogDebugMessage( String strMessageP, String strMethodP)
	{
		if ( LOG_DEBUG == nDebugLevel  ) 
		{
			LogMessage(strMessageP, LOG_DEBUG_NAME,strMethodP);
		}
	}


	/**
	 * Log debug buffer in the log, if level allows
	 * 
	 * @param strTitleP - buffer tile
	 * @param byBufferP - buffer data
	 * @param strMethodP - method name
	 */
	public static void LogDebugBuffer( String strTitleP, byte[] byBufferP, String strMethodP)
	{
		if ( LOG_DEBUG == nDebugLevel  ) 
		{
			LogBuffer(strTitleP, byBufferP, LOG_DEBUG_NAME,strMethodP);
		}
	}

	/**
	 * Buid hexadecimal string from data
	 * 
	 * @param data - data to be converted
	 * @return string with the data in hexadecimal format
	 * @throws Exception - could not convert
	 */
	public static String getHexString( byte[] data ) throws Exception
	{
		String s = "";
		
		for (int i = 0; i < data.length; i++)
		{
			s += Integer.toString( 256 + (data[i] & 0xff), 16 ).substring( 1 );
		}
		
		return s;
	}
}
