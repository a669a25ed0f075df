/*
 * Checked exception that carries only a message, handed to Exception's constructor.
 */
package com.quamera.sso.agent;

public class CryptException extends Exception  
{
	private static final long serialVersionUID = 6359535911503014918L;
	public CryptException(String str) 
	{
		super(str);
	}
}
