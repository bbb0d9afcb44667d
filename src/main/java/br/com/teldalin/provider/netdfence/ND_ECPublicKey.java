/*
 * Wraps an EC public key decoded from encoded X.509 bytes and answers every ECPublicKey getter
 * from that decoded key. The constructor fills the ND_HSMObject fields with fixed values.
 */
package br.com.teldalin.provider.netdfence;

import java.io.Serializable;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * EC public key built from encoded X.509 bytes. Every getter delegates to the key decoded in the
 * constructor.
 */
public class ND_ECPublicKey extends ND_HSMObject implements ECPublicKey, Serializable
{
	public static final long serialVersionUID = 8391520377104226L;
	private ECPublicKey m_softwarePub;

	public ND_ECPublicKey(byte[] pbPublicKey, int nAlgId)
	{
		// A null pbPublicKey fails here with a NullPointerException, before any field is set.
		Log.LogDebugMessage("pbPublicKey(size): " + pbPublicKey.length + " nAlgId: " + nAlgId, "ND_ECPublicKey.ND_ECPublicKey");
		
		this.m_nAlgId = nAlgId;
		this.m_szKeyId = "PublicKey";
		this.m_nKeyFlags = 0;
		// Set to 0, not the 32 that ND_SymKey.finalize checks for before it removes an HSM object.
		this.m_Remove = 0;
		
		m_softwarePub = (ECPublicKey) KeyUtils.x509ToPublicKey(pbPublicKey, "EC");
		
		Log.LogDebugMessage("return[void]", "ND_ECPublicKey.ND_ECPublicKey");
	}

	public ECPoint getW()
	{
		return m_softwarePub.getW();
	}

	public ECParameterSpec getParams()
	{
		return m_softwarePub.getParams();
	}

	public String getAlgorithm()
	{
		return m_softwarePub.getAlgorithm();
	}

	public String getFormat()
	{
		return m_softwarePub.getFormat();
	}

	public byte[] getEncoded()
	{
		return m_softwarePub.getEncoded();
	}
}
