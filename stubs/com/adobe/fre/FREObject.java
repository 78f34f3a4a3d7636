// Stand-in for the AIR runtime's FREObject.
package com.adobe.fre;

public class FREObject
{
	protected Object		_value;

	protected FREObject(Object _val)
	{
		_value = _val;
	}

	public static FREObject newObject(Object _val)
	{
		return new FREObject(_val);
	}

	/**
	 * Unlike AIR, these getters declare no checked exceptions.
	 */
	public String getAsString()
	{
		return (String) _value;
	}

	public int getAsInt()
	{
		return ((Number) _value).intValue();
	}

	public boolean getAsBool()
	{
		return (Boolean) _value;
	}
}
