/*
 * Runs TerminalWrapper end to end against a PayerCard that answers command hex strings. The tests
 * cover applet selection, reading the purse, choosing nCounters, building the payment command,
 * checking the card's answer and reporting errors. The helpers chain the calls in the order a
 * payment needs. readPurse merges the select answer with the card details. chosen runs
 * preparePayment and then selectCompatibleNCounters. pay sends the built command and hands the
 * answer to validatePayment.
 */
package uk.co.dorsavo.terminal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.dorsavo.card.PayerCard;
import uk.co.dorsavo.example.TerminalApp;
import uk.co.dorsavo.system.applet.MessageFactory;
import uk.co.dorsavo.terminal.common.NcResponseAPDU;
import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.ncounters.NCountersBatch;
import uk.co.dorsavo.terminal.ncounters.TXnCounter;
import uk.co.dorsavo.terminal.payment.applet.Errors;
import uk.co.dorsavo.terminal.payment.applet.PaymentLabel;
import uk.co.dorsavo.terminal.payment.applet.RequestTransferV1n2;
import uk.co.dorsavo.terminal.payment.entity.PaymentCommand;
import uk.co.dorsavo.terminal.payment.entity.PaymentResult;
import uk.co.dorsavo.terminal.payment.entity.Purse;

class TerminalWrapperTest {

    private static final TerminalWrapper wrapper = TerminalWrapper.getInstance();
    private static final byte[] BATCH_ID = TerminalApp.BATCH_ID;
    private static final byte[] SERIAL = BinaryUtils.decode("00112233445566778899AABBCCDDEEFF");
    private static final String MERCHANT_UID = "4D45524348414E54";

    @BeforeAll
    static void pinLocale() {
        Locale.setDefault(Locale.UK);
    }

    private static PayerCard card(boolean bcd, String currency) {
        // The balance 2000 is 20.00 in GBP's smallest unit, which gives the 17.43 and 17.00 left
        // after the payments below.
        return new PayerCard(bcd, currency, 2000, BATCH_ID, SERIAL);
    }

    private static Purse readPurse(PayerCard card) {
        // The select answer gives balance, currency and version, and the details answer gives
        // batch ID and serial. Those two are copied onto the first Purse, so one object holds
        // everything that nCounter choice and payment need.
        Purse purse = wrapper.getNewPurseDetails(card.transmit(wrapper.getOpenAppletCmd()));
        Purse details = wrapper.getPayerDetails(card.transmit(wrapper.getPayerDetailsCmd()));
        purse.setBatchId(details.getBatchId());
        purse.setAppletSerialNumber(details.getAppletSerialNumber());
        return purse;
    }

    private static List<TXnCounter> chosen(List<TXnCounter> nCounters, Purse purse, String amount) {
        // preparePayment groups the nCounters into batches that can pay the amount.
        // selectCompatibleNCounters then keeps the one matching the purse's kind and batch, or
        // gives an empty list.
        return wrapper.selectCompatibleNCounters(wrapper.preparePayment(nCounters, amount), purse);
    }

    private static PaymentResult pay(PayerCard card, Purse purse, PaymentCommand command, String amount, int lastReference) {
        TxTerminal terminal = new TxTerminal();
        terminal.setTerminalTag("Register 1");
        // The payment's new reference is expected to follow the reference set here.
        terminal.setLastTransasctionRef(lastReference);
        // The command's final nCounters, not the ones first chosen, are passed on, since they
        // carry the steps this payment spends.
        return wrapper.validatePayment(card.transmit(command.getPaymentAPDU()), command.getFinalNCounters(), amount, terminal, purse);
    }

    private static PaymentResult pay(PayerCard card, Purse purse, List<TXnCounter> nCounters, String amount) {
        return pay(card, purse, wrapper.getPaymentAPDU(purse, MERCHANT_UID, chosen(nCounters, purse, amount), amount), amount, 41);
    }

    private static byte[] chainValue(byte[] seed, int place) throws Exception {
        // Arrays.copyOf pads a shorter seed with zero bytes to 8, e.g. {1,2,3,4} becomes
        // 1,2,3,4,0,0,0,0, which is X0. Place 0 returns it unhashed, and place n applies
        // calculateNextXi n times.
        byte[] value = Arrays.copyOf(seed, 8);
        for (int i = 0; i < place; i++) {
            value = RequestTransferV1n2.calculateNextXi(value);
        }
        return value;
    }

    @Test
    void selectsTheApplet() {
        // CLA 00, INS A4, P1 04, P2 00 and Lc 09 head a 9-byte AID, and the specific form swaps
        // only the AID's last byte for the given one.
        assertEquals("00A4040009A0000005440F10FF01", wrapper.getOpenAppletCmd());
        assertEquals("00A4040009A0000005440F10FF02", wrapper.getOpenSpecificAppletCmd("02"));
    }

