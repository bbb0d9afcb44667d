/*
 * Opens and closes one HSM session, whose handle is held in an 8-byte buffer that other classes
 * pass to native calls. Connection settings come from ConfigurationBag or from a key's own
 * parameters. A failed open is only logged: status stays CLOSED, and getSession still returns the
 * unfilled handle bytes.
 */
package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

public class NDSession {
	private TacNDJavaLib m_ndFence = new TacNDJavaLib();
	private byte[] m_jhSession = new byte[8];
	private static final int OPEN = 1;
	private static final int CLOSED = 2;

	private int nStatus = CLOSED;
	/**
	 * Static and shared by all sessions: once any constructor sets 8, later sessions with an empty
	 * address pass 8 as well.
	 */
	private static int m_nConnectionType;

	static ConfigurationBag cfg = ConfigurationBag.getInstance();

	public NDSession() {
		this(cfg.getAddress(), cfg.getUser(), cfg.getPassword());
	}

	/**
	 * Opens the session with a key's own parameters.
	 */
	public NDSession(ND_ConnectionParams clConn) {
		this(clConn.getAddress(), clConn.getUser(), clConn.getPassword());
	}

	private NDSession(String strAddress, String strUser, String strPassword) {
		int nRet = 0;

		// a configured address selects a network connection
		if (0 != (strAddress.compareToIgnoreCase("")))
			m_nConnectionType = 8;

		nRet = m_ndFence.J_DOpenSession(m_jhSession, 4433, strUser, strPassword,
				strAddress, m_nConnectionType);
		if (nRet != 0) {
			nStatus = CLOSED;
			Log.LogDebugMessage("error(J_DOpenSession): " + nRet,
					"NDSession.NDSession");
			Log.LogDebugMessage("return: [void]", "NDSession.NDSession");

			return;
		}
		nStatus = OPEN;
	}

	public void finalize() {
		if (OPEN == nStatus)
			m_ndFence.J_DCloseSession(m_jhSession, 0);
	}

	public byte[] getSession() {
		return this.m_jhSession;
	}

	public void Dispose() {
		if (OPEN == nStatus)
			m_ndFence.J_DCloseSession(m_jhSession, 0);

		// Marking the session CLOSED means a later finalize does not close it a second time.
		nStatus = CLOSED;
	}
}
