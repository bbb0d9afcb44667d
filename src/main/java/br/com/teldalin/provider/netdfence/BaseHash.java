package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.ProviderException;

/**
 * @class BaseHash : Basic implementation of the MessageDigestSpi functionality.
 * @brief This base class implements the Message Digest engine Service
 *	  Provider Interface.
 * 	   Hashing is done by the NetDefence native library methods, unless a
 *	  foreign digest from the "SUN" provider has been set, in which case
 *	  all calls are delegated to it.
 */

public class BaseHash extends MessageDigestSpi
	{
	/*
	 * @param m_Status : Keeps the state of the hash algorithm.
	 */
	private static final int HASH_READY		= 0x01;
	private static final int HASH_FINALIZED	= 0x02;
	/**
	 * The native hash handle is created lazily. Starting in FINALIZED makes the first update, or a
	 * digest with no update, call InitHash. FinHash puts the state back here, so the next update
	 * opens a fresh session and handle.
	 */
	private int m_Status=HASH_FINALIZED;

	/*
	 * @param m_HASH_ALG : Specify what Hash algorithm we should use. 
	 */
	int m_HASH_ALG = 0;

	/*
	 * @param m_nDigestLength : Keeps the digest length of each algorithm.
	 *
	 */
	int m_nDigestLength = 0;
	
	/*
	 * @param m_ndFence : An instance of class TacNDJavaLib to access all
	 * 		   library functions.
	 */

	TacNDJavaLib m_ndFence = new TacNDJavaLib();
	
	/* 
	 * @param m_ndSession : An instance of class NDSession to access all 
	 *                      Session functions.
	 */
	private NDSession m_ndSession;

	/*
	 * @param m_jhHash : Keeps an instance of Hash handle.
	 */

	private byte[] m_jhHash = new byte[8];
	
	/*
	 * @param m_ForeingDigest : Designated instantiation of 
	 * MessageDigest if needed by some algorithm which is not supported by 
	 * HSM.
	 */

	MessageDigest m_ForeingDigest = null;

	/*
	 * @param m_szHashAlgName : specify the common name of an specific algorithm
	 * {MD2, MD5, SHA1, SHA256, SHA384, SHA512...} to get an instance.
	 */

	String m_szHashAlgName = null;

	/*
	 * InitForeingHash :
	 * 		Gets an instance of the MessageDigest algorithm named by
	 *	   m_szHashAlgName from the "SUN" provider. On failure the native
	 *	   digest is used.
	 */

	protected void InitForeingHash()
		{
		try
			{
			// Only the first call looks up the provider; later calls keep the instance already
			// held.
			if(m_ForeingDigest==null)
				{
				Log.LogDebugMessage("Using Foreing Digest: "+
							m_szHashAlgName,
							"BaseHash.InitForeingHash");
				m_ForeingDigest = MessageDigest.
						getInstance(m_szHashAlgName,
									"SUN");
				}
			}
		catch(Exception e)
			{
			// Any failure, including an unknown algorithm or provider, leaves the field null, so
			// every later call takes the native path.
			m_ForeingDigest = null;
			Log.LogDebugMessage("Should use ND Digest: "+
						m_szHashAlgName,
						"BaseHash.InitForeingHash");
			}
		}

	/*
	 * InitHash : Opens a session and creates a native hash handle.
	 */

	protected void InitHash()
		{
		int nRet = 0;
		Log.LogDebugMessage("[void]","BaseHash.InitHash");
		m_ndSession = new NDSession();
		// Each hash opens its own session; FinHash disposes it together with the handle.
		nRet = m_ndFence.J_DCreateHash(m_ndSession.getSession(),
						m_HASH_ALG,
						null,
						0,
						m_jhHash);
		if (nRet != 0)
			Log.LogErrorMessage("J_DCreateHash: "+nRet,
						"BaseHash.InitHash");
		// Set even when J_DCreateHash fails, so FinHash will still try to destroy the handle and
		// dispose the session.
		m_Status=HASH_READY;
		Log.LogDebugMessage("return:[void]","BaseHash.InitHash");
		}

	/*
	 * FinHash : Destroys the native hash handle and its session.
	 */

	public void FinHash()
		{
		Log.LogDebugMessage("[void]","BaseHash.FinHash");
		// A foreign digest owns no native handle or session, so there is nothing to release.
		if(m_ForeingDigest != null)
			{
			return;
			}
		// Guarding on READY keeps a second call from destroying the same handle twice, for example
		// engineReset right after engineDigest.
		if (m_Status==HASH_READY)
			{
			m_ndFence.J_DDestroyHash(m_jhHash);
			m_ndSession.Dispose();
			}
		m_Status=HASH_FINALIZED;
		Log.LogDebugMessage("return:[void]","BaseHash.FinHash");
		}

	/*
	 * engineGetDigestLength : 
	 *	This method returns the digest length for each message digest
	 *	algorithm. 
	 *
	 *	@return int = the digest size in bytes.
	 */	

	protected int engineGetDigestLength()
		{
		int nLen=0;
		Log.LogDebugMessage("[void]",
					"BaseHash.engineGetDigestLength");
		if(m_ForeingDigest!=null)
			{
			nLen = m_ForeingDigest.getDigestLength();
			}
		else
			{
			// Stays 0 unless a subclass sets m_nDigestLength.
			nLen=m_nDigestLength;
			}
		Log.LogDebugMessage("return:"+nLen,
						"BaseHash.engineGetDigestLength");
		return nLen;
		}

	/*
	 * engineUpdate(byte input) :
	 * 	Updates the message digest using the specified byte.
	 * 	
	 *	@param :  The an input byte to update the message digest.
	 */

	protected void engineUpdate(byte input)
		{
		int nRet = 0;
		Log.LogDebugMessage("input: "+ input,
						"BaseHash.engineUpdate");
		if(m_ForeingDigest!=null)
			{
			m_ForeingDigest.update(input);
			}
		else
			{
			// The single byte is wrapped in a one-element array and hashed with a length of 1.
			byte[] jbaData = new byte[1];
			jbaData[0]=input;
			// This is the first byte after construction, a digest or a reset, so a new native hash
			// is opened before hashing.
			if(HASH_FINALIZED==m_Status)
				{
				this.InitHash();
				}
			nRet =	m_ndFence.J_DHashData(m_jhHash,
						jbaData,
						1,
						0);
			if (nRet != 0)
				Log.LogErrorMessage("J_DHashData: "+
						nRet,
						"BaseHash.engineUpdate");
			}

		Log.LogDebugMessage("return:[void]","BaseHash.engineUpdate");
		}
	
	/*
	 * engineUpdate(byte[] input, int offset, int len) :
	 * 	Updates the message digest using the byte from a specified byte array,
	 * 	starting at an offset relative to the beginning of the array.
	 * 	
	 * @param byte[] : An array of bytes to update message digest.
	 * @param int : The position relative to 0 that marks the offset of the byte
	 *             to be updated in byte[].
	 * @param int : The number of bytes to be processed down from the offset.
	 */

	protected void engineUpdate(byte[] input, int offset, int len)
		{
		int nRet=0;
		Log.LogDebugMessage("input(len):"+input.length+
					" offset:"+offset+
					" len:"+len,
					"BaseHash.engineUpdate");
		if(m_ForeingDigest!=null)
			{
			m_ForeingDigest.update(input,offset,len);
			}
		else
			{
			if(HASH_FINALIZED==m_Status)
				{
				this.InitHash();
				}
			nRet = m_ndFence.J_DHashData(m_jhHash, 
						input, 
						offset,
						len,
						0);
			if (nRet != 0)
				Log.LogErrorMessage("J_DHashData: "+nRet,
						"BaseHash.engineUpdate");
			}
		Log.LogDebugMessage("return:[void]",
					"BaseHash.engineUpdate");
		}

	/*
	 * engineDigest() :
	 * 	Returns the digest and finish the hash operation.
	 * 	A call to this method resets the digest.
	 *		
	 *	@return byte[] : The array of byte with the digest bytes. 
	 */

	protected byte[] engineDigest()
		{
		int[] pnNativeReturn = new int[1];
		byte[] pbDigest = null;
		Log.LogDebugMessage("[void]","BaseHash.engineDigest");
		if(m_ForeingDigest!=null)
			{
			pbDigest = m_ForeingDigest.digest();
			}
		else
			{
			if(HASH_FINALIZED==m_Status)
				this.InitHash();
			pbDigest = 
			m_ndFence.J_DGetHashParam(m_jhHash,
						2,
						0,
						pnNativeReturn);

			// The native status comes back through the one-element array. A nonzero value releases
			// the hash and is thrown as a ProviderException.
			if (pnNativeReturn[0] != 0)
				{
				Log.LogErrorMessage(
						"J_DGetHashParam: "+
						pnNativeReturn[0],
						"BaseHash.engineDigest");
				this.FinHash();
				throw new ProviderException("Failed to do HSM operation. Error: (" + pnNativeReturn[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(pnNativeReturn[0]));
				}

			// Releasing the handle after the value is read is what resets the digest; the next
			// update starts a new hash through InitHash.
			this.FinHash();
			}
		Log.LogDebugMessage("return:[void]",
						"BaseHash.engineUpdate");
		return pbDigest;
		}
	
	/*
	 * engineDigest(byte[] buf, int offset, int len)
	 * 	Computes the message digest and writes the result to the buffer
	 * 	supplied as a parameter, starting at an offset relative to the
	 * 	beginning of the array. The length parameter must be at least the
	 * 	digest length. This call results in the digest being reset.
	 *	
	 *	@param byte[] buf : The output buffer to which the digest will be 
	 *			       written. The buffer must be long enough to
	 *			       contain the digest. 
	 *	@param int    offset : The index relative to 0 at which digest will
	 *			       be written.  
	 *	@param int    len : The number of bytes available in the buffer,
	 *			    starting at offset, for the digest.
	 *	@return int   The number of bytes written to the buffer is returned. 
	 */

	protected int engineDigest(byte[] buf, int offset, int len) 
					throws DigestException
		{
		int nLen=0;
		Log.LogDebugMessage("input(len):"+buf.length+
						" offset:"+offset+
						" len:"+len,
						"BaseHash.engineDigest");
		if(m_ForeingDigest!=null)
			nLen = m_ForeingDigest.digest(buf,offset,len);
		else
			{
			byte[] pbHashValue = this.engineDigest();

			// Compared with the length actually returned, not with m_nDigestLength. The digest has
			// already been taken and the native hash released, so the object is reset even when
			// this throws. For example, a 20-byte digest with len 16 throws.
			if(len<pbHashValue.length)
				{
				Log.LogErrorMessage(
					"Exception: Insufficient destination buffer.",
					"BaseHash.engineDigest");

				throw new DigestException(
					"Insufficient destination buffer.");
				}
			// Writes exactly pbHashValue.length bytes starting at offset; the rest of buf is left
			// as it was.
			System.arraycopy(pbHashValue,0,buf,offset,pbHashValue.length);
			nLen = pbHashValue.length;
			}
		Log.LogDebugMessage("return: "+nLen,
					"BaseHash.engineDigest");
		return 	nLen;
	      }

	/*
	 * engineReset() : 
	 *	Resets the MessageDigestSpi. After a call to this method, the 
	 *	MessageDigestSpi is reset to its initial state. That means, no data 
	 *	has been passed to it yet. 
	 */

	protected void engineReset()
		{
		Log.LogDebugMessage("[void]","BaseHash.engineReset");
		// On the native path a reset only releases the handle; the next update creates a new one.
		if (m_ForeingDigest!=null)
			m_ForeingDigest.reset();
		else
			this.FinHash();
		Log.LogDebugMessage("return:[void]",
						"BaseHash.engineReset");
		}

	/*
	 * clone() :  
	 * 	Returns a clone of the foreign digest; the native digest is not
	 * 	clonable.
	 */
	 public Object clone() throws CloneNotSupportedException
		{
		Log.LogDebugMessage("[void]","BaseHash.clone");
		// The returned object is the cloned MessageDigest, not a BaseHash.
		if(m_ForeingDigest!=null)
			return m_ForeingDigest.clone();
		else
			{
			Log.LogErrorMessage(
					"Exception: Not clonable.",
					"BaseHash.clone");
			throw new CloneNotSupportedException("Not clonable.");
			} 
		}
	
	/*
	 * MessageDigestSpi implementations: each sets the HSM hash id and the digest length.
	 */
	public static final class MD5 extends BaseHash
		{
		public MD5()	{m_HASH_ALG = 1; m_nDigestLength = 16; Log.LogDebugMessage("[void]", "BaseHash.MD5");}
		}
	public static final class SHA1 extends BaseHash
		{
		public SHA1()	{m_HASH_ALG = 2; m_nDigestLength = 20; Log.LogDebugMessage("[void]", "BaseHash.SHA1");}
		}
	public static final class SHA224 extends BaseHash
		{
		public SHA224()	{m_HASH_ALG = 7; m_nDigestLength = 28; Log.LogDebugMessage("[void]", "BaseHash.SHA224");}
		}
	public static final class SHA256 extends BaseHash
		{
		public SHA256()	{m_HASH_ALG = 4; m_nDigestLength = 32; Log.LogDebugMessage("[void]", "BaseHash.SHA256");}
		}
	public static final class SHA384 extends BaseHash
		{
		public SHA384()	{m_HASH_ALG = 5; m_nDigestLength = 48; Log.LogDebugMessage("[void]", "BaseHash.SHA384");}
		}
	public static final class SHA512 extends BaseHash
		{
		public SHA512()	{m_HASH_ALG = 6; m_nDigestLength = 64; Log.LogDebugMessage("[void]", "BaseHash.SHA512");}
		}
	}
