// Stand-in for the AIR runtime's FREArray.
package com.adobe.fre;

public class FREArray extends FREObject
{
	/**
	 * AIR builds arrays via FREArray.newArray instead.
	 */
	public FREArray(FREObject... _objects)
	{
		super(_objects);
	}

	public long getLength()
	{
		return ((FREObject[]) _value).length;
	}

	public FREObject getObjectAt(long _index)
	{
		return ((FREObject[]) _value)[(int) _index];
	}
}
