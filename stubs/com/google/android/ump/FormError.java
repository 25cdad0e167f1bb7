/*
 * Stand-in for the consent SDK's form error.
 */
package com.google.android.ump;

public class FormError
{
	public @interface ErrorCode
	{
		int INTERNET_ERROR = 2;
	}

	private final int code;

	FormError(int code)
	{
		this.code = code;
	}

	public int getErrorCode()
	{
		return code;
	}
}
