/*
 * Fixed set of client IP check settings; the private constructor means only these three constants
 * can ever exist.
 */
package com.quamera.sso.agent;

public class ClientIPCheckOption {
	public final static ClientIPCheckOption IPChecking = new ClientIPCheckOption("IPChecking");
	public final static ClientIPCheckOption IPNoChecking = new ClientIPCheckOption("IPNoChecking");
	public final static ClientIPCheckOption Invalid = new ClientIPCheckOption("Invalid");

	private final String checkOption;

	/**
	 * Equality is by identity, since equals is not overridden.
	 */
	private ClientIPCheckOption(String checkOption) {
		this.checkOption = checkOption;
	}

	public String toString() {
		return checkOption;
	}
}
