/*
 * Captures standard output while GetVersionCode.main runs with null arguments, and checks that it
 * printed exactly 0.7.9, ignoring surrounding whitespace.
 */
package air.com.dieselpuppet.Lotto;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest
{
	@Test
	public void printsTheAppVersion()
	{
		PrintStream _out = System.out;
		ByteArrayOutputStream _printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(_printed));
		GetVersionCode.main(null);
		System.setOut(_out);
		assertEquals("0.7.9", _printed.toString().trim());
	}
}
