/*
 * Builds the body of a transfer request and checks counter cryptograms. serialise writes an
 * optional PIN, the key ID, the payment label and then the counters batch, each writer returning
 * the next free position for the following one. calculateNextXi advances an 8-byte cryptogram by
 * one step, and validateRedemption repeats that step to test whether a value lies a given distance
 * along the chain.
 */
package uk.co.dorsavo.terminal.payment.applet;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.dorsavo.terminal.common.utils.Constants;
import uk.co.dorsavo.terminal.ncounters.NCountersBatch;

public class RequestTransferV1n2
{

    public static byte[] BlankIV = new byte[16];
    public static byte[] BlankIV8 = new byte[8];

    private static byte[] FixedStepperKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    byte[] pin = new byte[6];
    byte[] keyID = new byte[Constants.SIZE_KEYID];
    PaymentLabel label;
    NCountersBatch nCounters;
    public boolean forceV2;

    public RequestTransferV1n2(byte[] pPin, byte[] pKeyID, PaymentLabel pLabel, NCountersBatch pnCounts, boolean pForceV2)
    {
        pin = pPin;
        keyID = pKeyID;
        label = pLabel;
        nCounters = pnCounts;
        forceV2 = pForceV2;
    }


    /**
     * One step: DES-CBC-encrypt the value under the fixed stepper key with a zero IV, then XOR the
     * ciphertext into the value. Xi must be exactly 8 bytes, since doFinal reads 8 bytes and the
     * last copy writes Xi.length bytes into an 8-byte result.
     */
    public static byte[] calculateNextXi(byte[] Xi) throws Exception
    {
        Cipher cipherDES = Cipher.getInstance("DES/CBC/NoPadding");

        byte[] tempXi = new byte[Xi.length];
        System.arraycopy(Xi, 0, tempXi, 0, Xi.length);

        SecretKey fixedKey = new SecretKeySpec(FixedStepperKey, "DES");
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        cipherDES.init(Cipher.ENCRYPT_MODE, fixedKey, iv);
        byte[] cipherText = cipherDES.doFinal(tempXi, 0, 8);
        for (int j = 0; j < 8; j++)
            tempXi[j] ^= cipherText[j];
        byte[] result = new byte[8];
        System.arraycopy(tempXi, 0, result, 0, tempXi.length);
        return result;
    }

    /**
     * Steps startCryptogram forward (counterLength - index) times and compares the result with Xn;
     * for example, index 3 and counterLength 5 give two steps, and equal values give zero steps,
     * comparing the inputs directly.
     */
    public boolean validateRedemption(byte[] startCryptogram, short index, short counterLength, byte[] Xn) throws Exception
    {
        if (startCryptogram.length != Xn.length)
            return false;
        if (index > counterLength)
            return false;

        byte[] calcXn = Arrays.copyOf(startCryptogram, startCryptogram.length);
        for (int i = index; i < counterLength; i++)
            calcXn = calculateNextXi(calcXn);

        if (Arrays.equals(calcXn, Xn))
            return true;
        else return false;
    }

    public int serialise(byte[] buf, int ptr) throws Exception
    {
        // The 6-byte PIN is written only for a multi-counter batch or when forceV2 is set; a
        // single counter without forceV2 starts straight at the key ID.
        if ((nCounters.size() != 1) || (forceV2))
        {
            if (pin.length != 6) throw new Exception("Pin.Length must equal 6");
            System.arraycopy(pin, 0, buf, ptr, pin.length);
            ptr += pin.length;
        }
        if (keyID.length != Constants.SIZE_KEYID) throw new Exception("KeyID.Length must equal 4");
        System.arraycopy(keyID, 0, buf, ptr, keyID.length);
        ptr += keyID.length;

        ptr = label.serialise(buf, ptr);
        ptr = nCounters.serialise(buf, ptr, forceV2);
        return ptr;
    }


    /**
     * Serialises into a 1000-byte scratch buffer and trims it to the written length; a body longer
     * than 1000 bytes makes one of the copies throw.
     */
    public byte[] serialise() throws Exception
    {
        byte[] buffer = new byte[1000];
        int size = serialise(buffer, 0);
        byte[] ret = new byte[size];
        System.arraycopy(buffer, 0, ret, 0, ret.length);
        return ret;
    }

    public NCountersBatch getNCounts()
    {
        return nCounters;
    }

    public void setNCounts(NCountersBatch nCounts)
    {
        this.nCounters = nCounts;
    }
}