    @Test
    void readsThePurseFromTheSelectAnswer() {
        Purse bcd = wrapper.getNewPurseDetails(card(true, "GBP").transmit(wrapper.getOpenAppletCmd()));
        Purse long64 = wrapper.getNewPurseDetails(card(false, "EUR").transmit(wrapper.getOpenAppletCmd()));

        assertTrue(bcd.isBcdPurse());
        assertEquals(2000, bcd.getLongBalance());
        assertEquals("GBP", bcd.getCurrencyCode());
        // The card's version bytes 0x34 0x20, read as decimal digits, give 3420.
        assertEquals(3420, bcd.getIntAppletVersion());
        assertFalse(long64.isBcdPurse());
        assertEquals(2000, long64.getLongBalance());
        assertEquals("EUR", long64.getCurrencyCode());
        // A card asked for applet 02 answers only status 6A82, and no purse is made from that
        // answer.
        assertNull(wrapper.getNewPurseDetails(card(true, "GBP").transmit(wrapper.getOpenSpecificAppletCmd("02"))));
    }

    @Test
    void readsTheCardDetails() {
        Purse details = wrapper.getPayerDetails(card(true, "GBP").transmit(wrapper.getPayerDetailsCmd()));

        assertArrayEquals(SERIAL, details.getAppletSerialNumber());
        assertArrayEquals(BATCH_ID, details.getBatchId());
    }

    @Test
    void keepsTheBatchesWhoseFreeStepsPayExactly() throws Exception {
        List<TXnCounter> nCounters = TerminalApp.issueNCounters("GBP", BATCH_ID);
        // 0.57 needs 57 steps of 0.01, since a 1.00 step would overpay. With only 50 left, the BCD
        // batch can't pay, so only nCounters 2 and 3 remain.
        nCounters.get(1).setnCStepsUsed((short) 150); // the BCD 0.01 nCounter has 50 steps left

        List<NCountersBatch> batches = wrapper.preparePayment(nCounters, "0.57");

        assertEquals(1, batches.size());
        assertEquals(List.of(nCounters.get(2), nCounters.get(3)), batches.get(0));
    }

    @Test
    void picksTheBatchOfTheCard() throws Exception {
        List<TXnCounter> nCounters = TerminalApp.issueNCounters("GBP", BATCH_ID);
        // 2.57 is 2 steps of 1.00 plus 57 of 0.01, which the batch for each purse kind can pay, so
        // the purse decides the choice.
        List<NCountersBatch> batches = wrapper.preparePayment(nCounters, "2.57");
        Purse otherBatch = readPurse(card(true, "GBP"));
        otherBatch.setBatchId(new byte[]{1, 2, 3, 4});

        // The BCD card gets the first two nCounters, the long card the last two, and a purse from
        // another batch gets none.
        assertEquals(nCounters.subList(0, 2), wrapper.selectCompatibleNCounters(batches, readPurse(card(true, "GBP"))));
        assertEquals(nCounters.subList(2, 4), wrapper.selectCompatibleNCounters(batches, readPurse(card(false, "GBP"))));
        assertTrue(wrapper.selectCompatibleNCounters(batches, otherBatch).isEmpty());
    }

    @Test
    void buildsThePaymentCommand() throws Exception {
        Purse bcd = readPurse(card(true, "GBP"));
        Purse long64 = readPurse(card(false, "GBP"));

        PaymentCommand one = wrapper.getPaymentAPDU(bcd, MERCHANT_UID, chosen(TerminalApp.issueNCounters("GBP", BATCH_ID), bcd, "3.00"), "3.00");
        PaymentCommand several = wrapper.getPaymentAPDU(bcd, MERCHANT_UID, chosen(TerminalApp.issueNCounters("GBP", BATCH_ID), bcd, "2.57"), "2.57");
        PaymentCommand message = wrapper.getPaymentAPDU(long64, MERCHANT_UID, chosen(TerminalApp.issueNCounters("GBP", BATCH_ID), long64, "2.57"), "2.57");

        // Three steps of a single nCounter go in an INS 06 command and two nCounters (2.57) in INS
        // 07. A long purse's request is wrapped in an INS EE message.
        assertTrue(one.getPaymentAPDU().startsWith("80060000"));
        // 10 digits of header, 12 for the 6-byte PIN and 8 for the 4-byte key ID put the UID at
        // digit 30.
        assertEquals(MERCHANT_UID, one.getPaymentAPDU().substring(30, 46)); // after the PIN and the key ID: the V2 form
        assertEquals(List.of((short) 3), one.getFinalNCounters().stream().map(TXnCounter::getSteps).toList());
        assertTrue(several.getPaymentAPDU().startsWith("80070000"));
        assertEquals(List.of((short) 2, (short) 57), several.getFinalNCounters().stream().map(TXnCounter::getSteps).toList());
        assertEquals("80EE0000", message.getPaymentAPDU().substring(0, 8));
        // Hex digits 10 to 18 are the message's 4-byte tag, just after the 5-byte header.
        assertEquals(BinaryUtils.encode(MessageFactory.Payment_V2_Request_Tag), message.getPaymentAPDU().substring(10, 18));
        assertTrue(message.getPaymentAPDU().contains(MERCHANT_UID));
    }

