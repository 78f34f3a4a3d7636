/*
 * Prints a fixed application version string to standard output.
 */
package air.com.dieselpuppet.Lotto;

public class GetVersionCode {

	public static void main(String[] args) {
		String app_version = "0.7.9";
		System.out.println(app_version);
	}

}
