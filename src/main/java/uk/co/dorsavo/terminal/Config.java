/*
 * Builds a version string by joining the major and minor constants with a dot.
 */
package uk.co.dorsavo.terminal;

public class Config {
		
	private static final String majorNumber="2";
	private static final String minorNumber="2";
	
	public static String getVersionNumber() {
		
		// With both constants at "2", this returns "2.2".
		return majorNumber + "." + minorNumber;
		
	}
	
}
