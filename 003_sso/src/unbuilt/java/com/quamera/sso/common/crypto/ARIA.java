/*
 * Maps an ARIA key-size type to the native algorithm index: 128 gives 2, 192 gives 3 and 256 gives
 * 4. It always reports the KCMV flag as true, and the inherited JNI calls read both values.
 */
package com.quamera.sso.common.crypto;

/**
 *	ARIA 128/192/256 cipher backed by the DreamSecurity JNI provider.
 **/
class ARIA extends CryptoProviderJNIDreamSecurity 
{
	
	/** Cipher Type */
	private long lCryptoAlgo = 2;
	
	private static final boolean bIsKCMV = true;
	
	/**
	 * A type other than the three ARIA constants leaves the default index of 2.
	 */
	public ARIA(CryptEncType encType)
	{
		if(encType.equals(CryptEncType.ARIA128))
		{
			this.lCryptoAlgo = 2;
		}
		else if(encType.equals(CryptEncType.ARIA192))
		{
			this.lCryptoAlgo = 3;
		}
		else if(encType.equals(CryptEncType.ARIA256))
		{
			this.lCryptoAlgo = 4;
		}
	}
	
	@Override
	protected long getAlgorithmIdx() {
		return this.lCryptoAlgo;
	}
	
	@Override
	protected boolean getKCMV() {
		return bIsKCMV;
	}
}
