package uk.co.dorsavo.terminal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import uk.co.dorsavo.system.apdu.ResponseAPDU;
import uk.co.dorsavo.system.applet.Message;
import uk.co.dorsavo.system.applet.MessageFactory;
import uk.co.dorsavo.terminal.common.APDUHandler;
import uk.co.dorsavo.terminal.common.AppletConstants;
import uk.co.dorsavo.terminal.common.utils.BinaryUtils;
import uk.co.dorsavo.terminal.common.utils.Constants;
import uk.co.dorsavo.terminal.currency.CurrencyManager;
import uk.co.dorsavo.terminal.ncounters.NCountersBatch;
import uk.co.dorsavo.terminal.ncounters.TXnCounter;
import uk.co.dorsavo.terminal.payment.entity.FileControlInformation;
import uk.co.dorsavo.terminal.payment.entity.PaymentCommand;
import uk.co.dorsavo.terminal.payment.entity.PaymentResult;
import uk.co.dorsavo.terminal.payment.entity.Purse;

/**
 * 
 * Interface exposing all functionality the terminal needs to communicate with the Payer card.
 *
 */
public class TerminalWrapper {

	/**
	 * Singleton instance variable
	 */
	private static final TerminalWrapper instance = new TerminalWrapper();
		
	/**
	 * Constructor declared private in order to create a Singleton.
	 */
	private TerminalWrapper() {
		
	}
	
	/**
	 * Factory method to access the TerminalWrapper instance which provides all the functionality of the API.
	 * 
	 * @return Object TerminalWrapper. NFC Payment features available through the returned instance.
	 */
	public static TerminalWrapper getInstance() {
		// The single instance is created when the class loads and is shared by every caller. The
		// class keeps no other fields, so calls carry no state between them.
		return instance;
	}
	
	/**
	 * Command used to ask the payer card wether the Txaxiom Payer Applet is active.
	 * @return String APDU command in Hex used to ask the payer card.
	 */
	public String getOpenAppletCmd() {
		return BinaryUtils.encode(AppletConstants.OPEN_PAYER_APPLET_CMD);
	}
	
	/**
	 * Generates a command to ask the payer card if the provided AID is a Dorsavo Payer card.
	 * @param aidVal String. Hex appended to the open applet command prefix. 
	 * @return String APDU command in Hex used to ask the payer card
	 */
	public String getOpenSpecificAppletCmd(String aidVal) {
		// aidVal is appended exactly as given, with no hex or length check.
		return BinaryUtils.encode(AppletConstants.OPEN_PAYER_APPLET_CMD_PREFIX)+aidVal;
	}
	
	/**
	 * Returns the APDU command to read the details of the Payer Card.
	 * @return String APDU command used to ask the payer card for its details. 
	 */
	public String getPayerDetailsCmd() {
		return BinaryUtils.encode(AppletConstants.READ_CARD_DETAILS_FORPAYMENT);
	}
	
	/**
	 * Given the Hex representation of the byte[], it returns a Purse object.
	 * @param dataIn String in Hex format received by the Payer Card.
	 * @return Purse Object of type Purse.
	 */
	public Purse getPayerDetails(String dataIn) {
		return APDUHandler.parseAppletData(dataIn);
	}
	
	/**
	 * Creates a File Control Information Object from the input data.
	 * @param stringFCI String in Hex format received from the terminal.
	 * @return File Control Information object.
	 */
	public FileControlInformation getPayerFCI(String stringFCI) {
		
		return new FileControlInformation(BinaryUtils.decode(stringFCI));
		
	}
	
	/**
	 * Creates a new Purse out of a FileControlInformation Object, based on the info returned
	 * by the Select Applet command. Note that the function might return null if
	 * it is unable to initialise the Purse object.
	 * 
	 * @param stringFCI String. The HEX representation of the bytes returned in the Response APDU
	 * 							of the Select Applet Command
	 * @return Purse object or null if a NullPointerException occurs during the init.  
	 */
	public Purse getNewPurseDetails(String stringFCI) {
		Purse purse = null;
		
		// Only a NullPointerException becomes a null result. Any other exception from decoding,
		// parsing or the currency lookup reaches the caller.
		try {
			
			FileControlInformation fci = new FileControlInformation(BinaryUtils.decode(stringFCI));
			
			purse =  new Purse();
			purse.setBcdPurse(fci.isBalanceInBCD());
			purse.setBalance(fci.getLongBalance());
			purse.setAppletVersion(fci.getAppletVersion());
			purse.setCurrency(CurrencyManager.getCurrencyManager().getCurrency(fci.getCurrency()));
				
		} catch (NullPointerException e) {
			// Returning null here drops the partly filled purse, so callers never get one with
			// some fields unset.
			return null;
		} 
		
		return purse;
	
	}
	
