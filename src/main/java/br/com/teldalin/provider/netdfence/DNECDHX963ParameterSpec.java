package br.com.teldalin.provider.netdfence;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies the set of parameters unique for EC DH X9.63
 */
public class DNECDHX963ParameterSpec implements AlgorithmParameterSpec 
{
	
	//short information for key attributes
	private byte[]  m_kdfData        = null;
	private int     m_keyLen         = 0;
	private int     m_keyAttributes  = 1;
	
	
	/**
	 * Create Parameter for ECC algorithm
	 * @param byKdfDataP  : byKdfDataP data
	 * @param nKeyLenP      : Key lenght
	 */
	public DNECDHX963ParameterSpec(byte[] byKdfDataP, int nKeyLenP )
	{
		Log.LogDebugMessage("[void]", "DNECDHX963ParameterSpec.DNECDHX963ParameterSpec");
		
		m_kdfData         = byKdfDataP;
		m_keyLen          = nKeyLenP;
		
		Log.LogDebugMessage("return[void]", "DNECDHX963ParameterSpec.DNECDHX963ParameterSpec");
	}

	/**
	 * Create Parameter for ECC algorithm
	 * @param byKdfDataP     : byKdfDataP data
	 * @param nKeyLenP         : Key lenght
	 * @param bListToRevokeP : Revoke list
	 * @param bIsTempP       : Is it temporary
	 */
	public DNECDHX963ParameterSpec(byte[] byKdfDataP, int nKeyLenP, boolean bListToRevokeP, boolean bIsTempP )
	{
		Log.LogDebugMessage("[void]", "DNECDHX963ParameterSpec.DNECDHX963ParameterSpec");
		
		m_kdfData        = byKdfDataP;
		m_keyLen         = nKeyLenP;
		if ( ! bListToRevokeP )
		{
			m_keyAttributes &= 1; 
		}
		if ( bIsTempP )
		{
			m_keyAttributes |= 0x00000004;
		}
		
		Log.LogDebugMessage("return[void]", "DNECDHX963ParameterSpec.DNECDHX963ParameterSpec");
	}


	/** 
	 * Get Key data
	 * @return key data
	 */
	public byte[] getKdfData() 
	{
		Log.LogDebugMessage("[void]", "DNECDHX963ParameterSpec.getKdfData");
		
		return m_kdfData;
	}
	

	/** 
	 * Get key lenght
	 * @return key lenght
	 */
	public int getKeyLen() 
	{
		Log.LogDebugMessage("[void]", "DNECDHX963ParameterSpec.getKeyLen");
		
		return m_keyLen;
	}
	

	/** 
	 * Get Key attributes
	 * @return key attributes 
	 */
	public int getKeyAttributes() 
	{
		Log.LogDebugMessage("[void]", "DNECDHX963ParameterSpec.getKeyAttributes");
		
		return m_keyAttributes;
	}
	
}
