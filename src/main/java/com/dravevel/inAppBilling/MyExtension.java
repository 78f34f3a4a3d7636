/*
 * Builds the AIR context whose only function, "command", is handled by an AirCommand instance.
 */
package com.dravevel.inAppBilling;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.Collections;
import java.util.Map;

public class MyExtension implements FREExtension
{
	/**
	 * Holds the latest created context statically so billing callbacks can send events through it.
	 * It is null after dispose, so senders must run between createContext and dispose.
	 */
	public	static FREContext		AS3_CONTEXT;

	public void initialize()
	{
	}

	public FREContext createContext(String _type)
	{
		final Map<String, FREFunction> _functions = Collections.singletonMap("command", new AirCommand());
		AS3_CONTEXT = new FREContext()
		{
			public Map<String, FREFunction> getFunctions()
			{
				return _functions;
			}

			public void dispose()
			{
			}
		};
		return AS3_CONTEXT;
	}

	public void dispose()
	{
		AS3_CONTEXT = null;
	}
}