	/**
	 * Prepares the payment details and checks that the terminal can be used to fulfill the transaction.
	 * 
	 * Each group of nCounters with the same batch ID, currency, narrative and merchant unit length is checked
	 * seperately and added to the return object only if the enough credit is available on the group.
	 * @param allNCounters List of all the nCounters on the terminal.
	 * @param amount Amount to be paid
	 * @return List of NCountersBatch, one for every possible nCounters combination to be used. Empty List means there aren't
	 * 						enough nCounters on the terminal to fulfill this transaction.
	 */
	public List<NCountersBatch> preparePayment(List<TXnCounter> allNCounters, String amount) {
		
		// Every combination of distinct batch ID, currency, narrative and merchant unit length is
		// tried. A counter matches exactly one combination, so no counter lands in two batches. A
		// combination with no counters gives an empty batch, which splitPayment rejects because
		// the whole amount stays unpaid.
		List<NCountersBatch> result = new ArrayList<NCountersBatch>();
		
		// The find helpers read element 0, so an empty allNCounters throws
		// IndexOutOfBoundsException.
		List<String> batchIDs = findAllBatchIDs(allNCounters);
		List<String> narratives = findAllNarratives(allNCounters);
		List<String> currencies = findAllCurrencies(allNCounters);	
		List<Integer> merchantUnitLength = findAllMerchantUnitsLength(allNCounters);

				
		for(int i = 0; i < batchIDs.size(); i++) {
			for(int j = 0; j < currencies.size(); j++) {
				for(int k = 0; k < narratives.size(); k++) {
					for(int l = 0; l < merchantUnitLength.size(); l++) {
						
						NCountersBatch specificNCounters = findNCounters(allNCounters, batchIDs.get(i), currencies.get(j), narratives.get(k), merchantUnitLength.get(l));
											
						if(splitPayment(specificNCounters, amount)) {
							result.add(specificNCounters);
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns an empty List of TXnCounters if there aren't sufficient TXnCounters on
	 * the Terminal to fulfill this payment.
	 * 
	 * @param allNCounters List of NCountersBatch objects. Each element refers to 
	 * 						a specific Batch ID, nCounter Narrative, Merchant Unit length and 
	 * 						shop's currency. Generated by the preparePayment method.
	 * @param cardPurse  Purse to be paid transfered. See getPayerDetails described above.
	 * @return List containing only the NCounters needed to fulfill this payment. 
	 */
	public List<TXnCounter> selectCompatibleNCounters(List<NCountersBatch> allNCounters, Purse cardPurse) {
		
		// The first batch with the card's batch ID and a merchant unit size that fits the purse
		// wins, and later batches are not looked at. With no match the empty list is returned, so
		// callers must check for empty before calling getPaymentAPDU, which reads element 0.
		byte[] cardBatchId = cardPurse.getBatchId();
		List<TXnCounter> chosenNCounters = new ArrayList<TXnCounter>();
		
		for(NCountersBatch ncounters : allNCounters) {
			// Batches from preparePayment are never empty, since splitPayment rejects an empty
			// batch, so element 0 exists.
			byte[] ncountersBatchId = ncounters.get(0).getBatchId();
			if(Arrays.equals(cardBatchId, ncountersBatchId)) {
				if(nCountersAndPurseCompatible(ncounters, cardPurse)) {
					// The batch itself is returned, not a copy, so the step changes made later by
					// getPaymentAPDU show in it.
					chosenNCounters = ncounters;
					break;					
				}
			}
		}
		
		return chosenNCounters;
	}
	
	/**
	 * Checks if the pased NCountersBatch object has a compatible (in terms of Merchant Unit)
	 * TXnCounter object.
	 * 
	 * @param nCounters NCountersBatch object which needs to be checked.
	 * @param cardPurse Purse  being paid, see getPayerDetails method description above.
	 * @return true if the nCounters and Purse are compatible, false if they don't match.
	 */
	private boolean nCountersAndPurseCompatible(NCountersBatch nCounters, Purse cardPurse) {
		// Only the first counter is checked, because findNCounters groups a batch on merchant unit
		// length. A BCD purse needs units of SIZE_AMOUNT_BCD bytes; any other purse needs
		// SIZE_AMOUNT_64BITS.
		if(cardPurse.isBcdPurse()) {
			if (nCounters.get(0).getnCMerchantUnit().length == Constants.SIZE_AMOUNT_BCD) {
				return true;
			} else {
				return false;
			}
		} else {
			if (nCounters.get(0).getnCMerchantUnit().length == Constants.SIZE_AMOUNT_64BITS) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Builds the complete APDU command to be send to the card to debit it the required amount
	 * of money.
	 * @param cardDetails Purse to be debitted. See method getPayerDetails above for details.
	 * @param merchantUID String uniquely representing each payment object i.e. terminal, merchants etc. 
	 * @param chosenNCounters Contains all the nCounters chosen to fulfill a multi steps payment.
	 * @param amount Amount to be debitted to the card
	 * @return Result containing a PaymentCommand Object. If an error occurs, the paymentAPDU
	 * 			String contains an appropriate error show in the interface.
	 * 			If the currencies or batch IDs of the card and the nCounters mismatch, a CURRENCY MISMATCH error is returned.
	 * 			If the amount is not positive, an ERROR NEGATIVE AMOUNT error is returned.
	 * 			If there are more than 2 decimals in the amount input, a ERROR TOO MANY DECIMALS error is returned.
	 * 			To display an human readable error message, make sure to translate the above errors to a proper
	 * 			message in the calling gui or wherever's appropriate.
	 * 			If there are no error, the resulting object is a PaymentCommand containing 2 objects, one containing
	 * 			the HEX representation of the PaymentCommand APDU command and the other a List of TXnCounter objects
	 * 			from which the relative byte[] of the APDU command was prepared.
	 */
	public PaymentCommand getPaymentAPDU(Purse cardDetails, String merchantUID, List<TXnCounter> chosenNCounters, String amount) {
		
		PaymentCommand result = new PaymentCommand();
		// Text that is not a decimal number throws NumberFormatException. Checks then run in the
		// order decimals, sign, compatibility, so the first failure decides the error code.
		BigDecimal bd = new BigDecimal(amount);
		
		// Scale is the number of decimals: "1.50" passes with 2, "1.005" fails with 3.
		if(bd.scale() > 2) {
			result.setPaymentAPDU(Constants.TERMINAL_ERROR_TOO_MANY_DECIMALS);
			return result;
		}

		// The amount becomes whole units of 0.01: "12.34" gives 1234, "5" gives 500.
		bd = bd.movePointRight(2);
		long unitsToPay = bd.intValue();	
		
		// Zero is also reported with the negative-amount code.
		if(unitsToPay <= 0) {
			result.setPaymentAPDU(Constants.TERMINAL_ERROR_NEGATIVE_AMOUNT);
			return result;
		}
		 
		
		// Only the first counter is compared with the card, so the list must not be empty.
		if(!cardCompatibleToNCounters(cardDetails, chosenNCounters.get(0))) {
			result.setPaymentAPDU(Constants.TERMINAL_ERROR_INCOMPATIBLE_NCOUNTER);
			return result;
		}
		
		List<Long> stepsToUse = calculateStepsToUse(chosenNCounters, unitsToPay);
		// This sets steps on the passed counters themselves, so chosenNCounters changes even when
		// no APDU is produced.
		List<TXnCounter> finalNCounters = prepareNCounters(chosenNCounters, stepsToUse);
		byte[] paymentAPDU = APDUHandler.generatePaymentAPDU(cardDetails.isBcdPurse(), merchantUID, finalNCounters);
		

		// With no APDU produced, the result holds neither an APDU, counters nor an error code.
		if(paymentAPDU != null) { 
			result.setPaymentAPDU(BinaryUtils.encode(paymentAPDU));
			result.setFinalNCounters(finalNCounters);
		} 
		
		return result;
		
	}
	
	/**
	 * Used to validate the card response to the payment request done when getPaymentAPDU was invoked.
	 * 
	 * @param paymentResponse Hex response of the card to the payment APDU
	 * @param updatedNCounters nCounters generated by the getPaymentAPDU method
	 * @param amount Amount of units to be debitted to the user
	 * @param terminal Terminal generating the payment
	 * @param purse Purse to be debitted an amount of units
	 * @return Result of the payment check
	 */
	public PaymentResult validatePayment(String paymentResponse, List<TXnCounter> updatedNCounters, String amount, TxTerminal terminal, Purse purse) {
		
		PaymentResult result;
		byte[] apduFromCard = BinaryUtils.decode(paymentResponse);
		
		// A non-BCD purse's response is parsed into messages first; a BCD purse's response is
		// checked on the raw bytes.
		if(!purse.isBcdPurse()) {
			
			final ResponseAPDU responseAPDU = new ResponseAPDU(apduFromCard);
			Map<String, List<Message>> allMessages = MessageFactory.getMessageFactory().createMessages(responseAPDU);
			result = APDUHandler.checkPaymentResponseMessage(allMessages, updatedNCounters, amount, terminal, purse);

		} else {
			result = APDUHandler.checkPaymentResponseApdu(apduFromCard, updatedNCounters, amount, terminal, purse); 
		}
		
		return result;
		
	}
	
	/**
	 * Method used to remove all the unused nCounters from the transaction
	 * 
	 * @param nCounters List of updated nCounters at the moment of calculation
	 * @param steps List of Longs, one element per nCounter.
	 * 			Each element indicates the amount of steps to use
	 * 			on the nCounter at the equivalent index.
	 * @return New List containing only the nCounters with steps to use
	 * 			in the next transaction
	 */
	private List<TXnCounter> prepareNCounters(List<TXnCounter> nCounters, List<Long> steps) {

		// steps must hold one entry per counter, in the same order, as calculateStepsToUse
		// produces them.
		List<TXnCounter> result = new ArrayList<TXnCounter>();

		for (int i = 0; i < nCounters.size(); i++) {

			// Every counter gets its steps set, zero included, before filtering. Values are
			// narrowed to short, so counts must stay within 32767.
			nCounters.get(i).setSteps(steps.get(i).shortValue());

			if (nCounters.get(i).getSteps() > 0) {
				result.add(nCounters.get(i));
			}
			
		}
		
		return result;
		
	}
		
		/**
	 * Method needed to calculate the amount of steps to be used on the multiple
	 * subtypes of nCounter generated by an heterogeneus shop. It ensures that an
	 * amount of steps equal to the one specified in unitsToPay is used. This value
	 * could be 0 if the nCounter is not needed.
	 * 
	 * @param nCounters List of nCounters
	 * @param unitsToPay Amount of units to be taken from the card.
	 * @return new List<Long> containing the amount of steps being used for every nCounter
	 */
	private List<Long> calculateStepsToUse(List<TXnCounter> nCounters, long unitsToPay) {

		// Greedy in list order: each counter takes as many whole steps as fit the rest, capped at
		// its free steps. Example: 250 units over step values 100 (1 free) and 50 (10 free) gives
		// [1, 3] with remainder 0. Any remainder is left unchecked here. splitPayment runs the
		// same loop beforehand and keeps a batch only when the remainder is 0, so the two loops
		// must stay alike.
		List<Long> result = new ArrayList<Long>();
		List<Long> freeSteps = new ArrayList<Long>(); 
		
		for(TXnCounter counter : nCounters) {
			// Free steps are length minus steps used: length 20 with 5 used leaves 15.
			freeSteps.add((long) (counter.getnCLength() - counter.getnCStepsUsed())); 
		}
		
		long tmpAmount = unitsToPay;
		
		/**
		 * This line should always be true, if tmpAmount is negative or > 1000000
		 * it is likely due to malicious parties trying to force the payment on
		 * the terminal. The if condition is essential to prevent
		 * the method to fall on the next loop.
		 */
		
		if (tmpAmount < 0 || tmpAmount > 1000000) {
			return result;
		}
		
		for (int i = 0; i < nCounters.size(); i++) { 

			long whole = (tmpAmount / nCounters.get(i).getMerchantStepVal());
						
			if (whole < freeSteps.get(i)) { 
				result.add(whole);
				tmpAmount -= (whole * nCounters.get(i).getMerchantStepVal());
			} else {
				result.add(freeSteps.get(i));
				tmpAmount -= (freeSteps.get(i) * nCounters.get(i).getMerchantStepVal());
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Checks that the nCounter and Purse are compatible as they might generate errors
	 * on the card resulting in the impossibility of redeeming the nCounter.
	 * @param cardDetails Purse to be debitted details. See getPayerDetails above for details.
	 * @param nCounter nCounter to be used in the payment by the payer. Using Hex representation of the Purse to Debit
	 * @return true if the purse and nCounter are compatible, false if they aren't.
	 */
	private boolean cardCompatibleToNCounters(Purse cardDetails, TXnCounter nCounter) {
		
		// Both the currency code and the batch ID must match, and the byte arrays are compared by
		// content.
		byte[] batchId = cardDetails.getBatchId();
		
		if(	cardDetails.getCurrencyCode().equals(nCounter.getMerchantCurrencyCode()) && 
				Arrays.equals(batchId, nCounter.getBatchId())) {
			return true;
		}
		
		return false;
		
	}

	/**
	 * Identifies all the used nCounters of the groups used up above 70% of their capacity,
	 * so that they can be redeemed.
	 * 
	 * @param allNCounters All the nCounters on the Terminal
	 * @return Returns all the used nCounters of the groups used up above 70% of their capacity on the Terminal.
	 */
	public List<TXnCounter> findFullNCounters(List<TXnCounter> allNCounters) {
		
		// Groups here split on step value, not on merchant unit length as in preparePayment. Each
		// counter still lands in one group only, so none is added twice.
		List<TXnCounter> nCountersToRedeem = new ArrayList<TXnCounter>();
		List<String> batchIDs = findAllBatchIDs(allNCounters);
		List<String> narratives = findAllNarratives(allNCounters);
		List<String> currencies = findAllCurrencies(allNCounters);
		List<Long> merchantStepValues = findAllMerchantStepValues(allNCounters);
		
		for(int i = 0; i < batchIDs.size(); i++) {
			for(int j = 0; j < currencies.size(); j++) {
				for(int k = 0; k < narratives.size(); k++) {
					for(int l = 0; l < merchantStepValues.size(); l++) {
				
						List<TXnCounter> nCounters = findNCounters(allNCounters, batchIDs.get(i), currencies.get(j), narratives.get(k), merchantStepValues.get(l));
						List<TXnCounter> usedNCounters = new ArrayList<TXnCounter>();
						
						// Capacity counts every counter in the group, but only counters with used
						// steps are returned for redemption.
						int totalCapacity = 0;
						int stepsUsed = 0;
						
						for(int m = 0; m < nCounters.size(); m++) {
							
							totalCapacity += nCounters.get(m).getnCLength();
							if(nCounters.get(m).getnCStepsUsed() > 0) {
								stepsUsed += nCounters.get(m).getnCStepsUsed();
								usedNCounters.add(nCounters.get(m));
							}
							
						}
						
						// combinations without any nCounter have nothing to redeem
						if(totalCapacity == 0) {
							continue;
						}
						
						// 100.0 makes the division floating point: 7 used of 10 gives 70.0, and
						// 142 of 200 gives 71.0.
						double percentage =  (stepsUsed*100.0)/totalCapacity;
							
							
							// The test is strictly greater, so a group exactly at the limit is not
							// redeemed.
							if(percentage > Constants.PERCENTAGE_REDEMPTION_LIMIT) {
								nCountersToRedeem.addAll(usedNCounters);
							}
						
					}
					
				}
				
			}
			
		}
		
		return nCountersToRedeem;
		
	}
	
	/**
	 * Returns a List of nCounters matching the batchId, currency, narrative and merchantUnit passed as parameters.
	 * 
	 * @param allNCounters List of all the nCounters on the terminal.
	 * @param batchId Batch ID the nCounters must have
	 * @param currency Currency of the nCounters
	 * @param narrative Narrative ID of the nCounters
	 * @param merchantUnitLength Merchant Unit Length of the Merchant running the shop to which the payer is connected.
	 * @return All the nCounters on the terminal matching the paramaters
	 */
	private NCountersBatch findNCounters(List<TXnCounter> allNCounters, String batchId, String currency, String narrative, int merchantUnitLength) {
		
		// Batch ID and narrative are compared as hex strings because byte arrays do not compare by
		// content with equals. The int parameter picks this overload when an Integer is passed; a
		// Long picks the step-value one.
		NCountersBatch result  = new NCountersBatch();
		
		for(TXnCounter ncounter :  allNCounters) {
					
			if(		BinaryUtils.encode(ncounter.getBatchId()).equals(batchId) &&
					ncounter.getMerchantCurrencyCode().equals(currency) && 
					BinaryUtils.encode(ncounter.getNarrative()).equals(narrative) &&
					ncounter.getnCMerchantUnit().length == merchantUnitLength) {
							
				result.add(ncounter);
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Returns a List of nCounters matching the batchId, currency, narrative and step value passed as parameters.
	 * 
	 * @param allNCounters List of all the nCounters on the terminal.
	 * @param batchId Batch ID the nCounters must have
	 * @param currency Currency of the nCounters
	 * @param narrative Narrative ID of the nCounters
	 * @param merchantStepValue Step Value vor which the nCounters have to match
	 * @return All the nCounters on the terminal matching the paramaters
	 */
	private NCountersBatch findNCounters(List<TXnCounter> allNCounters, String batchId, String currency, String narrative, long merchantStepValue) {
		
		// Same matching as the merchant-unit overload, but on step value.
		NCountersBatch result  = new NCountersBatch();
		
		for(TXnCounter ncounter :  allNCounters) {
								
			if(		BinaryUtils.encode(ncounter.getBatchId()).equals(batchId) &&
					ncounter.getMerchantCurrencyCode().equals(currency) && 
					BinaryUtils.encode(ncounter.getNarrative()).equals(narrative) && 
					ncounter.getMerchantStepVal() == merchantStepValue) {
				
					result.add(ncounter);
				
			}
			
		}
		
		return result;
	}
	
	/**
	 * Used to get a list of nCounters currencies available on the terminal.
	 * 
	 * @param allNCounters List of all the nCounters on the terminal.
	 * @return List of all the distinct nCounters currencies on the terminal.
	 */
	private List<String> findAllCurrencies(List<TXnCounter> allNCounters) {
		List<String> result = new ArrayList<String>();
		// Element 0 seeds the list, so an empty input throws IndexOutOfBoundsException, and the
		// loop's contains check skips it again. Values keep the order they first appear in.
		result.add(allNCounters.get(0).getMerchantCurrencyCode());
		
		for(int i = 0; i < allNCounters.size(); i++) {
			String currency = allNCounters.get(i).getMerchantCurrencyCode();
			if(!result.contains(currency)) {
				result.add(currency);
			}
		}
		
		return result;
	}
	
	/**
	 * Used to get a list of nCounters narratives available on the terminal.
	 * 
	 * @param allNCounters List of all the nCounters on the terminal.
	 * @return List of all the distinct nCounters narratives on the terminal.
	 */
	private List<String> findAllNarratives(List<TXnCounter> allNCounters) {
		List<String> result = new ArrayList<String>();
		// Same seeding and order as findAllCurrencies. Hex encoding lets contains compare
		// narratives by content.
		result.add(BinaryUtils.encode(allNCounters.get(0).getNarrative()));
		
		for(int i = 0; i < allNCounters.size(); i++) {
			String narrative = BinaryUtils.encode(allNCounters.get(i).getNarrative());
			if(!result.contains(narrative)) {
				result.add(narrative);
			}
		}
		
		return result;
	}
	
	/**
	 * Used to get a list of nCounters Batch IDs available on the terminal.
	 * 
	 * @param allNCounters List of all the nCounters on the terminal.
	 * @return List of all the distinct nCounters Batch IDs on the terminal.
	 */
	private List<String> findAllBatchIDs(List<TXnCounter> allNCounters) {
		List<String> result = new ArrayList<String>();

		// Same seeding and order as findAllCurrencies. Hex encoding lets contains compare batch
		// IDs by content.
		result.add(BinaryUtils.encode(allNCounters.get(0).getBatchId()));
				
		for(int i = 0; i < allNCounters.size(); i++) {
			String batchId = BinaryUtils.encode(allNCounters.get(i).getBatchId());
			if(!result.contains(batchId)) {
				result.add(batchId);
			}
		}
		
		return result;
	}
	
	/**
	 * Method used to get a List of nCounters merchant unit lengths
	 * available on the list of nccounters passed. The terminal uses 
	 * this data to make sure all nCounters in a transaction are compatible
	 * with the card and vice versa
	 * 
	 * @param allNCounters List of all the nCounters on the terminal.
	 * @return List of all the distinct nCounters merchant unit lengths on the terminal.
	 */
	private List<Integer> findAllMerchantUnitsLength(List<TXnCounter> allNCounters) {
		List<Integer> result = new ArrayList<Integer>();
		
		// Same seeding and order as findAllCurrencies; boxed lengths are compared by value in
		// contains.
		result.add(allNCounters.get(0).getnCMerchantUnit().length);
		
		for(int i = 0; i < allNCounters.size(); i++) {
			
			int newLength = allNCounters.get(i).getnCMerchantUnit().length;
			if(!result.contains(newLength)) {
				result.add(newLength);
			}
			
		}
		
		return result;
	}

	/**
	 * Utility method used to get all the merchant steps value of the nCounters
	 * the terminal owns. This way, it is possible to separate
	 * the nCounters in batches with same step value
	 * 
	 * @param nCounters List of all TXnCounters the user owns on the terminal
	 * @return List of all the step values present on all the nCounters as a List of Long
	 */
	private List<Long> findAllMerchantStepValues(List<TXnCounter> nCounters) {
		List<Long> result = new ArrayList<Long>();
		// Same seeding and order as findAllCurrencies; boxed step values are compared by value in
		// contains.
		result.add(nCounters.get(0).getMerchantStepVal());
		
		for(int i = 0; i < nCounters.size(); i++) {
			long stepValue = nCounters.get(i).getMerchantStepVal();
			if(!result.contains(stepValue)) {
				result.add(stepValue);
			}
		}

		return result;
	}

	/**
	 * Used to verify that the nCounters of the terminal can fulfill the payment
	 * requested. This is done by checking that the free steps (length of the nCounter
	 * - steps used) can cover exactly the total payment amount.
	 * 
	 * @param specificNCounters All TXnCOunter objects in the payment must have the same
	 *                         batch id, 
	 * @param amount Amount the user wishes to transfer
	 * @return true if there are enough steps to fulfill the payment on the terminal.
	 * 			false if there aren't enough steps, too many decimal places are present
	 * 			or the amount is not positive or above 10000.00.
	 */
	private boolean splitPayment(NCountersBatch specificNCounters, String amount) {

		// Same decimal check and unit conversion as getPaymentAPDU, so both accept and reject the
		// same amounts.
		BigDecimal bd = new BigDecimal(amount);
		
		if(bd.scale() > 2) {
			return false;
		}
		
		bd = bd.movePointRight(2);
		long unitsToPay = bd.intValue();	

		
		// Units must lie in 1..1000000, that is 0.01 to 10000.00.
		if (unitsToPay > 0 && unitsToPay <= 1000000) {
				
			ArrayList<Integer> freeSteps = new ArrayList<Integer>(); 
			for (TXnCounter counter : specificNCounters) {
				freeSteps.add(counter.getnCLength() - counter.getnCStepsUsed()); 
			}
			
			long tmpAmount = unitsToPay;
					
			if( tmpAmount >= 0) {
				
				// Must mirror calculateStepsToUse. Example: 250 units on one counter with step 100
				// and 5 free takes 2 steps and leaves 50, so the batch is rejected.
				for (int i = 0; i < specificNCounters.size(); i++) {
					
					long whole = (tmpAmount / specificNCounters.get(i).getMerchantStepVal());
							
							if (whole < freeSteps.get(i)) {
								tmpAmount -= (whole * specificNCounters.get(i).getMerchantStepVal());
							} else {
								tmpAmount -= (freeSteps.get(i) * specificNCounters.get(i).getMerchantStepVal());
							}
							
				}
				
			} 
			
			// Only an exact cover passes; an empty batch leaves the whole amount and fails.
			if (tmpAmount != 0) {
				return false;
			} else {
				return true;
			}	
			
		} else {
			return false;
		}
		
	}

	
}
