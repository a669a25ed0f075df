/*
 * Checked exception that carries an AgentExceptionCode, which defaults to NoException when the
 * code-only constructor is not given one, and folds that code into its message text.
 */
package com.quamera.sso.common;

public class AgentException extends Exception {

	private static final long serialVersionUID = 6359535911503014918L;
	private AgentExceptionCode exceptionCode = AgentExceptionCode.NoException;

	public AgentException(final AgentExceptionCode exceptCode,final Throwable t) {
		super(t);
		this.exceptionCode =  exceptCode;
	}

	public AgentException(final AgentExceptionCode exceptCode, final String msg) {
		super(msg);
		this.exceptionCode =  exceptCode;
	}

	public AgentException(final AgentExceptionCode exCode) {

		this.exceptionCode = exCode;
	}

	@Override
	public String toString() {
		String msg = Utility.EMPTY_STRING;
		// super.getMessage() is read here rather than getMessage(), because the override below
		// calls back into toString and would recurse; with message 'x' and code 13000002 the
		// result is 'x, Exception Code = 13000002'.
		if (!Utility.isNullOrEmpty(super.getMessage())) msg = super.getMessage() + ", ";

		msg += "Exception Code = " + exceptionCode.toString();
		return msg;
	}

	@Override
	public String getMessage() {
		return toString();
	}

	public AgentExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
