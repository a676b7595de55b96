/*
 * Shared constants for the terminal: APDU class and P1 bytes, fixed error texts shown to the user,
 * byte sizes of data fields, and numeric limits.
 */
package uk.co.dorsavo.terminal.common.utils;

/**
 * Class containing constants.
 */
public class Constants {
    /**
     * Types of card APDUs
     */
    public static byte CLA_PURSE = (byte)0x80;  // Value purse operations
    public static byte CLA_NOSTORE = (byte)0xDF; // Card carries on nStore counter operations
    public static byte P1_COUNT0 = (byte)0x00;
    /**
     * Evaluates to 0x01, one above P1_COUNT0; static fields initialise in textual order, so
     * P1_COUNT0 must stay declared above this line.
     */
    public static byte P1_NO_STORE = (byte)(Constants.P1_COUNT0 + 1);

    public static final String	TERMINAL_ERROR_TOO_MANY_DECIMALS     = "ERROR TOO MANY DECIMALS";
    public static final String	TERMINAL_ERROR_NEGATIVE_AMOUNT       = "ERROR NEGATIVE AMOUNT";
    public static final String	TERMINAL_ERROR_INCOMPATIBLE_NCOUNTER = "CURRENCY MISMATCH";
    
    /**
     * A 6-byte amount, read as TXnCounter reads its unit arrays, is a 3-byte currency code plus 3
     * BCD value bytes (3 + 3 = 6).
     */
    public static final int SIZE_AMOUNT_BCD          =  6; 
    /**
     * An 11-byte amount is the 3-byte code plus an 8-byte binary value (3 + 8 = 11);
     * TXnCounter.serialise rejects unit arrays longer than this.
     */
    public static final int SIZE_AMOUNT_64BITS       = 11;
    public static final int SIZE_COUNTER             =  8; 
    public static final int SIZE_COUNTER_RECORD      = 10;
    public static final int SIZE_DEMO_COUNTER        =  4;
    public static final int SIZE_KEYID               =  4;
    public static final int SIZE_LOAD_STORE          = 16;
    public static final int SIZE_MERCHANT_UUID       =  8;
    public static final int SIZE_PINLESS_PAYMENT_BCD =  3;
    public static final int SIZE_PINLESS_PAYMENT_64BITS =  8;
    public static final int SIZE_NC_COUNT_OFFSET_BCD = 16;  // total size  
    public static final int SIZE_NC_COUNT_OFFSET_64BITS = 26;  // total size purse
    public static final int SIZE_NC_PAYMENT_REC      = 158;
    public static final int SIZE_PAYMENT_STORE       = 64;
    public static final int SIZE_STR_RECORD          = 96; 
    public static final int SIZE_DEMO_PURSE          =  6; 
    
    /**
     * 0x0FFF is 4095, the largest value that fits in 12 bits.
     */
    public static final int MAX_TRANSACTION_NUMBER   = 0x0FFF; // 2^12-1
    public static final int PERCENTAGE_REDEMPTION_LIMIT   = 70;

    
}