    @Test
    void paysOnEachPurseKind() throws Exception {
        // purse kind, amount, last reference, new reference, new balance: one nCounter or several, a reference wrapping
        Object[][] cases = {{true, "2.57", 41, 42, "17.43"}, {false, "2.57", 4095, 1, "17.43"}, {false, "3.00", 41, 42, "17.00"}};
        // Each case starts from a new card at 20.00, so 2.57 leaves 17.43 and 3.00 leaves 17.00.
        // The second case expects reference 1 to follow 4095.
        for (Object[] each : cases) {
            PayerCard card = card((Boolean) each[0], "GBP");
            Purse purse = readPurse(card);
            String amount = (String) each[1];
            PaymentCommand command = wrapper.getPaymentAPDU(purse, MERCHANT_UID, chosen(TerminalApp.issueNCounters("GBP", BATCH_ID), purse, amount), amount);

            PaymentResult result = pay(card, purse, command, amount, (Integer) each[2]);

            assertTrue(result.isSuccess(), result.getMessage());
            assertEquals(amount, result.getTransaction().getAmount());
            assertEquals(each[4], result.getTransaction().getNewBalance());
            // Reading the purse again from the same card checks that the card itself lowered its
            // balance, not only the result.
            assertEquals(each[4], readPurse(card).getStringBalance());
            assertEquals("00112233-44556677-8899AABB-CCDDEEFF", result.getTransaction().getAppletSerialNumber());
            assertEquals(each[3], result.getTransaction().getReference());
            for (TXnCounter nCounter : result.getUpdatedNCounters()) {
                // The asserted value is the seed hashed length − steps times, e.g. length 10 and 3
                // steps give X7. So each payment moves a fresh nCounter down its chain by its
                // steps.
                assertArrayEquals(chainValue(nCounter.getnCSeed(), nCounter.getnCLength() - nCounter.getSteps()), nCounter.getExpectedValue());
            }
        }
    }

    @Test
    void findsTheGroupsToRedeem() throws Exception {
        List<TXnCounter> nCounters = TerminalApp.issueNCounters("GBP", BATCH_ID);
        nCounters.get(0).setnCStepsUsed((short) 50); // the 1.00 group: 75 of 100 steps used
        nCounters.get(2).setnCStepsUsed((short) 25);
        nCounters.get(1).setnCStepsUsed((short) 10); // the 0.01 group: 10 of 400

        // Only the 1.00 group, with 75 of its 100 steps spent, is returned, both of its nCounters
        // in list order. The 0.01 group, with only 10 spent, is left out.
        assertEquals(List.of(nCounters.get(0), nCounters.get(2)), wrapper.findFullNCounters(nCounters));
    }

    @Test
    void checksARedemption() throws Exception {
        byte[] seed = {1, 2, 3, 4};
        NCountersBatch none = new NCountersBatch();
        // The request is built from zero-filled arrays and an empty batch only so that
        // validateRedemption can be called.
        RequestTransferV1n2 request = new RequestTransferV1n2(new byte[6], new byte[4], new PaymentLabel(new byte[8], null), none, false);

        // From X7, the 10 − 7 = 3 hashes reach X10 and match. With 6, the 4 hashes would reach
        // X11, so the check must fail.
        assertTrue(request.validateRedemption(chainValue(seed, 7), (short) 7, (short) 10, chainValue(seed, 10)));
        assertFalse(request.validateRedemption(chainValue(seed, 7), (short) 6, (short) 10, chainValue(seed, 10)));
    }

    @Test
    void findsNoBatchForABadAmount() throws Exception {
        List<TXnCounter> nCounters = TerminalApp.issueNCounters("GBP", BATCH_ID);

        // Three decimals, zero and 52.01 each give no batch at all.
        assertTrue(wrapper.preparePayment(nCounters, "2.575").isEmpty());
        assertTrue(wrapper.preparePayment(nCounters, "0").isEmpty());
        assertTrue(wrapper.preparePayment(nCounters, "52.01").isEmpty());
    }

