package br.com.teldalin.provider.netdfence;

/**
 * The Class JCAUtils.
 */
public class JCAUtils {

	/**
	 * Convert Key Information from Java to HSM
	 * 
	 * @param algorithm - algorithm infos
	 * @param keySize - size infos
	 * @return HSM key ids
	 */
	public static int getSymKeyInfo2HSMAlgId(String algorithm, int keySize)
	{
		
		if (algorithm.equalsIgnoreCase("AES"))
		{	
			switch (keySize)
			{
				case 128: return 7;
				case 192: return 8;
				case 256: return 9;
			}
		}
		else if (algorithm.equalsIgnoreCase("DESede"))
		{	
			switch (keySize)
			{
				case 112: return 2;
				case 168: return 3;
			}
		}
		else if (algorithm.equalsIgnoreCase("DES"))
		{
			switch (keySize)
			{
				case 56: return 1;
			}
		}
		else if (algorithm.equalsIgnoreCase("DESX"))
		{
			switch (keySize)
			{
				case 192: return 91;
			}
		}		
		
		return 0;
	}
}
