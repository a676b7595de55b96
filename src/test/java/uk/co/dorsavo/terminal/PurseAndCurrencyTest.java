/*
 * Checks how a Purse and an Amount turn stored smallest-unit values into plain and formatted
 * strings, and how CurrencyManager and CurrencyFormatter treat known and unknown currency codes.
 * The default locale is set once before the tests, so the separators and symbols asserted below
 * stay fixed.
 */
package uk.co.dorsavo.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.currency.CurrencyFormatter;
import uk.co.dorsavo.terminal.currency.CurrencyManager;
import uk.co.dorsavo.terminal.currency.TxCurrency;
import uk.co.dorsavo.terminal.payment.entity.Amount;
import uk.co.dorsavo.terminal.payment.entity.Purse;

class PurseAndCurrencyTest {

    @BeforeAll
    static void pinLocale() {
        Locale.setDefault(Locale.UK);
    }

    @Test
    void showsBalancesAndAmounts() {
        Purse purse = new Purse();
        purse.setCurrency(CurrencyManager.getCurrencyManager().getCurrency("GBP"));
        // 123456 is in pence: GBP's two fraction digits make it "1234.56", and grouping makes it
        // "1,234.56".
        purse.setBalance(123456);
        purse.setAppletSerialNumber(BinaryUtils.decode("00112233445566778899AABBCCDDEEFF"));
        Amount amount = new Amount();
        amount.setCurrency("GBP");
        amount.setStringAmount("12.34");

        assertEquals("1234.56", purse.getStringBalance());
        assertEquals("1,234.56", purse.getFormattedStringBalance());
        assertEquals("£", purse.getCurrencySymbol());
        assertEquals("00112233-44556677-8899AABB-CCDDEEFF", purse.getStringAppletSerialNumber());
        // A 16-byte serial is shown as four groups of 8 hex digits, but this 5-byte one is
        // expected back ungrouped.
        purse.setAppletSerialNumber(BinaryUtils.decode("0011223344"));
        assertEquals("0011223344", purse.getStringAppletSerialNumber());
        // "12.34" GBP is stored as 1234, its value in the smallest unit.
        assertEquals(1234, amount.getValue());
        assertEquals("£12.34", amount.getFormattedValue());
    }

    @Test
    void keepsOneCurrencyACodeAndFallsBackForUnknownCodes() {
        CurrencyManager manager = CurrencyManager.getCurrencyManager();
        // The asserts below expect "OMC" to get two fraction digits and the symbol "cc".
        TxCurrency unknown = manager.getCurrency("OMC");

        // Looking a code up by String or by its ASCII bytes must give the very same instance.
        assertSame(manager.getCurrency("GBP"), manager.getCurrency("GBP".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, manager.getCurrency("JPY").getFractionDigits());
        assertEquals(2, unknown.getFractionDigits());
        assertEquals("cc", CurrencyFormatter.getCurrencyFormatter().getSymbol(unknown));
        // "XQQ", by contrast, is expected to show its own code as the symbol.
        assertEquals("XQQ", CurrencyFormatter.getCurrencyFormatter().getSymbol(manager.getCurrency("XQQ")));
    }
}