    @Test
    void refusesToBuildABadPaymentCommand() throws Exception {
        Purse purse = readPurse(card(true, "GBP"));
        List<TXnCounter> nCounters = chosen(TerminalApp.issueNCounters("GBP", BATCH_ID), purse, "2.57");
        Purse euro = readPurse(card(true, "EUR"));
        Purse otherBatch = readPurse(card(true, "GBP"));
        otherBatch.setBatchId(new byte[]{1, 2, 3, 4});

        // These refusals come back as text in place of the APDU. A purse from another batch gets
        // the same currency mismatch text as a euro purse.
        assertEquals("ERROR TOO MANY DECIMALS", wrapper.getPaymentAPDU(purse, MERCHANT_UID, nCounters, "2.575").getPaymentAPDU());
        assertEquals("ERROR NEGATIVE AMOUNT", wrapper.getPaymentAPDU(purse, MERCHANT_UID, nCounters, "-1").getPaymentAPDU());
        assertEquals("CURRENCY MISMATCH", wrapper.getPaymentAPDU(euro, MERCHANT_UID, nCounters, "2.57").getPaymentAPDU());
        assertEquals("CURRENCY MISMATCH", wrapper.getPaymentAPDU(otherBatch, MERCHANT_UID, nCounters, "2.57").getPaymentAPDU());
        // A 9-byte seed makes the command come back with neither an APDU nor nCounters, rather
        // than an error text.
        nCounters.get(0).setnCSeed(new byte[9]);
        PaymentCommand refused = wrapper.getPaymentAPDU(purse, MERCHANT_UID, nCounters, "2.57");
        assertNull(refused.getPaymentAPDU());
        assertNull(refused.getFinalNCounters());
    }

    @Test
    void reportsTheCardsRefusals() throws Exception {
        Purse bcd = readPurse(card(true, "GBP"));
        Purse long64 = readPurse(card(false, "GBP"));
        List<TXnCounter> tampered = TerminalApp.issueNCounters("GBP", BATCH_ID);
        // nCounter 2's value is set to nCounter 3's, which isn't on nCounter 2's chain, so the
        // card refuses the 3.00 it is chosen for.
        tampered.get(2).setnCValue(tampered.get(3).getnCValue());

        // 25.00 is more than the card's 20.00. The second payment is built for a GBP purse but
        // sent to a EUR card.
        PaymentResult funds = pay(card(true, "GBP"), bcd, TerminalApp.issueNCounters("GBP", BATCH_ID), "25.00");
        PaymentResult currency = pay(card(false, "EUR"), long64, TerminalApp.issueNCounters("GBP", BATCH_ID), "2.57");
        PaymentResult notAllowed = pay(card(false, "GBP"), long64, tampered, "3.00");

        assertEquals(Errors.INSUFFICIENT_FUNDS, funds.getMessage());
        assertEquals(Errors.KEY_CURRENCY_MISMATCH, currency.getMessage());
        assertEquals(Errors.TRANSACTION_NOT_ALLOWED, notAllowed.getMessage());
        assertFalse(funds.isSuccess() || currency.isSuccess() || notAllowed.isSuccess());
    }

    @Test
    void rejectsABadPaymentAnswer() throws Exception {
        Purse bcd = readPurse(card(true, "GBP"));
        Purse long64 = readPurse(card(false, "GBP"));
        List<TXnCounter> nCounters = TerminalApp.issueNCounters("GBP", BATCH_ID);
        PaymentCommand command = wrapper.getPaymentAPDU(bcd, MERCHANT_UID, chosen(nCounters, bcd, "3.00"), "3.00");
        String answer = card(true, "GBP").transmit(command.getPaymentAPDU());
        // Flipping hex digit 8, the first digit of the answer's fifth byte, changes the first byte
        // of the nCounter value the card returns. That value comes after the 2-byte record type,
        // the count byte and the length byte.
        String forged = answer.substring(0, 8) + (answer.charAt(8) == '0' ? '1' : '0') + answer.substring(9);

        PaymentResult breach = wrapper.validatePayment(forged, command.getFinalNCounters(), "3.00", new TxTerminal(), bcd);
        // A bare status word is reported by its meaning. A 9000 with no data on a long purse holds
        // no message, so it gives the generic text.
        PaymentResult status = wrapper.validatePayment("6A82", command.getFinalNCounters(), "3.00", new TxTerminal(), bcd);
        PaymentResult noMessage = wrapper.validatePayment("9000", command.getFinalNCounters(), "3.00", new TxTerminal(), long64);

        assertEquals(Errors.MASSIVE_BREACH, breach.getMessage());
        assertEquals("FILE NOT FOUND", status.getMessage());
        assertEquals("Unknown error.", noMessage.getMessage());
        assertFalse(breach.isSuccess() || status.isSuccess() || noMessage.isSuccess());
        assertTrue(new NcResponseAPDU((byte) 0x6A, (byte) 0x82).isError());
    }
}
