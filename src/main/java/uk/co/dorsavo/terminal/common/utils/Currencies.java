/*
 * Three-byte currency codes, in the ASCII form that CurrencyManager.getCurrency(byte[]) decodes.
 */
package uk.co.dorsavo.terminal.common.utils;

/**
 * Class containing supported currencies definition.
 */
public class Currencies {

    public static byte[] TEST      = {0x00, 0x00, 0x01};
    public static byte[] DEMO      = {0x44, 0x45, 0x4D}; // DEM
    public static byte[] EURO      = {0x45, 0x55, 0x52};
    public static byte[] GB_POUND  = {0x47, 0x42, 0x50};
    public static byte[] US_DOLLAR = {0x55, 0x53, 0x44};
    
}
