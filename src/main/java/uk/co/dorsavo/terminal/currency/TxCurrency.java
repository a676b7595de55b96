package uk.co.dorsavo.terminal.currency;

import java.io.UnsupportedEncodingException;

/**
 * This class stores immutable instances of a currency,
 * keeping basic information: currency code and number
 * of decimal digits.
 */
public class TxCurrency {
	
	private byte[] byteCode;  // "USD" --> {0x55, 0x53, 0x44}
	private int    fractionDigits;   
	
	TxCurrency() {};	// package-private: instances are created by CurrencyManager

	/**
	 * Should only be executed by the CurrencyManager class
	 * to guarantee immutability of the TxCurrency objects. 
	 * @param byteCode
	 */
	void setByteCode(byte[] byteCode) {
		this.byteCode = byteCode;
	}

	/**
	 * @return the array of bytes representing the currency code.
	 */
	public byte[] getByteCode() {
		// Returns the stored array, not a copy. Writing to it changes the pooled instance that
		// every caller shares.
		return this.byteCode;
	}
	
	/**
	 * The entered string should be "EUR", "USD", and such,
	 * or numbers representing them. 
	 * @param stringCode is the 3-digit string
	 */
	void setStringCode(String stringCode) {
		try {
			// A null code raises NullPointerException inside the try, which is reported as
			// IllegalArgumentException.
			this.byteCode = stringCode.getBytes("US-ASCII");			
		} catch (Exception ex) {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Decode the bytes into string using ascii enconding.
	 * @return the 3-digit currency code as string.
	 */
	public String getStringCode() {
		String stringCode = null;
		try {
			// US-ASCII is always available, so the catch is not expected to run.
			stringCode = new String(this.byteCode, "US-ASCII");
		} catch (UnsupportedEncodingException ex) {
		}
		return stringCode;
	}
	
	/**
	 * Should only be executed by the CurrencyManager class
	 * to guarantee immutability of the TxCurrency objects.
	 * @param fractionDigits
	 */
	void setFractionDigits(int fractionDigits) {
		// Set once by CurrencyManager when the instance enters the pool.
		this.fractionDigits = fractionDigits;
	}
	
	/**
	 * @return is the number of decimal digits in the currency
	 */
	public int getFractionDigits() {
		return this.fractionDigits;
	}
	
}
