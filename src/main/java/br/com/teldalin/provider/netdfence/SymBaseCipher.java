package br.com.teldalin.provider.netdfence;

/**
 * The cipher for symmetric keys held in the HSM.
 */
public class SymBaseCipher extends BaseCipher
{
	public SymBaseCipher()
	{
		Log.LogDebugMessage("[void]", "SymBaseCipher.SymBaseCipher");
		m_nKeyType = CIPHER_SYMMETRIC;
		Log.LogDebugMessage("return[void]", "SymBaseCipher.SymBaseCipher");
	}
}
