package br.com.teldalin.provider.netdfence;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Log {
	private static final int LOG_INFO = 1; // activate LogInfoMessage()
											// calls
	private static final int LOG_WARNING = 2; // activate
												// LogWarningMessage()
												// calls
	private static final int LOG_ERROR = 3; // activate
											// LogErrorMessage() calls
	private static final int LOG_DEBUG = 4; // activate all calls, including
											// LogDebugMessage() and
											// LogDebugBuffer()

	private static final String LOG_INFO_NAME = "I";
	private static final String LOG_WARNING_NAME = "W";
	private static final String LOG_ERROR_NAME = "E";
	private static final String LOG_DEBUG_NAME = "D";

	private static int nDebugLevel = LOG_ERROR;
	private static OutputStreamWriter LogFile = null;
	private static OutputStreamWriter LogErrorFile = null;

	private static int nMinFormatSize = 50;

	static {
		Init();
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Open the log files to register the logs
	 * </p>
	 * 
	 * 
	 * @return boolean <p>
	 *         <strong>Values:</strong> true if the files were opened
	 *         successfully. false otherwise.
	 */
	static synchronized boolean Init() {
		FileWriter fw;
		boolean fLogInit = false;
		
		if (LogFile == null) {
			try {
				fLogInit = false;
				ConfigurationBag config = ConfigurationBag.getInstance();
				nDebugLevel = config.getLogLevel();
				if (config.isStdoutLog() == false) {
					fw = new FileWriter(config.getLogFile(), true);
					LogFile = fw;
					LogErrorFile = LogFile;
				} else {
					LogFile = new OutputStreamWriter(System.out);
					LogErrorFile = new OutputStreamWriter(System.err);
					LogErrorFile.flush();
				}
				fLogInit = true;
			} catch (IOException ex) {
			}
		}

		return fLogInit;
	}

	private static OutputStreamWriter GetWriter(boolean bIsError) {
		if (!bIsError)
			return LogFile;

		return LogErrorFile;
	}

	public static synchronized void LogMessage(String strMsg) {
		OutputStreamWriter pLogFile = GetWriter(false);

		try {
			if (strMsg != null) {
				GregorianCalendar date = new GregorianCalendar();
				pLogFile.write("[" + date.get(Calendar.DAY_OF_MONTH) + "/"
						+ (date.get(Calendar.MONTH) + 1) + "/"
						+ date.get(Calendar.YEAR) + " "
						+ date.get(Calendar.HOUR_OF_DAY) + ":"
						+ date.get(Calendar.MINUTE) + ":"
						+ date.get(Calendar.SECOND) + "] [" + "pid" + "] " + "E"
						+ " [" + "method" + "] ");

				for (int nCount = 0; nCount < (nMinFormatSize - "method"
						.length()); nCount++)
					pLogFile.write(" ");

				pLogFile.write(strMsg + "\r\n");
				pLogFile.flush();
			}
		} catch (Exception e) {

			// the writer was never opened: try to open it and log again
			if (pLogFile == null)
				if (Init())
					LogMessage(strMsg);
		}
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Log a debug message. The message will be
	 * logged only if the debug level is LOG_DEBUG (4).
	 * </p>
	 * 
	 * @param strMsg
	 *            <p>
	 *            <strong>Values:</strong> String with the message
	 * @param strText
	 *            <p>
	 *            <strong>Values:</strong> String with the caller name
	 */
	public static void LogDebugMessage(String strMsg, final String strText) {
		if (LOG_DEBUG == nDebugLevel) {
			LogMessage(strMsg, LOG_DEBUG_NAME, strText, false);
		}
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Log a debug buffer. The buffer will be
	 * logged only if the debug level is LOG_DEBUG (4).
	 * </p>
	 * 
	 * @param strMsg
	 *            <p>
	 *            <strong>Values:</strong> String with the message to show before
	 *            buffer.
	 * @param buffer
	 *            <p>
	 *            <strong>Values:</strong> byte[] with buffer content.
	 * @param strText
	 *            <p>
	 *            <strong>Values:</strong> String with the caller name
	 */
	public static void LogDebugBuffer(String strMsg, byte[] buffer,
			final String strText) {
		if (LOG_DEBUG == nDebugLevel) {
			LogBuffer(strMsg, buffer, LOG_DEBUG_NAME, strText);
		}
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Log error at the error log. The error
	 * message will be logged only if the debug level is LOG_ERROR (3) or
	 * LOG_DEBUG (4).
	 * </p>
	 * 
	 * @param strMsg
	 *            <p>
	 *            <strong>Values:</strong> String with the message to be logged
	 * @param strText
	 *            <p>
	 *            <strong>Values:</strong> String with the caller name
	 */
	public static void LogErrorMessage(String strMsg, final String strText) {
		if (LOG_ERROR == nDebugLevel || LOG_DEBUG == nDebugLevel) {
			LogMessage(strMsg, LOG_ERROR_NAME, strText, true);
		}
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Log warning at the Info log. The
	 * warning message will be logged only if the debug level is LOG_WARNING
	 * (2) or LOG_DEBUG (4).
	 * </p>
	 * 
	 * @param strMsg
	 *            <p>
	 *            <strong>Values:</strong> String with the message to be logged
	 * @param strText
	 *            <p>
	 *            <strong>Values:</strong> String with the caller name
	 */
	public static void LogWarningMessage(String strMsg, String strText) {
		if (LOG_WARNING == nDebugLevel || LOG_DEBUG == nDebugLevel) {
			LogMessage(strMsg, LOG_WARNING_NAME, strText, false);
		}
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Log information message. The information
	 * message will be logged only if the debug level is LOG_INFO (1) or
	 * LOG_DEBUG (4).
	 * </p>
	 * 
	 * @param strMsg
	 *            <p>
	 *            <strong>Values:</strong> String with the message to be logged
	 * @param strText
	 *            <p>
	 *            <strong>Values:</strong> String with the caller name
	 */
	public static void LogInfoMessage(String strMsg, String strText) {
		if (LOG_INFO == nDebugLevel || LOG_DEBUG == nDebugLevel) {
			LogMessage(strMsg, LOG_INFO_NAME, strText, false);
		}
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Write a formatted message to the log, or
	 * to the error log when bIsError is set.
	 * </p>
	 * 
	 * @param strMsg
	 *            <p>
	 *            <strong>Values:</strong> String with the message to be logged
	 * @param strLogLevel
	 *            <p>
	 *            <strong>Values:</strong> String with the log level
	 * @param strText
	 *            <p>
	 *            <strong>Values:</strong> String with the caller name
	 * @param bIsError
	 *            <p>
	 *            <strong>Values:</strong> indicate if the message is an error.
	 */
	public static synchronized void LogMessage(String strMsg, String strLogLevel,
			String strText, boolean bIsError) {
		OutputStreamWriter pLogFile = GetWriter(bIsError);
		
		try {
			if (strMsg != null) {
				GregorianCalendar date = new GregorianCalendar();
				pLogFile.write(
						"[" + date.get(Calendar.DAY_OF_MONTH) + "/"
								+ (date.get(Calendar.MONTH) + 1) + "/"
								+ date.get(Calendar.YEAR) + " "
								+ date.get(Calendar.HOUR_OF_DAY) + ":"
								+ date.get(Calendar.MINUTE) + ":"
								+ date.get(Calendar.SECOND) + "] ["
								+ String.format("%04d",
										Thread.currentThread().getId())
								+ "] " + strLogLevel + " [" + strText + "] ");

				if (nMinFormatSize > strText.length()) {

					for (int nCount = 0; nCount < (nMinFormatSize
							- strText.length()); nCount++)
						pLogFile.write(" ");

				} else
					pLogFile.write("         ");

				pLogFile.write(strMsg + "\r\n");
				pLogFile.flush();
			}
		} catch (Exception e) {

			// the writer was never opened: try to open it and log again
			if (pLogFile == null)
				if (Init())
					LogMessage(strMsg, strLogLevel, strText, bIsError);
		}
	}

	/**
	 * 
	 * <p>
	 * <strong>Description: </strong> return the byte array in Hex string
	 * representation
	 * </p>
	 * 
	 * 
	 * @return String - Hex String.
	 */
	public static String getHexString(byte[] bytes) throws Exception {
		String out = "";

		for (int i = 0; i < bytes.length; i++)
			out += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
		return out;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Write a formatted buffer, as a hex
	 * string, to the log.
	 * </p>
	 * 
	 * @param strMsg
	 *            <p>
	 *            <strong>Values:</strong> String with the message to display
	 *            before the buffer
	 * @param pBuffer
	 *            <p>
	 *            <strong>Values:</strong> byte[] with the buffer content.
	 * @param strLogLevel
	 *            <p>
	 *            <strong>Values:</strong> String with the log level
	 * @param strText
	 *            <p>
	 *            <strong>Values:</strong> String with the caller name
	 */
	public static synchronized void LogBuffer(String strMsg, byte[] pBuffer,
			String strLogLevel, String strText) {
		OutputStreamWriter pLogFile = GetWriter(false);

		try {
			if (pBuffer != null) {
				GregorianCalendar date = new GregorianCalendar();
				pLogFile.write(
						"[" + date.get(Calendar.DAY_OF_MONTH) + "/"
								+ (date.get(Calendar.MONTH) + 1) + "/"
								+ date.get(Calendar.YEAR) + " "
								+ date.get(Calendar.HOUR_OF_DAY) + ":"
								+ date.get(Calendar.MINUTE) + ":"
								+ date.get(Calendar.SECOND) + "] [0000] "
								+ strLogLevel + " [" + strText + "] ");

				if (nMinFormatSize > strText.length()) {

					for (int nCount = 0; nCount < (nMinFormatSize
							- strText.length()); nCount++)
						pLogFile.write(" ");

				} else
					pLogFile.write("         ");

				pLogFile.write(strMsg + " : " + "\r\n");

				pLogFile.write(getHexString(pBuffer));

				pLogFile.write("\r\n");
				pLogFile.flush();
			}
		} catch (Exception e) {
			// the writer was never opened: try to open it and log again
			if (pLogFile == null)
				if (Init())
					LogBuffer(strMsg, pBuffer, strLogLevel, strText);
		}
	}


}
