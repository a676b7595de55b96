package uk.co.dorsavo.terminal;

public class Config {
		
	private static final String majorNumber="2";
	private static final String minorNumber="2";
	
	private static String versionNumber;
	
	public static String getVersionNumber() {
		
		versionNumber = majorNumber + "." + minorNumber;
		return versionNumber;
		
	}
	
}
