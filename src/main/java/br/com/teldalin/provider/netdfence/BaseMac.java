package br.com.teldalin.provider.netdfence;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * Every operation is delegated to a JCA Mac for m_szAlg, which subclasses set. Any call other than
 * engineInit, made before a successful engineInit, fails with a NullPointerException on
 * m_ForeingMac.
 */
public class BaseMac extends MacSpi {

	/*
	 * @param m_szAlg : Keeps an String with AlgName. Used to specify what 
         * Symmetric Message Authentication Code Algorithm to use in Mac Object. 
	 */
	protected String m_szAlg = null;
    
	
	/*
	 * @param m_ForeingMac : Designated instantiation of 
	 * Mac to which all operations are delegated.
	 */

	private Mac m_ForeingMac = null;
	
	/*
	 * engineDoFinal : 
	 *		Processes doFinal for the input and pad bytes, returning the 
	 *	     requested MAC byte array.
	 * 		
	 *	@return byte[]: The computed MAC.
	 */	
    protected byte[] engineDoFinal()
	{
		Log.LogDebugMessage("[void]","BaseMac.engineDoFinal");
		// Mac.doFinal also resets the delegate, so it is ready for new data under the same key.
		byte[] pbComputedMac =  m_ForeingMac.doFinal();
		Log.LogDebugMessage("return (len): "+pbComputedMac.length,"BaseMac.engineDoFinal");
		return pbComputedMac;    
    }
	/*
	 * engineGetMacLength : 
	 *		Returns the Mac Length supported by the Mac Spi.
	 * 		
	 *	@return int: The MAC length in bytes.
	 */	    
    protected  int engineGetMacLength()
	{
		Log.LogDebugMessage("[void]","BaseMac.engineGetMacLength");
		int nMaclength = m_ForeingMac.getMacLength();
		Log.LogDebugMessage("return: "+nMaclength,"BaseMac.engineGetMacLength");
		return nMaclength;
			
	}
	/*
	 * engineInit :   
	 *	@param Key
	 *	@param AlgorithmParameterSpec
	 *	
	 *	Inicializates the MacSpi with a Key and and AlgorithmParameterSpec, it
	 * can be null.  
	 */	    
    protected void engineInit(Key key,
			      AlgorithmParameterSpec params)
	throws InvalidKeyException,
	InvalidAlgorithmParameterException
	{        
		// key must not be null. params may be null and is passed on unchanged.
		Log.LogDebugMessage("key (alg): "+key.getAlgorithm()+
				    " key (format): " + key.getFormat()+
				    " AlgorithmParameterSpec : " + params,
				    "BaseMac.engineInit");

		try
		{
			// Mac.getInstance takes the most preferred registered provider that supports m_szAlg.
			m_ForeingMac = Mac.getInstance(m_szAlg);
			// If init throws, m_ForeingMac already holds the new, uninitialized Mac.
			m_ForeingMac.init(key, params);	        
		}
		catch(NoSuchAlgorithmException e)
		{
			// No provider serves m_szAlg, so there is no Mac to hand the work to.
			Log.LogErrorMessage("Exception: "+
					    e.getMessage()+
					    "Stack: "+
					    e.getStackTrace(),
					    "BaseMac.engineInit");
			throw new ProviderException(e);
		}
		catch(InvalidKeyException e)
		{    
			// Key and parameter errors are rethrown to the caller after logging.
			Log.LogErrorMessage("Exception: "+
					    e.getMessage()+
					    "Stack: "+
					    e.getStackTrace(),
					    "BaseMac.engineInit");
				throw e;
		}
		catch(InvalidAlgorithmParameterException e)
		{
			Log.LogErrorMessage("Exception: "+
					    e.getMessage()+
					    "Stack: "+
					    e.getStackTrace(),
					    "BaseMac.engineInit");
			throw e;
		}
		Log.LogDebugMessage("return:[void]",
                        "BaseMac.engineInit");	        
    }
    /*
     * engineReset :
     *		Resets the engine to its origins
     */
    protected void engineReset(){
	Log.LogDebugMessage("[void]","BaseMac.engineReset");
	m_ForeingMac.reset();
	Log.LogDebugMessage("return:[void]","BaseMac.engineReset");		
    }
    /*
     * engineUpdate: 
     *			Updates the MAC with the value of the byte passed
     * 			
     *	@param: byte 	
     *
     */
    protected void engineUpdate(byte input){
	Log.LogDebugMessage("byte: "+ input,
			    "BaseMac.engineUpdate");
	m_ForeingMac.update(input);
	Log.LogDebugMessage("return:[void]",
			    "BaseMac.engineUpdate");		
    }
    /*
     * engineUpdate: 
     *			Updates the MAC with the values of the byte[] passed starting at offset and is len long.
     * 			
     *	@param: byte[]
     *      @param: offset 	
     *      @param: len
     *
     */
    protected void engineUpdate(byte[] input,  int offset, int len){
	 Log.LogDebugMessage("byte[](len): "+input.length+
						" offset: "+offset+
						" inputlen: "+len,
						"BaseMac.engineUpdate");
	 
	 m_ForeingMac.update(input, offset, len);
	 Log.LogDebugMessage("return:[void]",
		 		"BaseMac.engineUpdate");
    }
}
