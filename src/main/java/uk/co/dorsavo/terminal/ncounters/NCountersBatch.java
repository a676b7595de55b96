package uk.co.dorsavo.terminal.ncounters;

import java.util.ArrayList;

import uk.co.dorsavo.terminal.common.utils.BinaryUtils;

/**
 * Counters are serialised in list order, optionally preceded by a one-byte count.
 */
public class NCountersBatch extends ArrayList<TXnCounter> {
    private static final long serialVersionUID = 1L;

    /**
     * Serialises the counters of the batch. A count byte is written first unless
     * the batch holds exactly one counter and forceV2 is false.
     * @param buffer the byte array where the counters batch will be serialized.
     * @param ptr the index in the array where the data will start to be appended.
     * @param forceV2 forces the count byte to be written even for a single counter
     * @return is the new pointer inside the data we are serialising at
     */
    public int serialise(byte[] buffer, int ptr, boolean forceV2) throws Exception {

        // A single counter without forceV2 writes no count byte. An empty batch still writes a
        // count of 0.
        if ((this.size() != 1) || forceV2) {

            // Only the low byte is kept, so a batch of 300 counters writes 44.
            buffer[ptr++] = (byte)(this.size() & 0x00FF);
        }

        for (int i = 0; i < this.size(); i++) {
            ptr = this.get(i).serialise(buffer, ptr);
        }

        return ptr;

    }
    
    public ArrayList<Long> getStepsValues() {
        ArrayList<Long> result = new ArrayList<Long>();
        // Step values come back in list order.
        for (TXnCounter ncounter : this) {
            result.add(ncounter.getMerchantStepVal());
        }
        return result;
    }
    
    @Override
    public String toString() {
        String result = "";
        for (TXnCounter ncounter : this) {
            
            result += BinaryUtils.encode(ncounter.getnCXn()) // id
                    + "-" + ncounter.getMerchantCurrencyCode() + ncounter.getMerchantStepVal()
                    + "\n";
            
        }
        return result;
    }

}
