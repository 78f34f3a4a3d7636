// Stand-in for the AIR runtime's FREContext; the host sets activity, reads events.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext
{
	public Activity			activity;
	public List<String>		events = new ArrayList<>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return activity;
	}

	public void dispatchStatusEventAsync(String _code, String _level)
	{
		// Records "code level" in events; AIR dispatches to ActionScript.
		events.add(_code + " " + _level);
	}
}
