package br.com.teldalin.provider.netdfence;

import java.io.Serializable;

/**
 * Specific session (login) parameters for one key: the HSM address, user and password that its
 * sessions open with instead of ConfigurationBag's.
 */
public class ND_ConnectionParams implements Serializable
{
	public static final long serialVersionUID = 3120846913021707L;

	private String m_strAddress;
	private String m_strUser;
	private String m_strPassword;

	public ND_ConnectionParams(String strAddress, String strUser, String strPassword)
	{
		Log.LogDebugMessage("strAddress: " + strAddress + " strUser: " + strUser, "ND_ConnectionParams.ND_ConnectionParams");
		m_strAddress = strAddress;
		m_strUser = strUser;
		m_strPassword = strPassword;
		Log.LogDebugMessage("return[void]", "ND_ConnectionParams.ND_ConnectionParams");
	}

	public String getAddress()
	{
		return m_strAddress;
	}

	public String getUser()
	{
		return m_strUser;
	}

	public String getPassword()
	{
		return m_strPassword;
	}
}
