package com.quamera.sso.common.crypto;

/**
 *	SEED cipher backed by the DreamSecurity JNI provider.
 *	All SEED key sizes use the same algorithm index.
 **/
class SEED extends CryptoProviderJNIDreamSecurity 
{
	/** Cipher Type */
	private long lCryptoAlgo = 1;
	
	private static final boolean bIsKCMV = true;
	
	/**
	 * Every SEED type, and any other type passed in, ends with index 1, so the key size never
	 * changes the index.
	 */
	public SEED(CryptEncType encType)
	{
		if(encType.equals(CryptEncType.SEED128))
		{
			this.lCryptoAlgo = 1;
		}
		else if(encType.equals(CryptEncType.SEED192))
		{
			this.lCryptoAlgo = 1;
		}
		else if(encType.equals(CryptEncType.SEED256))
		{
			this.lCryptoAlgo = 1;
		}
	
	}

	@Override
	protected long getAlgorithmIdx() {
		return this.lCryptoAlgo;
	}
	
	@Override
	protected boolean getKCMV() {
		return SEED.bIsKCMV;
	}
	
}
