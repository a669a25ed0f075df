package com.quamera.sso.common;

/**
 * A holder for a value that a method fills in for its caller (an out-parameter).
 * 
 * @param <T> type of the value
 */
public class Ref<T> {
	/**
	 * Replaces the held value; a caller holding this Ref sees it after the call returns.
	 */
	private T value;

	public Ref(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	/**
	 * The value as text ("null" when there is none), so a Ref&lt;String&gt; reads as its string.
	 */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
