/*
 * Holds a billing response code, where only 0 means success, plus a log message; for example, (3,
 * "Billing service bind") reads "Billing service bind failed (response: 3)".
 */
package com.dravevel.inAppBilling.utils;

public class IabResult
{
	private int			_response;
	private String		_message;

	public IabResult(int _code, String _action)
	{
		_response = _code;
		_message = _action + (_code == 0 ? " succeeded" : " failed (response: " + _code + ")");
	}

	public boolean isSuccess()
	{
		return _response == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String getMessage()
	{
		return _message;
	}
}
