/*
 * Runs one payment from a simulated Payer card through TerminalWrapper: it configures a terminal,
 * issues nCounters, opens the applet and reads the purse, builds a payment APDU from a compatible
 * nCounter batch, then sends it and validates the card's answer. Every card exchange goes through
 * send, which logs the command and the reply. The purse built from the open-applet answer is
 * completed from the payer-details answer before it drives the payment steps. After a success it
 * rereads the balance, advances the updated nCounters in memory and lists the full ones for
 * redemption.
 */
package uk.co.dorsavo.example;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.dorsavo.card.PayerCard;
import uk.co.dorsavo.terminal.TerminalWrapper;
import uk.co.dorsavo.terminal.TxTerminal;
import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.ncounters.NCountersBatch;
import uk.co.dorsavo.terminal.ncounters.TXnCounter;
import uk.co.dorsavo.terminal.payment.applet.RequestTransferV1n2;
import uk.co.dorsavo.terminal.payment.entity.PaymentCommand;
import uk.co.dorsavo.terminal.payment.entity.PaymentResult;
import uk.co.dorsavo.terminal.payment.entity.Purse;

/**
 * Plays a terminal app paying an amount from a Payer card, here the card stand-in.
 * Usage: an amount such as 2.57, and the purse kind, bcd or 64.
 */
public class TerminalApp {

    /**
     * Given to both the card and every issued nCounter.
     */
    public static final byte[] BATCH_ID = {0x00, 0x00, 0x0B, 0x01};

    public static void main(String[] args) throws Exception {
        // The first argument is the amount string, for example "2.57"; any second argument other
        // than "bcd" selects a 64-bit purse.
        String amount = args[0];
        boolean bcd = args[1].equals("bcd");
        TerminalWrapper wrapper = TerminalWrapper.getInstance();

        TxTerminal terminal = new TxTerminal();
        terminal.setMerchantUID("4D455243-4841-4E54");
        terminal.setTerminalTag("Register 1");
        terminal.setTerminalLocation("High Street");
        terminal.setTerminalType("POS");
        terminal.setLastTransasctionRef(41);
        List<TXnCounter> nCounters = issueNCounters("GBP", BATCH_ID);

        PayerCard card = new PayerCard(bcd, "GBP", 2000, BATCH_ID, BinaryUtils.decode("0123456789ABCDEF0123456789ABCDEF"));

        Purse purse = wrapper.getNewPurseDetails(send(card, wrapper.getOpenAppletCmd()));
        // A null purse is how this code detects that the open-applet answer holds no Payer applet.
        if (purse == null) {
            System.out.println("No Payer applet on this card.");
            return;
        }
        Purse details = wrapper.getPayerDetails(send(card, wrapper.getPayerDetailsCmd()));
        // Copies the batch id and serial number from the payer-details answer onto the purse,
        // which all later wrapper calls receive.
        purse.setBatchId(details.getBatchId());
        purse.setAppletSerialNumber(details.getAppletSerialNumber());
        System.out.println((purse.isBcdPurse() ? "BCD" : "64-bit") + " purse, " + purse.getStringAppletVersion() + ", card " + purse.getStringAppletSerialNumber()
                + ", balance " + purse.getCurrencySymbol() + purse.getFormattedStringBalance());

        List<NCountersBatch> batches = wrapper.preparePayment(nCounters, amount);
        if (batches.isEmpty()) {
            System.out.println("No batch of nCounters can pay " + amount + ".");
            return;
        }
        List<TXnCounter> chosen = wrapper.selectCompatibleNCounters(batches, purse);
        PaymentCommand command = wrapper.getPaymentAPDU(purse, terminal.getMerchantUIDFormatted(), chosen, amount);
        // A null final list marks failure; in that case the command's APDU text is printed as the
        // reason.
        if (command.getFinalNCounters() == null) {
            System.out.println("No payment command: " + command.getPaymentAPDU());
            return;
        }
        PaymentResult result = wrapper.validatePayment(send(card, command.getPaymentAPDU()), command.getFinalNCounters(), amount, terminal, purse);
        System.out.println(result.getMessage());
        if (!result.isSuccess()) {
            return;
        }
        System.out.println(result.getTransaction());
        // Stores the card's transaction reference as the terminal's last one.
        terminal.setLastTransasctionRef(result.getTransaction().getReference());
        Purse after = wrapper.getNewPurseDetails(send(card, wrapper.getOpenAppletCmd()));
        System.out.println("Balance on the card: " + after.getCurrencySymbol() + after.getFormattedStringBalance());

        // Applies the result in memory: each counter's value becomes its expected value, and its
        // used steps grow by the steps it paid, so 10 used plus 3 paid gives 13.
        for (TXnCounter nCounter : result.getUpdatedNCounters()) {
            nCounter.setnCValue(nCounter.getExpectedValue());
            nCounter.setnCStepsUsed((short) (nCounter.getnCStepsUsed() + nCounter.getSteps()));
        }
        List<Integer> toRedeem = new ArrayList<Integer>();
        // Checks the whole issued list, not only the counters this payment updated.
        for (TXnCounter nCounter : wrapper.findFullNCounters(nCounters)) {
            toRedeem.add(nCounter.getnCId());
        }
        System.out.println("nCounters to redeem: " + toRedeem);
    }

