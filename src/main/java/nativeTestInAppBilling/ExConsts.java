/*
 * Two static flags, both false until something assigns them.
 */
package nativeTestInAppBilling;

public class ExConsts
{
	public static boolean		IGNORE_SECURITY;
	public static boolean		DEBUGGING;
}
