package br.com.teldalin.provider.netdfence;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Random;

/**
 * This class provides additional string functions.</br>
 *
 */
public class StringUtil
{
	/**
	 * Creates a new string with hexa digits according to a byte array
	 *
	 * @param bytes the source byte array
	 *
	 * @return the string
	 */
	public String ByteToHexaString(byte[] bytes)
	{
		StringBuffer szString = new StringBuffer();

		for( int i = 0; i < bytes.length; i++ )
		{
			// nHigh is the high nibble moved back into place, so nHigh | nLow is the byte as
			// 0..255. For example, -1 gives 0xF0 | 0x0F = ff.
			int nHigh = ( ( bytes[i] >> 4 ) & 15 ) << 4;
			int nLow = ( bytes[i] & 15 );

			// Pads bytes below 0x10 to two digits, e.g. 0x0A gives "0a". An empty array gives "".
			if( nHigh == 0 )
			{
				szString.append( '0' );
			}
			szString.append( Integer.toHexString( nHigh | nLow ) );
		}

		return szString.toString();
	}

	/**
	 * Create a new string to be used as name for a JCA key name.
	 *
	 * @param szSeed the seed
	 *
	 * @return the string
	 */
	public String GenRandKeyNameString( String szSeed )
	{
		Random		rnRandom		= new Random();
		byte[]		pbRandomBytes	= new byte[64];
		String		szRandString	= "";
		MessageDigest	mdMD5			= null;

		// szSeed must not be null. The seed mixes the time, the seed's hash and this instance's
		// hash.
		rnRandom.setSeed( (new Date()).getTime() + szSeed.hashCode() + hashCode() );
		rnRandom.nextBytes( pbRandomBytes );

		// MD5 over seed, date and random bytes as hex; the last 3 digits
		// are replaced by "JCA"
		try
		{
			mdMD5 = MessageDigest.getInstance( "MD5", "SUN" );
			mdMD5.update( szSeed.getBytes() );
			mdMD5.update( (new Date()).toString().getBytes() );
			mdMD5.update( pbRandomBytes );

			byte[] pbMessageDigest = mdMD5.digest();

			// 16 digest bytes give 32 hex digits. Keeping 29 and adding "JCA" gives a 32-character
			// name.
			szRandString = new StringUtil().ByteToHexaString( pbMessageDigest );
			szRandString = szRandString.substring(
				0, szRandString.length() - 3 ) + "JCA";
		}
		catch (Exception e)
		{
		}

		// If the digest fails, the exception is swallowed and "" is returned.
		return szRandString;
	}
}
