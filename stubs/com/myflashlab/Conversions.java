// Replacement for the myflashlab conversions helper.
package com.myflashlab;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;

import java.util.ArrayList;

public class Conversions
{
	public static String AirToJava_String(FREObject _obj)
	{
		return _obj.getAsString();
	}

	public static boolean AirToJava_Boolean(FREObject _obj)
	{
		return _obj.getAsBool();
	}

	public static int AirToJava_Integer(FREObject _obj)
	{
		return _obj.getAsInt();
	}

	public static ArrayList<String> AirToJava_Array_Type_String(FREObject _obj)
	{
		FREArray _arr = (FREArray) _obj;
		ArrayList<String> _list = new ArrayList<>();
		for (long i = 0; i < _arr.getLength(); i++)
		{
			_list.add(_arr.getObjectAt(i).getAsString());
		}
		return _list;
	}

	public static FREObject JavaToAir_Boolean(boolean _value)
	{
		return FREObject.newObject(_value);
	}
}