    private static String send(PayerCard card, String command) {
        String answer = card.transmit(command);
        System.out.println("> " + command + "\n< " + answer);
        return answer;
    }

    /**
     * The nCounters an issuer hands the terminal: steps of 1.00 (50 of them) and 0.01 (200 of them),
     * each in the BCD (6 bytes) and the 64-bit (11 bytes) merchant unit.
     */
    public static List<TXnCounter> issueNCounters(String currency, byte[] batchId) throws Exception {
        List<TXnCounter> nCounters = new ArrayList<TXnCounter>();
        // Step values are in minor units, so 100 is 1.00 and 1 is 0.01. The 6-byte pass issues ids
        // 1 and 2, and the 11-byte pass issues ids 3 and 4.
        for (int unitLength : new int[]{6, 11}) {
            nCounters.add(issue(nCounters.size() + 1, currency, batchId, unit(currency, 100, unitLength), 50));
            nCounters.add(issue(nCounters.size() + 1, currency, batchId, unit(currency, 1, unitLength), 200));
        }
        return nCounters;
    }

    private static byte[] unit(String currency, long stepValue, int unitLength) {
        // The first branch turns 100 into "000100" and decodes it to three BCD bytes {0x00, 0x01,
        // 0x00}; the second gives eight big-endian bytes. After the 3 currency bytes, the totals
        // are 6 and 11.
        byte[] value = unitLength == 6 ? BinaryUtils.decode(String.format("%06d", stepValue)) : ByteBuffer.allocate(8).putLong(stepValue).array();
        return ByteBuffer.allocate(unitLength).put(currency.getBytes(StandardCharsets.US_ASCII)).put(value).array();
    }

    private static TXnCounter issue(int id, String currency, byte[] batchId, byte[] unit, int length) throws Exception {
        // Copying the seed to 8 bytes adds four zero bytes after it, and the loop applies
        // calculateNextXi once per step, for example 50 times for the 1.00 counter.
        byte[] seed = {(byte) id, 0x5E, 0x5E, (byte) length};
        byte[] value = Arrays.copyOf(seed, 8);
        for (int i = 0; i < length; i++) {
            value = RequestTransferV1n2.calculateNextXi(value);
        }
        return new TXnCounter(id, batchId, new byte[]{0x00, 0x00, 0x00, 0x01}, new byte[8], seed, unit, unit,
                (short) length, (short) 0, value, (short) 0, "Coffee".getBytes(StandardCharsets.US_ASCII));
    }
}
