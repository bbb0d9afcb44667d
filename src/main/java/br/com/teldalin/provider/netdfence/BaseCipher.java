/*
 * Runs JCE cipher operations on HSM-held keys through TacNDJavaLib native calls, or hands them to
 * a SunJCE cipher when engineInit routes a non-HSM key there. engineInit picks the path and fixes
 * the key. engineSetMode and engineSetPadding record numeric codes for the HSM and the strings
 * used to build the SunJCE transformation. Each update and final step first calls
 * InitializeCipher, which opens a session, loads the key handle and sets padding, mode and IV once
 * per operation; engineDoFinal then calls FinalizeCipher to release them. The m_nState flag links
 * these steps, so a run of updates shares one session until the final call, and the two
 * SymmetricOperation overloads do the HSM work, buffering asymmetric input until that call.
 */
package br.com.teldalin.provider.netdfence;

import br.com.teldalin.TacNDJavaLib;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class BaseCipher extends CipherSpi {
	/**
	 * m_nState holds one of these two values. InitializeCipher moves it to READY and
	 * FinalizeCipher back to FINALIZED, so each of them acts at most once per operation.
	 */
	private static final int CIPHER_READY = 1;
	private static final int CIPHER_FINALIZED = 2;
	/**
	 * Values for m_nKeyType. This field steers engineGetIV, engineGetOutputSize, mode and padding
	 * parsing and InitializeCipher, while SymmetricOperation picks its branch from
	 * isAsymmetricKey(m_nAlgId) instead.
	 */
	public static final int CIPHER_SYMMETRIC = 1;
	public static final int CIPHER_ASYMMETRIC = 2;
	public static final int CIPHER_ASYM_PRI = 1;
	public static final int CIPHER_ASYM_PUB = 2;

	int m_nKeyType = CIPHER_SYMMETRIC;// CIPHER_SYMMETRIC or CIPHER_ASYMMETRIC
	int m_nAsymKeyType = CIPHER_ASYM_PRI;// CIPHER_ASYM_PRI or CIPHER_ASYM_PUB
	/**
	 * Padding code passed to J_DSetKeyParam: 0 none, 1 PKCS5, 2 zero, as engineSetPadding assigns
	 * them. The starting value 1 holds until a recognised padding name is set.
	 */
	int m_nPadding = 1;
	/**
	 * Mode code passed to J_DSetKeyParam: 1 for ECB and 2 for CBC, as engineSetMode assigns them.
	 * It starts at 2.
	 */
	int m_nMode = 2;
	int m_nOperation = Cipher.ENCRYPT_MODE;
	/**
	 * Taken from the key at init. It selects the block size and the asymmetric handling, and its
	 * value before the next key arrives decides that init's SunJCE-or-ND choice.
	 */
	int m_nAlgId = 0;

	String m_szPadding = null;
	String m_szMode = null;
	String m_szOperation = null;
	/**
	 * Algorithm name of the last non-HSM key; getTransformation builds on it.
	 */
	String m_szKey = null;

	ND_HSMObject m_HsmObj = null;
	ND_SymKey m_SymKey = null;
	/**
	 * Starts finalized so that the first update or final call opens a session.
	 */
	int m_nState = CIPHER_FINALIZED;

	TacNDJavaLib m_ndFence = new TacNDJavaLib();
	NDSession m_ndSession = null;
	/**
	 * Written by J_DGetUserKey or J_DImportKey with the native key handle, then passed to the
	 * encrypt, decrypt, set-param and destroy calls.
	 */
	byte[] m_hKey = new byte[8];
	/**
	 * When set, the engine operations delegate to this SunJCE cipher and InitializeCipher opens no
	 * HSM session.
	 */
	Cipher m_ForeingCipher = null;
	/**
	 * The parameters that the four-argument engineInit hands to the foreign cipher's init.
	 */
	AlgorithmParameterSpec m_ForeingParams = null;

	/**
	 * Collects asymmetric input across update calls. The final call reads it whole and replaces it
	 * with a new stream.
	 */
	ByteArrayOutputStream m_PrivateEncBuffer = new ByteArrayOutputStream();
	public BaseCipher() {
		Log.LogDebugMessage("[void]", "BaseCipher.BaseCipher"); 
		Log.LogDebugMessage("return[void]", "BaseCipher.BaseCipher");
	}
	/**
	 * Accepts only ND_HSMObject keys. The size comes from the key's own getKeySize for the key's
	 * own algorithm id, not from this cipher's state.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		int nKeySize = 0;
		Log.LogDebugMessage("key(alg): "+key.getAlgorithm(), "BaseCipher.engineGetKeySize");
		if(!(key instanceof ND_HSMObject)){
			Log.LogErrorMessage("   Exception: Invalid key. (not a HSM key).", "BaseCipher.engineGetKeySize");
			throw new InvalidKeyException("Invalid key. (not a HSM key).");
		}
		ND_HSMObject objKey = (ND_HSMObject) key;
		Log.LogDebugMessage("return: "+objKey.getKeySize(objKey.m_nAlgId), "BaseCipher.engineGetKeySize");
		nKeySize = objKey.getKeySize(objKey.m_nAlgId);
		return nKeySize;
	}
	/**
	 * Runs a complete operation: opens the session, does the final step, then releases it. If the
	 * block size or the padding is refused, the session and handle are released as well.
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		Log.LogDebugMessage("data(len): "+(input==null?0:input.length)+" offset: "+inputOffset+" size: "+inputLen, "BaseCipher.engineDoFinal");
		int[] pnRet = new int[1];
		byte[] pbReturn = null;
		// Does nothing if an earlier update left the cipher ready, so the final step continues on
		// that session and key handle.
		InitializeCipher();
		try{
			if(m_ForeingCipher == null)
				pbReturn = SymmetricOperation(input, inputOffset, inputLen, 1, pnRet);
			else{
				Log.LogDebugMessage("m_ForeingCipher.doFinal(input, inputOffset, inputLen)", "BaseCipher.engineDoFinal");
				pbReturn = m_ForeingCipher.doFinal(input, inputOffset, inputLen);
			}
			// A foreign cipher stays, so a later call without a new init goes to it again.
			FinalizeCipher();
		}
		catch(IllegalBlockSizeException | BadPaddingException e){
			Log.LogErrorMessage("Exception: "+e.getMessage(), "BaseCipher.engineDoFinal");
			FinalizeCipher();
			throw e;
		}
		Log.LogDebugMessage("return(size): "+pbReturn.length, "BaseCipher.engineDoFinal");
		return pbReturn;
	}
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		int nByteCount = 0;
		int[] pnRet = new int[1];

		// Unlike the byte[] overload, this log line reads input.length and output.length directly,
		// so both arrays must be non-null.
		Log.LogDebugMessage("datain(size): "+input.length+" offset: "+inputOffset+" size: "+inputLen+" dataout(size): "+output.length+" size: "+outputOffset, "BaseCipher.engineDoFinal");
		InitializeCipher();
		try{
			if(m_ForeingCipher == null)
				nByteCount = SymmetricOperation(input, inputOffset, inputLen, output, outputOffset, 1, pnRet);
			else{
				Log.LogDebugMessage("m_ForeingCipher.doFinal(input, inputOffset, inputLen, output, outputOffset)", "BaseCipher.engineDoFinal");
				nByteCount = m_ForeingCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
			}
			FinalizeCipher();
		}
		catch(ShortBufferException ShortException){
			Log.LogErrorMessage("Exception: "+ShortException.getMessage(), "BaseCipher.engineDoFinal");
			throw ShortException;
		}
		catch(IllegalBlockSizeException | BadPaddingException e){
			Log.LogErrorMessage("Exception: "+e.getMessage(), "BaseCipher.engineDoFinal");
			FinalizeCipher();
			throw e;
		}
		Log.LogDebugMessage("return: "+nByteCount, "BaseCipher.engineDoFinal");
		return nByteCount;
	}
	protected int engineGetBlockSize() {
		Log.LogDebugMessage("[void]", "BaseCipher.engineGetBlockSize");
		// A SunJCE delegate reports its own block size, whatever m_nAlgId holds.
		if(m_ForeingCipher != null){
			Log.LogDebugMessage("Block Size: "+m_ForeingCipher.getBlockSize(), "BaseCipher.engineGetBlockSize");
			return m_ForeingCipher.getBlockSize();
		}
		int nBlockSize = 0;
		// Each negative case equals the small id listed with it plus bit 0x80000000, the bit
		// InitializeCipher ORs onto an RSA public key's id, so both forms share one size. An id
		// not listed logs an error and yields 0.
		switch(m_nAlgId){
		case -2147483644:
		case 4:
			nBlockSize = 64; break;
		case -2147483643:
		case 5:
			nBlockSize = 128; break;
		case -2147483642:
		case 6:
			nBlockSize = 256; break;
		case -2147483637:
		case 11:
			nBlockSize = 512; break;
		case 1:
			nBlockSize = 8; break;
		case 2:
			nBlockSize = 8; break;
		case 3:
			nBlockSize = 8; break;
		case 7:
			nBlockSize = 16; break;
		case 8:
			nBlockSize = 16; break;
		case 9:
			nBlockSize = 16; break;
		case 10:
			nBlockSize = 16; break;
		case 91:
			nBlockSize = 8; break;
		default:
			Log.LogErrorMessage("   Invalid alg id. Alg id: "+m_nAlgId, "BaseCipher.engineGetBlockSize");
			break;
		}
		Log.LogDebugMessage("return: "+nBlockSize, "BaseCipher.engineGetBlockSize");
		return nBlockSize;
	}
	protected byte[] engineGetIV() {
		Log.LogDebugMessage("[void]", "BaseCipher.engineGetIV");
		// For a symmetric key, the returned array is the one stored on the ND_SymKey object, not a
		// copy. It shows whatever IV was last written to that key and is null when no key is set.
		// Any other key type gets a one-byte array.
		if(CIPHER_SYMMETRIC == m_nKeyType){
			if(m_SymKey!=null)
			{
				Log.LogDebugMessage("return(len): "+(m_SymKey.m_pbIV != null?m_SymKey.m_pbIV.length:0), "BaseCipher.engineGetIV");
				return m_SymKey.m_pbIV;
			}
			return null;
		}
		else
			return new byte[1];
		
	}
	protected int engineGetOutputSize(int inputLen) {
		Log.LogDebugMessage("datainlen: "+inputLen+" type: "+m_nPadding+" key type: "+m_nKeyType+" block size: "+engineGetBlockSize(), "BaseCipher.engineGetOutputSize");
		int nMinOutSize = 0;
		// A delegate answers for itself. Otherwise m_HsmObj must already be set by an init,
		// because its id is read next.
		if(m_ForeingCipher != null){
			Log.LogDebugMessage("Output Size: "+m_ForeingCipher.getOutputSize(inputLen), "BaseCipher.engineGetOutputSize");
			return m_ForeingCipher.getOutputSize(inputLen);
		}
		// For id 10 the output size equals the input size. InitializeCipher also skips padding,
		// mode and IV setup for this id.
		if(10 == m_HsmObj.m_nAlgId )
			return inputLen;
		switch(m_nOperation){
			case Cipher.ENCRYPT_MODE:
				if(CIPHER_SYMMETRIC == m_nKeyType){
					switch(m_nPadding){
					case 0: // no padding
						// The mask inputLen & (block - 1) gives the remainder because each block
						// size in engineGetBlockSize's table is a power of two. With a 16-byte
						// block, 20 bytes give 20 + (16 - 4) = 32.
						if(inputLen % engineGetBlockSize() != 0)
							nMinOutSize = inputLen + (engineGetBlockSize() - (inputLen & (engineGetBlockSize() - 1)));
						else
							nMinOutSize = inputLen;
						break;
					// A whole multiple gains a full extra block, so 32 bytes give 48, while 20
					// bytes still round up to 32.
					case 1: // PKCS5 padding
						if(inputLen % engineGetBlockSize() != 0)
							nMinOutSize = inputLen + (engineGetBlockSize() - (inputLen & (engineGetBlockSize() - 1)));
						else
							nMinOutSize = inputLen + engineGetBlockSize();
						break;
					// Zero padding rounds up like no padding, so 32 stays 32 and 20 becomes 32
					// with a 16-byte block.
					case 2: // zero padding
						if(inputLen % engineGetBlockSize() != 0)
							nMinOutSize = inputLen + (engineGetBlockSize() - (inputLen & (engineGetBlockSize() - 1)));
						else
							nMinOutSize = inputLen;
						break;
					}
				}
				else{
					// Asymmetric encryption reports one block whatever the input, which is the
					// length padv15 produces.
					Log.LogDebugMessage("Asymmetric getoutputsize.", "BaseCipher.engineGetOutputSize");
					nMinOutSize = engineGetBlockSize();
				}
				break;
			// Decryption, and any other operation value, reports inputLen unchanged.
			case Cipher.DECRYPT_MODE:
				nMinOutSize = inputLen;
				break;
			default:
				nMinOutSize = inputLen;
		}
		Log.LogDebugMessage("return: "+nMinOutSize, "BaseCipher.engineGetOutputSize");
		return nMinOutSize;
	}
	/**
	 * Never returns parameters. The IV is available only through engineGetIV.
	 */
	protected AlgorithmParameters engineGetParameters() {
		Log.LogDebugMessage("[void]", "BaseCipher.engineGetParameters");
		Log.LogDebugMessage("return: "+null, "BaseCipher.engineGetParameters");
		return null;
	}
	/**
	 * A non-HSM key either goes to SunJCE or is turned into an ND_SymKey by the "ND"
	 * SecretKeyFactory. An HSM key is used as given. m_nOperation is stored first so it applies on
	 * both paths. An operation still open from the previous init is released first.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		Log.LogDebugMessage("operation"+opmode+" key(alg): "+key.getAlgorithm()+" rand: "+random, "BaseCipher.engineInit");

		// The spec is read and the field cleared at once, so parameters given to one four-argument
		// init never carry into a later three-argument init.
		AlgorithmParameterSpec foreingParams = m_ForeingParams;
		m_ForeingParams = null;
		// Must run before m_ForeingCipher is cleared, because FinalizeCipher releases the HSM
		// handle and session only when no delegate is set.
		if(CIPHER_READY == m_nState)
			FinalizeCipher();
		m_ForeingCipher = null;
		m_nOperation = opmode;
		if(!(key instanceof ND_HSMObject)){
			Log.LogDebugMessage("   Not a HSM key. Alg: "+key.getAlgorithm()+
					" format: "+key.getFormat()+
					" encoded: "+key.getEncoded()+
					" string: "+key.toString(), "BaseCipher.engineInit");
			m_szKey = key.getAlgorithm();
			try {
				Log.LogDebugMessage("   Alg: "+m_szKey+" mode: "+m_szMode+" padding: "+m_szPadding+
						" transformation :"+getTransformation(), "BaseCipher.engineInit");
				// The switch reads m_nAlgId as it stands before this call: the previous key's id,
				// or 0 on a new instance. Ids 4 to 11 create a SunJCE cipher from the stored name,
				// mode and padding, and any other id goes to the "ND" factory.
				switch(m_nAlgId){
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					m_ForeingCipher = Cipher.getInstance(getTransformation(), "SunJCE");
					m_ForeingCipher.init(opmode, key, foreingParams, random);
					Log.LogDebugMessage("   Foreign provider init: "+m_ForeingCipher.getProvider().getName(), "BaseCipher.engineInit");
					break;
				default:
					SecretKeyFactory ndKf = SecretKeyFactory.getInstance(m_szKey, "ND");
					// The translated key becomes both m_SymKey and m_HsmObj, and its id replaces
					// m_nAlgId, which the next init's switch then reads. If the result is not an
					// ND_SymKey, the ClassCastException is caught below.
					m_SymKey = (ND_SymKey)ndKf.translateKey((SecretKey)key);
					m_HsmObj = m_SymKey;
					m_nAlgId = m_HsmObj.m_nAlgId;
				}
			} catch (Exception e) {
				Log.LogErrorMessage("   Exception: "+e.getMessage()+e.getStackTrace(), "BaseCipher.engineInit");
				// Any failure, such as a missing provider, rejected parameters or a failed cast,
				// reaches the caller as InvalidKeyException.
				throw e instanceof InvalidKeyException ? (InvalidKeyException)e : new InvalidKeyException(e);
			}
		}
		else{
			// An HSM key that is not an ND_SymKey leaves m_SymKey as it was, while m_HsmObj and
			// m_nAlgId follow the new key.
			if(key instanceof ND_SymKey)
				m_SymKey = (ND_SymKey)key;
			m_HsmObj = (ND_HSMObject)key;
			m_nAlgId = m_HsmObj.m_nAlgId;
		}
		Log.LogDebugMessage("return[void]", "BaseCipher.engineInit");
	}
	/**
	 * A foreign cipher gets the parameters in its own init. Otherwise the IV is written onto the
	 * key object itself after the base init. It therefore stays with that key for any later cipher
	 * using the same object. It reaches the HSM only at the next InitializeCipher.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		Log.LogDebugMessage("operation"+opmode+" key(alg): "+key.getAlgorithm()+" paramspec: "+params+" rand: "+random, "BaseCipher.engineInit");
		// Must be set before the call, because the three-argument init reads and clears it.
		m_ForeingParams = params;
		engineInit(opmode, key, random);
		if(CIPHER_SYMMETRIC == m_nKeyType && m_ForeingCipher == null)
			if(params instanceof IvParameterSpec){
				IvParameterSpec IV = (IvParameterSpec)params;
				m_SymKey.m_pbIV = IV.getIV();
			}
		Log.LogDebugMessage("return[void]", "BaseCipher.engineInit");
	}
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		Log.LogDebugMessage("operation"+opmode+" key(alg): "+key.getAlgorithm()+" algparam: "+params+" rand: "+random, "BaseCipher.engineInit");
		// These AlgorithmParameters go nowhere. m_ForeingParams is null here because the previous
		// init cleared it, so a SunJCE delegate also gets no parameters.
		engineInit(opmode, key, random);
		Log.LogDebugMessage("return[void]", "BaseCipher.engineInit");
	}
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		Log.LogDebugMessage("mode: "+mode, "BaseCipher.engineSetMode");
		m_szMode = mode;
		// Matching ignores case. Other names leave m_nMode unchanged but still reach SunJCE
		// through m_szMode in getTransformation.
		if(CIPHER_SYMMETRIC == m_nKeyType){
			if(mode.toUpperCase().compareTo("ECB") == 0){
				Log.LogDebugMessage("   mode: MODE_ECB", "BaseCipher.engineSetMode");
				m_nMode = 1;
			}
			else if(mode.toUpperCase().compareTo("CBC") == 0){
				Log.LogDebugMessage("   mode: MODE_CBC", "BaseCipher.engineSetMode");
				m_nMode = 2;
			}
		}
		Log.LogDebugMessage("return[void]", "BaseCipher.engineSetMode");
	}
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		Log.LogDebugMessage("padding: "+padding, "BaseCipher.engineSetPadding");
		m_szPadding = padding;
		// Only the three listed names change m_nPadding. Any other name is still kept in
		// m_szPadding for the SunJCE transformation.
		if(CIPHER_SYMMETRIC == m_nKeyType){
			if(padding.toUpperCase().compareTo("NOPADDING") == 0){
				Log.LogDebugMessage("   padding: D_NO_PADDING", "BaseCipher.engineSetPadding");
				m_nPadding = 0;
			}
			else if(padding.toUpperCase().compareTo("PKCS5PADDING") == 0){
				Log.LogDebugMessage("   padding: D_PKCS5_PADDING", "BaseCipher.engineSetPadding");
				m_nPadding = 1;
			}
			else if(padding.toUpperCase().compareTo("ZEROPADDING") == 0){
				Log.LogDebugMessage("   padding: D_ZERO_PADDING", "BaseCipher.engineSetPadding");
				m_nPadding = 2;
			}
		}
		Log.LogDebugMessage("return[void]", "BaseCipher.engineSetPadding");
	}
	private void InitializeCipher(){
		int nRet = 0;
		Log.LogDebugMessage("[void]", "BaseCipher.InitializeCipher");
		// The early return lets consecutive updates and the final call share the session and key
		// handle that the first of them opened.
		if(m_nState != CIPHER_FINALIZED){
			Log.LogDebugMessage("   Cipher not finalized.", "BaseCipher.InitializeCipher");
			Log.LogDebugMessage("return[void]", "BaseCipher.InitializeCipher");
			return;
		}
		// With a delegate, only the state flag changes and no session is opened.
		if(m_ForeingCipher == null){
			m_ndSession = new NDSession();
			if(CIPHER_ASYMMETRIC == m_nKeyType){
				// An RSA public key is imported from its encoding, with its id ORed with
				// 0x80000000. Any other asymmetric key is looked up by its key id string.
				if(m_HsmObj instanceof ND_RSAPublicKey){
					ND_RSAPublicKey rsaPub = (ND_RSAPublicKey)m_HsmObj;
					nRet = m_ndFence.J_DImportKey(m_ndSession.getSession(), "Bogus",null, 2, rsaPub.getM_nAlgId() | 0x80000000, 4, rsaPub.getEncoded(), rsaPub.getEncoded().length, m_hKey);
					if(0 != nRet)
						Log.LogErrorMessage("   J_DImportKey: "+nRet, "BaseCipher.InitializeCipher");
				}
				else{
					nRet = m_ndFence.J_DGetUserKey(m_ndSession.getSession(), m_HsmObj.m_szKeyId, 0, m_hKey);
					if(0 != nRet)
						Log.LogErrorMessage("   J_DGetUserKey: "+nRet, "BaseCipher.InitializeCipher");
				}
			}
			else{
				// The handle must exist before the key parameters below are set on it. Non-zero
				// return codes from these native calls are only logged, and the state still
				// becomes ready.
				nRet = m_ndFence.J_DGetUserKey(m_ndSession.getSession(), m_HsmObj.m_szKeyId, 0, m_hKey);
				if(0 != nRet)
					Log.LogErrorMessage("   J_DGetUserKey: "+nRet, "BaseCipher.InitializeCipher");
				// Id 10 takes no padding, mode or IV settings.
				if(10 != m_nAlgId){
					// parameter 3: padding, 4: mode, 2: IV
					nRet = m_ndFence.J_DSetKeyParam(m_hKey, 3, null, 0, m_nPadding, false, "", 0);
					if(0 != nRet)
						Log.LogErrorMessage("   J_DSetKeyParam (padding): "+nRet, "BaseCipher.InitializeCipher");
					nRet = m_ndFence.J_DSetKeyParam(m_hKey, 4, null, 0, m_nMode, false, "", 0);
					if(0 != nRet)
						Log.LogErrorMessage("   J_DSetKeyParam (mode): "+nRet, "BaseCipher.InitializeCipher");
					// The IV is sent only when the key object carries one, which also requires
					// m_SymKey to be set on this path.
					if(m_SymKey.m_pbIV != null){
						nRet = m_ndFence.J_DSetKeyParam(m_hKey, 2, m_SymKey.m_pbIV, m_SymKey.m_pbIV.length, 0, false, "", 0);
						if(0 != nRet)
							Log.LogErrorMessage("   J_DSetKeyParam (IV): "+nRet, "BaseCipher.InitializeCipher");
					}
				}
			}
		}
		m_nState = CIPHER_READY;
		Log.LogDebugMessage("   Cipher ready.", "BaseCipher.InitializeCipher");
		Log.LogDebugMessage("return[void]", "BaseCipher.InitializeCipher");
	}
	/**
	 * Releases the key handle and session only if InitializeCipher opened them. A second call
	 * without a new init only logs a warning. A foreign cipher is kept until the next init.
	 */
	private void FinalizeCipher(){
		Log.LogDebugMessage("[void]", "BaseCipher.FinalizeCipher");
		if(m_nState != CIPHER_READY){
			Log.LogWarningMessage("   Cipher not ready.", "BaseCipher.FinalizeCipher");
			Log.LogDebugMessage("return[void]", "BaseCipher.FinalizeCipher");
			return;
		}
		if(m_ForeingCipher == null){
			m_ndFence.J_DDestroyKey(m_hKey, 0);
			m_ndSession.Dispose();
		}
		m_nState = CIPHER_FINALIZED;
		Log.LogDebugMessage("   Cipher finalized.", "BaseCipher.FinalizeCipher");
		Log.LogDebugMessage("return[void]", "BaseCipher.FinalizeCipher");
	}
	/**
	 * nFinal 0 means update and nonzero means final. Native status codes are returned through
	 * pnRet[0]; a failed symmetric encryption throws ProviderException and a failed symmetric
	 * decryption BadPaddingException. With an asymmetric key, encrypt mode calls J_DDecrypt on a
	 * padded block and decrypt mode calls J_DEncrypt, as the log texts mark.
	 */
	byte[] SymmetricOperation(byte[] pbData, int nOffset, int nDataLen, int nFinal, int[] pnRet) throws IllegalBlockSizeException, BadPaddingException{
		int[] pnBuffSize = new int[1];
		byte[] pbReturn = null;
		Log.LogDebugMessage("pbData(size): "+(pbData==null?-1:pbData.length)+" nOffset: "+nOffset+" nDataLen: "+nDataLen+" nFinal: "+nFinal+" pnRet[0]: "+pnRet[0], "BaseCipher.SymmetricOperation");
		switch(m_nOperation){
		case Cipher.ENCRYPT_MODE:
			if(!isAsymmetricKey(m_nAlgId)){// Symmetric Key.
				Log.LogDebugMessage("   Symmetric encryption mode.", "BaseCipher.SymmetricOperation");
				// Example: with no padding and a 16-byte block, a final call with 20 bytes throws
				// while 32 passes. Update calls are not checked.
				if((nDataLen % engineGetBlockSize() != 0) && (nFinal != 0) && (m_nPadding == 0)){
					Log.LogErrorMessage("   Exception: Invalid block size.", "BaseCipher.SymmetricOperation");
					throw new IllegalBlockSizeException("Invalid block size.");
				}

				// J_DEncrypt returns the output array and writes its status into pnRet[0].
				pbReturn = m_ndFence.J_DEncrypt(m_hKey, null, nFinal , 0, pbData, nOffset, nDataLen, pnRet);
				if(0 != pnRet[0]){
					Log.LogErrorMessage("   J_DEncrypt: "+pnRet[0], "BaseCipher.SymmetricOperation");
					throw new ProviderException("Failed to do HSM operation. Error: (" + pnRet[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(pnRet[0]));
				}
			}
			else{
				Log.LogDebugMessage("   Asymmetric encryption(decrypt) mode.", "BaseCipher.SymmetricOperation");
				// An update call only buffers its bytes and returns null.
				if(nFinal == 0){
					try {
						m_PrivateEncBuffer.write(pbData, nOffset, nDataLen);
					} catch (Exception e) {
						Log.LogErrorMessage("   Exception writing buffer: "+e.getMessage()+" stack: "+e.getStackTrace(), "BaseCipher.SymmetricOperation");
					}
					pbReturn = null;
				}
				else{
					// At final, this call's own data joins the collected buffer, which is then
					// processed whole. The buffer is then reset so the next message starts empty.
					if(pbData != null)
						m_PrivateEncBuffer.write(pbData, nOffset, nDataLen);
					pbData = m_PrivateEncBuffer.toByteArray();
					byte[] pbRetBuff = padv15(pbData);
					pnBuffSize[0] = pbRetBuff.length;
					Log.LogDebugMessage("   padding(len)."+pbRetBuff.length, "BaseCipher.SymmetricOperation");
					// J_DDecrypt works in place on the padded block and writes the result length
					// back into pnBuffSize[0]; the result is trimmed to that length. A non-zero
					// status is only logged on this path.
					pnRet[0] = m_ndFence.J_DDecrypt(m_hKey, null, nFinal, 3, pbRetBuff, pnBuffSize);
					pbReturn = new byte[pnBuffSize[0]];
					System.arraycopy(pbRetBuff, 0, pbReturn, 0, pnBuffSize[0]);
					if(0 != pnRet[0])
						Log.LogErrorMessage("   J_DDecrypt: "+pnRet[0], "BaseCipher.SymmetricOperation");
					m_PrivateEncBuffer = new ByteArrayOutputStream();
				}
			}
			break;
		case Cipher.DECRYPT_MODE:
			if(!isAsymmetricKey(m_nAlgId)){// Symmetric Key.
				Log.LogDebugMessage("   Symmetric decryption mode.", "BaseCipher.SymmetricOperation");

				// The input is copied because J_DDecrypt overwrites its buffer in place and
				// reports the result length through pnBuffSize.
				byte[] pbRetBuff = new byte[nDataLen];
				System.arraycopy(pbData,nOffset, pbRetBuff, 0, nDataLen);
				pnBuffSize[0] = nDataLen;
				pnRet[0] = m_ndFence.J_DDecrypt(m_hKey, null, nFinal, 0, pbRetBuff, pnBuffSize);
				pbReturn = new byte[pnBuffSize[0]];
				System.arraycopy(pbRetBuff, 0, pbReturn, 0, pnBuffSize[0]);
				
				// The trimmed copy is made before the status check, so a failure still allocates
				// the result array before BadPaddingException is thrown.
				if(0 != pnRet[0]){
					Log.LogErrorMessage("   J_DDecrypt: "+pnRet[0], "BaseCipher.SymmetricOperation");
					throw new BadPaddingException("Failed to decrypt. Error: (" + pnRet[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(pnRet[0]));
				}
			}
			else{
				Log.LogDebugMessage("   Asymmetric decryption (encrypt) mode.", "BaseCipher.SymmetricOperation");
				if(nFinal == 0){
					try {
						m_PrivateEncBuffer.write(pbData, nOffset, nDataLen);
					} catch (Exception e) {
						Log.LogErrorMessage("   Exception writing buffer: "+e.getMessage()+" stack: "+e.getStackTrace(), "BaseCipher.SymmetricOperation");
					}
					pbReturn = null;
				}
				else{
					if(pbData != null)
						m_PrivateEncBuffer.write(pbData, nOffset, nDataLen);
					pbData = m_PrivateEncBuffer.toByteArray();
					// nDataLen is reset to the total buffered length, so the block check covers
					// the whole message, not only this call's bytes.
					nDataLen = pbData.length;
					if((nDataLen % engineGetBlockSize() != 0) && (nFinal != 0) && (m_nPadding == 0)){
						Log.LogErrorMessage("   Exception: Invalid block size.", "BaseCipher.SymmetricOperation");
						throw new IllegalBlockSizeException("Invalid block size.");
					}

					// The offset is 0 because pbData is now the buffer copy.
					pbReturn = m_ndFence.J_DEncrypt(m_hKey, null, nFinal , 0, pbData, 0, nDataLen, pnRet);
					if(0 != pnRet[0])
						Log.LogErrorMessage("   J_DEncrypt: "+pnRet[0], "BaseCipher.SymmetricOperation");
					m_PrivateEncBuffer = new ByteArrayOutputStream();
				}
			}
			break;
		default:
			Log.LogWarningMessage("   Invalid cipher operation mode: "+m_nOperation, "BaseCipher.SymmetricOperation");
			// An operation other than encrypt or decrypt returns null without touching the native
			// library.
			return null;
		}
		Log.LogDebugMessage("return(size): "+(pbReturn==null?-1:pbReturn.length), "BaseCipher.SymmetricOperation");
		return pbReturn;
	}
	int SymmetricOperation(byte[] pbData, int nOffset, int nDataLen,byte[] pbOut, int nDataOutOffset, int nFinal, int[] pnRet) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException{
		int[] pnBuffSize = new int[1];
		byte[] pbReturn = null;
		int nBytesCopyed = 0;
		Log.LogDebugMessage("pbData(size): "+pbData.length+" nOffset: "+nOffset+" nDataLen: "+nDataLen+" pbOut(size): "+pbOut.length +" nDataOutOffset: "+nDataOutOffset+" nFinal: "+nFinal+" pnRet[0]: "+pnRet[0], "BaseCipher.SymmetricOperation");

		// This switch has no default, so any other operation value returns 0 bytes copied.
		switch(m_nOperation){
			case Cipher.ENCRYPT_MODE:
				if(!isAsymmetricKey(m_nAlgId)){// Symmetric Key.
					Log.LogDebugMessage("   Symmetric encryption mode.", "BaseCipher.SymmetricOperation");
					if((nDataLen % engineGetBlockSize() != 0) && (nFinal != 0) && (m_nPadding == 0)){
						Log.LogErrorMessage("   Exception: Invalid block size.", "BaseCipher.SymmetricOperation");
						throw new IllegalBlockSizeException("Invalid block size.");
					}

					pbReturn = m_ndFence.J_DEncrypt(m_hKey, null, nFinal , 0, pbData, nOffset, nDataLen, pnRet);
					if(0 != pnRet[0]){
						Log.LogErrorMessage("   J_DEncrypt: "+pnRet[0], "BaseCipher.SymmetricOperation");
						throw new ProviderException("Failed to do HSM operation. Error: (" + pnRet[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(pnRet[0]));
					}
					// The space check runs after the HSM call. Example: a 32-byte result into a
					// 40-byte array at offset 16 leaves 24 bytes free and throws
					// ShortBufferException.
					if(pbReturn.length > pbOut.length - nDataOutOffset){
						Log.LogErrorMessage("   Exception: Output buffer too short. Should be at least : "+pbReturn.length+" bytes ", "BaseCipher.SymmetricOperation");
						throw new ShortBufferException("Output buffer too short. Should be at least : "+pbReturn.length+" bytes ");
					}
					System.arraycopy(pbReturn,0, pbOut, nDataOutOffset, pbReturn.length);
					nBytesCopyed = pbReturn.length;
				}
				else{
					Log.LogDebugMessage("   Asymmetric encryption(decryption) mode.", "BaseCipher.SymmetricOperation");
					// An update call only buffers its bytes and copies nothing, so it returns 0.
					if(nFinal == 0){
						try {
							m_PrivateEncBuffer.write(pbData, nOffset, nDataLen);
						} catch (Exception e) {
							Log.LogErrorMessage("   Exception writing buffer: "+e.getMessage()+" stack: "+e.getStackTrace(), "BaseCipher.SymmetricOperation");
						}
						pbReturn = null;
					}
					else{
						try {
							// A write failure here is swallowed without logging.
							m_PrivateEncBuffer.write(pbData, nOffset, nDataLen);
						} catch (Exception e) {
						}
						pbData = m_PrivateEncBuffer.toByteArray();
						nDataLen = pbData.length;
						pbReturn = new byte[nDataLen];
						System.arraycopy(pbData,0, pbReturn, 0, nDataLen);
						pnBuffSize[0] = nDataLen;
						// As in the byte[] overload, final input here is appended to the buffer
						// before processing.
						pnRet[0] = m_ndFence.J_DDecrypt(m_hKey, null, nFinal, 0, pbReturn, pnBuffSize);
						if(0 != pnRet[0]){
							Log.LogErrorMessage("   J_DDecrypt: "+pnRet[0], "BaseCipher.SymmetricOperation");
							// Status 1005, or a result longer than the free space, becomes
							// ShortBufferException. Any other non-zero status is only logged, and
							// the copy below still runs.
							if((1005 == pnRet[0]) || pnBuffSize[0] > pbOut.length - nDataOutOffset){
								Log.LogErrorMessage("   Exception: Output buffer too short. Should be at least : "+pnBuffSize[0]+" bytes ", "BaseCipher.SymmetricOperation");
								throw new ShortBufferException("Output buffer too short. Should be at least : "+pnBuffSize[0]+" bytes ");
							}
						}
						// Copies only the length that J_DDecrypt reported back through
						// pnBuffSize[0].
						System.arraycopy(pbReturn,0, pbOut, nDataOutOffset, pnBuffSize[0]);
						nBytesCopyed = pnBuffSize[0];
						m_PrivateEncBuffer = new ByteArrayOutputStream();
					}
				}
				break;
			case Cipher.DECRYPT_MODE:
				if(!isAsymmetricKey(m_nAlgId)){// Symmetric Key.
					Log.LogDebugMessage("   Symmetric decryption mode.", "BaseCipher.SymmetricOperation");

					// The copy is needed because J_DDecrypt overwrites its buffer in place.
					pbReturn = new byte[nDataLen];
					System.arraycopy(pbData,nOffset, pbReturn, 0, nDataLen);
					pnBuffSize[0] = nDataLen;
					pnRet[0] = m_ndFence.J_DDecrypt(m_hKey, null, nFinal, 0, pbReturn, pnBuffSize);
					if(0 != pnRet[0]){
						Log.LogErrorMessage("   J_DDecrypt: "+pnRet[0], "BaseCipher.SymmetricOperation");
						// Status 1005, or a result too long for the free space, becomes
						// ShortBufferException. Any other non-zero status becomes
						// BadPaddingException.
						if((1005 == pnRet[0]) || pnBuffSize[0] > pbOut.length - nDataOutOffset){
							Log.LogErrorMessage("   Exception: Output buffer too short. Should be at least : "+pnBuffSize[0]+" bytes ", "BaseCipher.SymmetricOperation");
							throw new ShortBufferException("Output buffer too short. Should be at least : "+pnBuffSize[0]+" bytes ");
						}
						throw new BadPaddingException("Failed to decrypt. Error: (" + pnRet[0] + ") " + TacNDJavaLib.J_DGetErrorString_Static(pnRet[0]));
					}
					System.arraycopy(pbReturn,0, pbOut, nDataOutOffset, pnBuffSize[0]);
					nBytesCopyed = pnBuffSize[0];
				}
				else{
					Log.LogDebugMessage("   Asymmetric decryption(encryption) mode.", "BaseCipher.SymmetricOperation");
					if(nFinal == 0){
						
						try {
							m_PrivateEncBuffer.write(pbData, nOffset, nDataLen);
						} catch (Exception e) {
							Log.LogErrorMessage("   Exception writing buffer: "+e.getMessage()+" stack: "+e.getStackTrace(), "BaseCipher.SymmetricOperation");
						}
						pbReturn = null;
					}
					else{
						try {
							m_PrivateEncBuffer.write(pbData, nOffset, nDataLen);
						} catch (Exception e) {
						}
						// Here the collected bytes are padded to one block by padv15, and
						// J_DEncrypt then gets flag 3.
						pbData = padv15(m_PrivateEncBuffer.toByteArray());
						nDataLen = pbData.length;
						Log.LogDebugMessage("   padding(len)."+nDataLen, "BaseCipher.SymmetricOperation");
						if((nDataLen % engineGetBlockSize() != 0) && (nFinal != 0) && (m_nPadding == 0)){
							Log.LogErrorMessage("   Exception: Invalid block size.", "BaseCipher.SymmetricOperation");
							throw new IllegalBlockSizeException("Invalid block size.");
						}
						
						pbReturn = m_ndFence.J_DEncrypt(m_hKey, null, nFinal , 3, pbData, 0, nDataLen, pnRet);
						if(0 != pnRet[0])
							Log.LogErrorMessage("   J_DEncrypt: "+pnRet[0], "BaseCipher.SymmetricOperation");
						// The space check runs after the HSM call, and the buffer is not reset
						// when it throws.
						if(pbReturn.length > pbOut.length - nDataOutOffset){
								Log.LogErrorMessage("   Exception: Output buffer too short. Should be at least : "+pbReturn.length+" bytes ", "BaseCipher.SymmetricOperation");
								throw new ShortBufferException("Output buffer too short. Should be at least : "+pbReturn.length+" bytes ");
							}
						System.arraycopy(pbReturn,0, pbOut, nDataOutOffset, pbReturn.length);
						nBytesCopyed = pbReturn.length;
						m_PrivateEncBuffer = new ByteArrayOutputStream();
					}
				}
				break;
		}

		Log.LogDebugMessage("return: "+nBytesCopyed, "BaseCipher.SymmetricOperation");
		return nBytesCopyed;
	}
	/**
	 * engineUpdate declares no checked exceptions, so any error is logged and thrown as a
	 * ProviderException.
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		int[] pnRet = new int[1];
		byte[] pbReturn = null;
		Log.LogDebugMessage("pbData(size): "+(input==null?-1:input.length)+" nOffset: "+inputOffset+" nDataLen: "+inputLen, "BaseCipher.engineUpdate");

		// InitializeCipher runs without a matching FinalizeCipher, so the session stays open for
		// the next update or final call.
		InitializeCipher();
		try{
			if(m_ForeingCipher == null)
				pbReturn = SymmetricOperation(input, inputOffset, inputLen, 0, pnRet);
			else{
				Log.LogDebugMessage("   Foreing update(input, inputOffset, inputLen).", "BaseCipher.engineUpdate");
				pbReturn = m_ForeingCipher.update(input, inputOffset, inputLen);
			}
		}
		catch(Exception e){
			Log.LogErrorMessage("   Exception: "+e.getMessage()+" Stack: "+e.getStackTrace(), "BaseCipher.engineUpdate");
			// FinalizeCipher runs only in engineDoFinal, so the cipher stays ready after an error
			// here.
			throw e instanceof ProviderException ? (ProviderException)e : new ProviderException(e);
		}
		Log.LogDebugMessage("return(len): "+(pbReturn==null?-1:pbReturn.length), "BaseCipher.engineUpdate");
		return pbReturn;
	}
	/**
	 * ShortBufferException propagates. Any other error is logged and thrown as a ProviderException.
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException {
		int nCopiedBytes = 0;
		int[] pnRet = new int[1];
		Log.LogDebugMessage("pbData(size): "+input.length+" nOffset: "+inputOffset+" nDataLen: "+inputLen+" pbOut(size): "+output.length +" nDataOutOffset: "+outputOffset, "BaseCipher.engineUpdate");
		InitializeCipher();
		try{
			if(m_ForeingCipher == null)
				nCopiedBytes = SymmetricOperation(input, inputOffset, inputLen, output, outputOffset, 0, pnRet);
			else{
				Log.LogDebugMessage("   Foreing update(input, inputOffset, inputLen, output, outputOffset).", "BaseCipher.engineUpdate");
				nCopiedBytes = m_ForeingCipher.update(input, inputOffset, inputLen, output, outputOffset);
			}
		}
		catch(ShortBufferException ShortException){
			Log.LogErrorMessage("   Exception: "+ShortException.getMessage(), "BaseCipher.engineUpdate");
			throw ShortException;
		}
		catch(Exception e){
			Log.LogErrorMessage("   Exception(not expected): "+e.getMessage(), "BaseCipher.engineUpdate");
			throw e instanceof ProviderException ? (ProviderException)e : new ProviderException(e);
		}

		Log.LogDebugMessage("return: "+nCopiedBytes, "BaseCipher.engineUpdate");
		return nCopiedBytes;
	}
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		Key kUnwrappedKey = null;
		Log.LogDebugMessage("wrappedKey(size): "+wrappedKey.length+" wrappedKeyAlgorithm: "+wrappedKeyAlgorithm+" wrappedKeyType: "+wrappedKeyType, "BaseCipher.engineUnwrap");

		// Only a SunJCE delegate can unwrap. Otherwise the error is logged and null is returned.
		if(m_ForeingCipher != null){
			Log.LogDebugMessage("   Foreing unwrap.", "BaseCipher.engineUnwrap");
			kUnwrappedKey = m_ForeingCipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
		}else
			Log.LogErrorMessage("   Native method not implemented.", "BaseCipher.engineUnwrap");

		Log.LogDebugMessage("return: key[null]", "BaseCipher.engineUnwrap");
		return kUnwrappedKey;
	}
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte[] pbWrappedKey = null;
		Log.LogDebugMessage("key: "+key+" keyalg: "+key.getAlgorithm()+" keytype: "+key.getFormat()+" keytype: "+key.getEncoded(), "BaseCipher.engineWrap");
		// Only a SunJCE delegate can wrap. Otherwise the error is logged and null is returned.
		if(m_ForeingCipher != null){
			Log.LogDebugMessage("   Foreing wrap.", "BaseCipher.engineWrap");
			pbWrappedKey = m_ForeingCipher.wrap(key);
		}else
			Log.LogErrorMessage("   Native method not implemented.", "BaseCipher.engineWrap");
		Log.LogDebugMessage("return: byte[null]", "BaseCipher.engineWrap");
		return pbWrappedKey; 
	}
	/**
	 * Joins name, mode and padding with slashes and stops at the first null. For example "AES",
	 * "CBC" and "PKCS5Padding" give "AES/CBC/PKCS5Padding", a null mode gives just "AES", and a
	 * null name gives null.
	 */
	private String getTransformation(){
		if(m_szKey == null)
			return null;
		String szTranformation = m_szKey;
		if(m_szMode == null)
			return szTranformation;
		szTranformation = szTranformation.concat("/"+m_szMode);
		if(m_szPadding == null)
			return szTranformation;
		szTranformation = szTranformation.concat("/"+m_szPadding);
		return szTranformation;
	}
	/**
	 * True only for ids 4, 5, 6 and 11 and their 0x80000000 forms, which are the ids given 64 to
	 * 512 in engineGetBlockSize.
	 */
	private boolean isAsymmetricKey(int nAlgId){
		switch(nAlgId){//Asymmetric Keys.
		case -2147483644:
		case -2147483643:
		case -2147483642:
		case -2147483637:
		case 4:
		case 5:
		case 6:
		case 11:
			return true;
		}
		return false;
	}
	/**
	 * Builds one block with the data right-aligned, behind 0x00, 0x01, a run of 0xFF and a 0x00
	 * separator. With a 128-byte block and 20 data bytes, index 0 is 0x00, index 1 is 0x01,
	 * indexes 2 to 106 are 0xFF, index 107 is 0x00 and indexes 108 to 127 hold the data. Data
	 * longer than block size minus 3 overwrites the markers, and data of a full block or more
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] padv15(byte[] data){
		byte[] pbPadded = new byte[engineGetBlockSize()];// One block.
		for(int i=0; i <pbPadded.length; i++)// Default padding is FF.
			pbPadded[i] = (byte)0xFF;
		pbPadded[0] = 0x00;//Start of padding
		pbPadded[1] = 0x01;//Block type for private keys.
		pbPadded[(pbPadded.length - 1) - data.length] = 0x00;//End of padding
		System.arraycopy(data, 0, pbPadded, pbPadded.length - data.length, data.length);
		return pbPadded;
	}
	
}
