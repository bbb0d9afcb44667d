package br.com.teldalin.provider.netdfence;

import java.util.HashMap;

public class JCAUtils {

    private static final HashMap<String, Integer> hashAlgs = initHashAlgs();

    private static HashMap<String, Integer> initHashAlgs() {

		HashMap<String, Integer> alg = new HashMap<String, Integer>();

		alg.put("SHA-1", 2);
		alg.put("SHA-224", 7);
		alg.put("SHA-256", 4);
		alg.put("SHA-384", 5);
		alg.put("SHA-512", 6);

		return alg;
    }

	/**
	 * <p>
	 * <strong>Description: </strong> Convert a JCA/Cryptoki
	 * {key-type,key-size} into Dinamo HSM Pkcs11 key info type.
	 * 
	 * </p>
	 * 
	 * @param sKeyType String
	 * @param keysize int
	 * @return int <p>
	 *         <strong>Values:</strong> Dinamo hsm internal algo info value.
	 */
	public static int getSymKeyInfo2HSMAlgId(String sKeyType, int keysize) {

		if (sKeyType.equalsIgnoreCase("AES")) {

			switch (keysize) {

			case 128:
				return 7;

			case 192:
				return 8;

			case 256:
				return 9;
			}
		}

		else if (sKeyType.equalsIgnoreCase("DESede")) {

			switch (keysize) {
			case 112:
				return 2;
			case 168:
				return 3;
			default:
				return 0;
			}
		} else if (sKeyType.equalsIgnoreCase("DES")) {

			if (keysize == 56) {

				return 1;
			}
		} else if (sKeyType.equalsIgnoreCase("DESX")) {

			if (keysize == 192)
				return 91;
		}

		return 0;
    }
    


	/**
	 * <p>
	 * <strong>Description: </strong> Get dinamo HSM algorithm id to the string
	 * AlgStr informed.
	 * 
	 * </p>
	 * 
	 * @param algStr <p>
	 *            <strong>Values:</strong> Algorithm name string value
	 * @return int <p>
	 *         <strong>Values:</strong> Dinamo hsm internal algo value.
	 */
	public static int getHsmHashAlg(String algStr) {

		Integer alg;

		alg = hashAlgs.get(algStr.toUpperCase());

		return alg == null ? 0 : alg;
	}

	/**
	 * <p>
	 * <strong>Description: </strong> Return the size of the correspondent hash
	 * algorithm.
	 * 
	 * </p>
	 * 
	 * @return int <p>
	 *         <strong>Values:</strong> int value that indicates hash length in
	 *         bytes for the informed algorithm id
	 */
	public static int getHashLen(int nAlgId) {

		switch (nAlgId) {

		case 1: // 128 bit
			return 16;

		case 2: // SHA-1 160 bit
			return 20;

		case 3: // 288 bit
			return 36;

		case 7: // SHA-224 224 bit
		case 8:
			return 28;

		case 4: // SHA-256 256 bit
		case 9:
			return 32;

		case 5: // SHA-384 384 bit
		case 10:
			return 48;

		case 6: // SHA-512 512 bit
		case 11:
			return 64;
		}

		return 0; // unknow hash length
	}

}
