/*
 * Turns simulated ZVT transactions into print-text hex strings. getReceipt is the builder behind
 * the four entry points: it picks the receipt type from the header, builds header lines, a body
 * chosen by transaction type and the shared footer. It then hands the lines to
 * buildReceiptHexString, which wraps them in nested TLV and APDU framing. Each full build also
 * stores a second rendering carrying a copy marker in the static receiptCopy field; callers read
 * it with getReceiptCopy and clear it with deleteReceiptCopy. Batch receipts group the given
 * transactions by brand and card class and total credits and debits.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.CardTechnology;
import at.evronix.helper.CardholderAuthentication;
import at.evronix.helper.I18n;
import at.evronix.helper.ResponseCodes;
import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.TransactionType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * All state is static, so receiptCopy and the date formats are shared by every caller in the
 * process.
 */
class ReceiptGenerator {

	private static SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
	private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Receipt width in characters; every centring and padding call and both rule lines depend on
	 * it.
	 */
	private static int receiptCols = 27;
	/**
	 * A new char array is filled with '\0', so replacing that character yields 27 dashes;
	 * dottedLine below does the same with dots.
	 */
	private static String line = new String(new char[receiptCols]).replace('\0', '-');
	private static String dottedLine = new String(new char[receiptCols]).replace('\0', '.');
	/**
	 * Set by each full getReceipt call to the copy rendering; null before the first call and after
	 * deleteReceiptCopy.
	 */
	private static String receiptCopy = null;

	/**
	 * Fixed header lines, each centred to 27 columns once at class load;
	 * createStandardReceiptHeader copies them into every standard header.
	 */
	private static List<String> headerText = new LinkedList<String>() {

		private static final long serialVersionUID = -8952551897306418052L;

		{
			add(StringHelper.centerString("Acme Pay", receiptCols));
			add(StringHelper.centerString("Terminal Simulator", receiptCols));
			add(StringHelper.centerString("www.acmepay.example", receiptCols));
			add(StringHelper.centerString("ecr@acmepay.example", receiptCols));
		}
	};

	/**
	 * Fixed footer lines appended after every body except the short customer receipt; the four
	 * single-space entries add blank lines at the end.
	 */
	private static List<String> footerText = new LinkedList<String>() {

		private static final long serialVersionUID = 2818471802351800395L;
		{
			add(StringHelper.centerString("AV: +04.03 (Jan 29 2020)", receiptCols));
			add(StringHelper.centerString("TI: E DT: 0/0/ OF: 0/0/ CG:", receiptCols));
			add(StringHelper.centerString("1/0/", receiptCols));
			add(" ");
			add(" ");
			add(" ");
			add(" ");

		}
	};

	/**
	 * Administrative receipt for Diagnosis, CloseBatch or BatchTotals
	 * @param transaction administrative transaction
	 * @return hex string ready for printer
	 */
	protected static String getAdministrativeReceipt(ZVTSimulatorTransaction transaction) {
		return getAdministrativeReceipt(transaction, null);
	}

	/**
	 * Administrative receipt for Diagnosis, CloseBatch or BatchTotals
	 * @param transaction administrative transaction
	 * @param transactions transactions for BatchTotals or CloseBatch receipt; null when Diagnosis
	 * @return hex string ready for printer
	 */
	protected static String getAdministrativeReceipt(ZVTSimulatorTransaction transaction,
			List<ZVTSimulatorTransaction> transactions) {
		return getReceipt(null, transaction, transactions);
	}

	/**
	 * Transaction receipt
	 * @param transaction the transaction
	 * @return hex string ready for printer
	 */
	protected static String getTransactionReceipt(ReceiptHeader header, ZVTSimulatorTransaction transaction) {
		return getReceipt(header, transaction, null);
	}

	/**
	 * Reversal receipt
	 * @param transaction the transaction
	 * @return hex string ready for printer
	 */
	protected static String getReversalReceipt(ReceiptHeader header, ZVTSimulatorTransaction transaction) {
		// Same path as getTransactionReceipt; the printed text differs only through the
		// transaction's own type.
		return getReceipt(header, transaction, null);
	}

	/**
	 * Generate ZVT receipt
	 * @param header receipt header; null for administrative receipts
	 * @param transaction transaction, e.g. Diagnosis
	 * @param transactions transactions for BatchTotals or CloseBatch; null when Diagnosis
	 * @return hex string ready for printer
	 */
	private static String getReceipt(ReceiptHeader header, ZVTSimulatorTransaction transaction,
			List<ZVTSimulatorTransaction> transactions) {
		// A null header means an administrative receipt, and header is then set to SALES so the
		// header still gets a title. Any non-null header other than SALES counts as a customer
		// receipt.
		ReceiptType receiptType = ReceiptType.ADMINISTRATIVE;
		if (header != null) {
			if (header == ReceiptHeader.SALES) {
				receiptType = ReceiptType.MERCHANT;
			} else {
				receiptType = ReceiptType.CUSTOMER;
			}
		} else {
			header = ReceiptHeader.SALES;
		}

		List<String> header_lines = new LinkedList<String>();
		List<String> header_linesCpy = new LinkedList<String>();
		
		// Header lines stay empty only in short-customer mode for a successful customer receipt.
		// The test does not look at the transaction type, so in that mode a successful customer
		// refund or cancel gets the full body without a header.
		if (!ZVTClientSimulator.isShortCustomerReceipt() || header != ReceiptHeader.CUSTOMER || transaction.getRc() != ResponseCodes.NO_ERROR) {
			header_lines = createStandardReceiptHeader(header, transaction.getTransactionDate(), false);			
			// Same header with the copy marker line added, used only for the receiptCopy
			// rendering.
			header_linesCpy = createStandardReceiptHeader(header, transaction.getTransactionDate(), true);
		}		
		List<String> body_lines = new LinkedList<String>();

		switch (transaction.getTransactionType()) {
			case DIAGNOSIS:
				body_lines.addAll(buildDiagnosisReceipt());
				body_lines.add(" ");
				break;
			case BATCH_TOTALS:
				body_lines.addAll(buildBatchTotalsCloseBatchReceipt(transactions, transaction.getTransactionType()));
				body_lines.add(" ");
				break;
			case CLOSE_BATCH:
				// transactions must be non-null for CLOSE_BATCH; an empty list takes the short
				// empty-batch text instead of totals.
				if (transactions.size() > 0) {
					body_lines.addAll(
						buildBatchTotalsCloseBatchReceipt(transactions, transaction.getTransactionType()));
					body_lines.add(" ");
				} else {
					body_lines = buildEmptyCloseBatch(transaction.getTransactionDate());
				}

				break;
			case PURCHASE:
			case PURCHASE_WITH_TIP:	
				// Successful short customer purchases return here, with no footer and without
				// updating receiptCopy; otherwise control falls through into the full transaction
				// receipt below.
				if (transaction.getRc() == ResponseCodes.NO_ERROR && ZVTClientSimulator.isShortCustomerReceipt() && header == ReceiptHeader.CUSTOMER)
				{
					body_lines.addAll(buildShortCustomerTransactionReceipt(transaction)) ;
					return buildReceiptHexString(body_lines, receiptType);
				}				
			case CANCEL:
			case REFUND:
			case PREAUTH:
			case PREAUTH_CANCEL:
			case CAPTURE:
				body_lines.addAll(buildTransactionReceipt(transaction, header));
				break;
			default:
				break;
		}

		body_lines.add(" ");
		body_lines.addAll(footerText);
		List<String> emptyList = new LinkedList<String>();

		// An empty close batch puts no standard header on the copy, only the date line, terminal,
		// message and footer.
		if (transaction.getTransactionType() == TransactionType.CLOSE_BATCH && transactions.size() == 0) {
			header_linesCpy = emptyList;
		}
		
		// Both renderings receive the same body lines; the copy is built first and replaces any
		// earlier copy.
		header_linesCpy.addAll(body_lines);
		receiptCopy = buildReceiptHexString(header_linesCpy, receiptType);	
		
		// A fresh list is needed because the earlier emptyList may already hold the copy's body,
		// and reusing it would print that body twice.
		emptyList = new LinkedList<String>();
		if (transaction.getTransactionType() == TransactionType.CLOSE_BATCH && transactions.size() == 0) {
			header_lines = emptyList;
		}

		header_lines.addAll(body_lines);
		return buildReceiptHexString(header_lines, receiptType);
	}

	/**
	 * Builds the full body: masked card data, type, amounts, reservation and trace data, then
	 * approval or error lines. The card and its PAN must be non-null.
	 */
	private static List<String> buildTransactionReceipt(ZVTSimulatorTransaction transaction, ReceiptHeader header) {
		List<String> lines = new LinkedList<String>();

		// maskString is asked to mask from index 0 up to the length minus four with '*'; for a
		// 16-digit PAN that range is 0 to 12.
		lines.add("C:" + StringHelper.maskString(transaction.getCard().getPan(), 0,
				transaction.getCard().getPan().length() - 4, '*'));

		if (transaction.getCard().getAppID() != null) {
			lines.add("AID: " + transaction.getCard().getAppID());
		}

		lines.add(I18n.getCard() + ": " + transaction.getCard().getBrand());
		
		// The app name line is tied to the same AID test, so cards without an AID print neither
		// line.
		if (transaction.getCard().getAppID() != null) {
			lines.add("App. : " + transaction.getCard().getPrefAppName());
		}

		if (transaction.getCard().getZVTCardTechnology() == CardTechnology.NFC)
		{
			lines.add(StringHelper.centerString("Contectless", receiptCols));
		}

		// A cancel prints the type of the transaction it cancels, followed by the centred cancel
		// text lines.
		if (transaction.getTransactionType() == TransactionType.CANCEL) {
			lines.add(I18n.getType(transaction.getOriginalTransactionType()));
			for (String cancelText : I18n.getCancelZVTReceipt()) {
				lines.add(StringHelper.centerString(cancelText, receiptCols));
			}
		} else {
			lines.add(I18n.getType(transaction.getTransactionType()));
		}

		String tracenumber = transaction.getTracenumber();

		if (transaction.getTransactionType() == TransactionType.PREAUTH
			|| transaction.getTransactionType() == TransactionType.PREAUTH_CANCEL
			|| transaction.getTransactionType() == TransactionType.CAPTURE) {

			// Only for the pre-authorisation family with a non-empty reservation number; the trace
			// number must then also be non-empty, since its last character is cut too. Example:
			// reservation 0012 prints as 001.
			if (transaction.getReservationNumber() != null && !transaction.getReservationNumber().isEmpty()) {
				// drop the last character of reservation number and trace number
				String reservationNumber = transaction.getReservationNumber().substring(0,
					transaction.getReservationNumber().length() - 1);
				tracenumber = transaction.getTracenumber().substring(0, transaction.getTracenumber().length() - 1);
				lines.add(I18n.getReservationNumber() + ":" + reservationNumber);
			}
		}

		lines.add(" ");

		String currency = currencyName(transaction);
		// Without a tip the total is centred under the sum label, and PREAUTH_CANCEL always shows
		// 0.00. %.2f follows the default locale, so the decimal separator may be a comma.
		if (transaction.getTipAmount() <= 0) {

			lines.add(I18n.getSum());

			if (transaction.getTransactionType() == TransactionType.PREAUTH_CANCEL) {
				lines.add(StringHelper.centerString(currency + ": " + String.format("%.2f", 0.0), receiptCols));
			} else {
				lines.add(StringHelper.centerString(currency + ": " + String.format("%.2f", transaction.getAmount()), receiptCols));
			}

		} else {
			// With a tip the amount already includes it, so the net is shown first. Example:
			// amount 12.50 and tip 2.50 give net 10.00, tip 2.50 and total 12.50, each
			// right-aligned after its label within 27 columns.
			String amount = currency + ": " + String.format("%.2f", (transaction.getAmount() - transaction.getTipAmount()));
			int lenIntroAmount = receiptCols - I18n.getAmount().length();
			lines.add(I18n.getAmount() + (StringHelper.padLeft(amount, lenIntroAmount)));

			String tip = currency + ": " + String.format("%.2f", transaction.getTipAmount());
			int lenIntroTip = receiptCols - I18n.getTip().length();
			lines.add(I18n.getTip() + (StringHelper.padLeft(tip, lenIntroTip)));

			lines.add(StringHelper.centerString(currency + ": " + String.format("%.2f", transaction.getAmount()), receiptCols));

		}

		lines.add(" ");

		// Trace# only when a trace number is available
		if (tracenumber != null && !tracenumber.isEmpty()) {
			// Right-aligns the trace number in the 20 columns left after the seven-character
			// label.
			lines.add("Trace#:" + (StringHelper.padLeft("" + tracenumber, receiptCols - "Trace#:".length())));
			lines.add(" ");
		}

		// RC 0 prints the approval block; any other code prints the error block.
		if (transaction.getRc().RC == 0) {
			String ref;

			// Reference lines appear only when the simulator is set to use references and the type
			// is outside the pre-authorisation family; an empty reference prints a blank line.
			if (ZVTClientSimulator.isUseReference() && transaction.getTransactionType() != TransactionType.PREAUTH
				&& transaction.getTransactionType() != TransactionType.PREAUTH_CANCEL
				&& transaction.getTransactionType() != TransactionType.CAPTURE) {
				lines.add("Ref:");
				if (!StringHelper.isNullOrEmpty(transaction.getReference()))
					ref = transaction.getReference() + "";
				else
					ref = " ";

				lines.add(ref);
			}

			// Auth code and merchant ID are random on every call, so the merchant and customer
			// receipts of one transaction show different values. The auth code is zero-padded to
			// six digits, the merchant ID to nine.
			String authCode = String.format("%06d", new Random().nextInt(999999));
			lines.add(StringHelper.centerString(I18n.getAuthorizationCodeZVTReceipt() + ":" + authCode, receiptCols));
			lines.add(StringHelper.centerString("(RC " + transaction.getRc().RC_FOR_RECEIPT + ")", receiptCols));
			lines.add(StringHelper.centerString(transaction.getRc().RESPONSE_TEXT + " " + authCode, receiptCols));
			String merchantID = String.format("%09d", new Random().nextInt(999999999));
			lines.add(StringHelper.centerString(merchantID, receiptCols));

			// Signature line only for a plain PURCHASE with signature authentication; otherwise
			// receipts other than CUSTOMER print the authentication text and customer receipts
			// print nothing here.
			if (transaction.getCard().getZVTCardHolderAuthentication() == CardholderAuthentication.SIGNATURE
				&& transaction.getTransactionType() == TransactionType.PURCHASE) {
				lines.add(" ");
				lines.add(line);
				lines.add(StringHelper.centerString(I18n.getSignature(), receiptCols));
			} else {
				if (header != ReceiptHeader.CUSTOMER) {
					lines.add(" ");
					String cardholder = transaction.getCard().getZVTCardHolderAuthentication()
						.getCardHolderAuthenticationText();
					lines.add(StringHelper.centerString(cardholder, receiptCols));
				}

			}

		} else {
			// Failure block: error text, the receipt RC and the response text, with no auth code
			// or merchant ID.
			lines.add(StringHelper.centerString(I18n.getTXError(), receiptCols));
			lines.add(" ");
			lines.add(StringHelper.centerString("(RC " + transaction.getRc().RC_FOR_RECEIPT + ")", receiptCols));
			lines.add(StringHelper.centerString(transaction.getRc().RESPONSE_TEXT, receiptCols));
			lines.add(" ");
		}

		return lines;
	}

	/**
	 * Builds a three-line receipt: brand and application, then type with amount, then one packed
	 * line of terminal, date, counters, PAN, AID (if the card has one), result code with auth
	 * code, and authentication text.
	 */
	private static List<String> buildShortCustomerTransactionReceipt(ZVTSimulatorTransaction transaction) {
		List<String> lines = new LinkedList<String>();

		// None of these lines is padded or centred, and the packed third line is not cut to 27
		// columns here.
		String result = transaction.getCard().getBrand() + ", " +  transaction.getCard().getPrefAppName();

		lines.add(result);

		result =  I18n.getType(transaction.getTransactionType()) + ": " + String.format("%.2f", transaction.getAmount()) + " " + currencyName(transaction);

		lines.add(result);

		result = "AH" + ZVTClientSimulator.getTid();
		result += " " + sdfDate.format(transaction.getTransactionDate()) + " " + sdfTime.format(transaction.getTransactionDate());
		// H followed by the three-digit end-of-day count and receipt number; a count of 5 and
		// receipt 42 give H005042.
		result += " H" + String.format("%03d", ZVTClientSimulator.getEndOfDayCount()) + String.format("%03d",  ZVTClientSimulator.getReceiptNo());
		result += " C:" + StringHelper.maskString(transaction.getCard().getPan(), 0,
		transaction.getCard().getPan().length() - 4, '*');
		if (transaction.getCard().getAppID() != null) {
			result += " " + transaction.getCard().getAppID();
		}
		String authCode =  String.format("%06d", new Random().nextInt(999999));
	
		// The receipt RC and a random auth code are joined by a slash, as in the full receipt the
		// auth code differs on every call.
		result += " " + transaction.getRc().RC_FOR_RECEIPT + "/" + authCode;
		result += " " + transaction.getCard().getZVTCardHolderAuthentication().getCardHolderAuthenticationText();

		lines.add(result);
	
		return lines;
	}


	/**
	 * Body for a close batch with no transactions; getReceipt gives it no standard header on
	 * either rendering.
	 */
	private static List<String> buildEmptyCloseBatch(Date date) {
		List<String> lines = new LinkedList<String>();
		// hardcoded content
		lines.add(sdfDate.format(date) + StringHelper.padLeft(sdfTime.format(date), receiptCols - sdfDate.format(date).length()));
		lines.add(I18n.getTerminal() + ": AH" + ZVTClientSimulator.getTid());
		lines.add(I18n.getEmptyCloseBatchMsg());
		return lines;
	}

	/**
	 * Builds the totals body for BATCH_TOTALS or CLOSE_BATCH, using pt only for the title.
	 * Transactions are split into non-credit and credit-card groups keyed by brand; each brand
	 * gets a block, each group a subtotal, then terminal totals across both. Refund amounts are
	 * flipped in place during the call.
	 */
	private static List<String> buildBatchTotalsCloseBatchReceipt(List<ZVTSimulatorTransaction> transactions,
			TransactionType pt) {

		List<String> lines = new LinkedList<String>();
		lines.add(StringHelper.centerString(I18n.getType(pt), receiptCols));
		lines.add(dottedLine);

		// HashMap iteration has no fixed order, so brand blocks may print in any order.
		Map<String, List<ZVTSimulatorTransaction>> creditCardsByBrand = new HashMap<String, List<ZVTSimulatorTransaction>>();
		Map<String, List<ZVTSimulatorTransaction>> nonCardsByBrand = new HashMap<String, List<ZVTSimulatorTransaction>>();
		
		for (ZVTSimulatorTransaction t : transactions) {

			if (t.getTransactionType() == TransactionType.REFUND) {
				// Refund amounts are negated on the passed objects themselves, so the sign test
				// below counts them as debits. They are negated back before return.
				t.setAmount(t.getAmount() * -1);
			}

			// Cards that report isCreditCard go to the credit-card group, all others to the
			// non-credit group, each keyed by brand.
			if (t.getCard().isCreditCard()) {

				if (creditCardsByBrand.containsKey(t.getCard().getBrand())) {
					List<ZVTSimulatorTransaction> creditList = creditCardsByBrand.get(t.getCard().getBrand());
					creditList.add(t);
					// put map with updated list
					creditCardsByBrand.put(t.getCard().getBrand(), creditList);
				} else {
					List<ZVTSimulatorTransaction> creditList = new ArrayList<>();
					// add object
					creditList.add(t);
					// add object to new list with specific brand
					creditCardsByBrand.put(t.getCard().getBrand(), creditList);
				}

			} else {

				if (nonCardsByBrand.containsKey(t.getCard().getBrand())) {
					List<ZVTSimulatorTransaction> creditList = nonCardsByBrand.get(t.getCard().getBrand());
					creditList.add(t);
					// put map with updated list
					nonCardsByBrand.put(t.getCard().getBrand(), creditList);
				} else {
					List<ZVTSimulatorTransaction> creditList = new ArrayList<>();
					// add object
					creditList.add(t);
					// add object to new list with specific brand
					nonCardsByBrand.put(t.getCard().getBrand(), creditList);
				}
			}
		}

		// Group-wide counters feed the non-credit subtotal and the terminal totals; the per-brand
		// counters below restart for each brand.
		int sumNumberNonCredit = 0;
		int sumNumberNonCreditNeg = 0;

		double sumNumberNonCreditPos = 0.0;
		double sumNonCreditNegAmount = 0.0;

		for (Map.Entry<String, List<ZVTSimulatorTransaction>> entryCard : nonCardsByBrand.entrySet()) {
			double sumAmountNonCrditPos = 0;
			double sumAmountNonCreditNeg = 0.0;

			double sumTipNonCredit = 0.0;

			int numberNonCreditPos = 0;
			int numberNonCreditTip = 0;

			int numberNonCreditNeg = 0;

			for (ZVTSimulatorTransaction t : entryCard.getValue()) {

				// Positive amounts count as credits, everything else, including zero and negated
				// refunds, as debits. Example: purchases of 10.00 and 5.00 and a refund of 3.00
				// give 2x credit 15.00 and 1x debit 3.00.
				if (t.getAmount() > 0) {
					numberNonCreditPos++;
					sumNumberNonCredit++;

					sumAmountNonCrditPos += t.getAmount();
					sumNumberNonCreditPos += t.getAmount();
				} else {
					numberNonCreditNeg++;
					sumNumberNonCreditNeg++;

					sumAmountNonCreditNeg += (t.getAmount() * -1);
					sumNonCreditNegAmount += (t.getAmount() * -1);
				}

				// Tips are summed whatever the amount's sign, but printed only under a credit
				// line.
				if (t.getTipAmount() > 0) {
					numberNonCreditTip++;
					sumTipNonCredit += t.getTipAmount();
				}

			}

			lines.add(StringHelper.centerString(entryCard.getKey(), receiptCols));

			if (numberNonCreditPos > 0) {
				String result = numberNonCreditPos + "x " + I18n.getCredit();
				lines.add(result + (StringHelper.padLeft(String.format("%.2f", sumAmountNonCrditPos), receiptCols
							- result.length())));
				if (numberNonCreditTip > 0) {
					// The tip amount is padded one column short so the closing parenthesis ends at
					// column 27.
					String tip = "(" + numberNonCreditTip + "x TIP";
					lines.add(tip + (StringHelper.padLeft(String.format("%.2f", sumTipNonCredit),
								receiptCols - tip.length() - 1)) + ")");
				}
			}

			if (numberNonCreditNeg > 0) {
				String result = numberNonCreditNeg + "x " + I18n.getDebit();
				lines.add(result + (StringHelper.padLeft(String.format("%.2f", sumAmountNonCreditNeg), receiptCols
							- result.length())));
			}

			lines.add(dottedLine);
		}

		// A subtotal block appears only if the group had at least one transaction.
		if (sumNumberNonCreditNeg > 0 || sumNumberNonCredit > 0) {
			lines.add(I18n.getSubTotals());

			if (sumNumberNonCredit > 0) {
				String result = sumNumberNonCredit + "x " + I18n.getCredit();
				lines.add(result
						+ (StringHelper.padLeft(String.format("%.2f", sumNumberNonCreditPos), receiptCols - result.length())));
			}

			if (sumNumberNonCreditNeg > 0) {
				String result = sumNumberNonCreditNeg + "x " + I18n.getDebit();
				lines.add(result
						+ (StringHelper.padLeft(String.format("%.2f", sumNonCreditNegAmount), receiptCols - result.length())));
			}

			lines.add(dottedLine);
		}

		double sumCreditCardsPos = 0;
		double sumCreditCardsNeg = 0;

		int sumNumberCreditNeg = 0;
		int sumNumberCreditCards = 0;

		// Same tallying as the non-credit loop, applied to the credit-card group.
		for (Map.Entry<String, List<ZVTSimulatorTransaction>> entryCard : creditCardsByBrand.entrySet()) {
			double sumAmountCreditPos = 0;
			double sumAmountCreditNeg = 0.0;
			double sumTipCredit = 0.0;

			int numberCreditPos = 0;
			int numberCreditNeg = 0;
			int numberCreditTip = 0;

			for (ZVTSimulatorTransaction t : entryCard.getValue()) {

				if (t.getAmount() > 0) {
					numberCreditPos++;
					sumNumberCreditCards++;

					sumAmountCreditPos += t.getAmount();
					sumCreditCardsPos += t.getAmount();
				} else {
					numberCreditNeg++;
					sumNumberCreditNeg++;

					sumAmountCreditNeg += (t.getAmount() * -1);
					sumCreditCardsNeg += (t.getAmount() * -1);

				}

				if (t.getTipAmount() > 0) {
					numberCreditTip++;
					sumTipCredit += t.getTipAmount();
				}

			}

			lines.add(StringHelper.centerString(entryCard.getKey(), receiptCols));

			if (numberCreditPos > 0) {
				String result = numberCreditPos + "x " + I18n.getCredit();
				lines.add(result
						+ (StringHelper.padLeft(String.format("%.2f", sumAmountCreditPos), receiptCols - result.length())));

				if (numberCreditTip > 0) {
					String tip = "(" + numberCreditTip + "x TIP";
					lines.add(tip + (StringHelper.padLeft(String.format("%.2f", sumTipCredit), receiptCols - tip.length() - 1))
						+ ")");
				}				
			}

			if (numberCreditNeg > 0) {
				String result = numberCreditNeg + "x " + I18n.getDebit();
				lines.add(result
						+ (StringHelper.padLeft(String.format("%.2f", sumAmountCreditNeg), receiptCols - result.length())));
			}

			lines.add(dottedLine);
		}

		if (sumNumberCreditNeg > 0 || sumNumberCreditCards > 0) {
			lines.add(I18n.getSubTotals());

			if (sumNumberCreditCards > 0) {
				String result = sumNumberCreditCards + "x " + I18n.getCredit();			
				lines.add(result
							+ (StringHelper.padLeft(String.format("%.2f", sumCreditCardsPos), receiptCols - result.length())));
			}

			if (sumNumberCreditNeg > 0) {
				String result = sumNumberCreditNeg + "x " + I18n.getDebit();
				lines.add(result
						+ (StringHelper.padLeft(String.format("%.2f", sumCreditCardsNeg), receiptCols - result.length())));
			}

			lines.add(dottedLine);
		}

		// Terminal totals are always printed; with no transactions they show zero counts and zero
		// amounts.
		lines.add(StringHelper.centerString("TERMINAL", receiptCols));

		String result = (sumNumberNonCredit + sumNumberCreditCards) + "x " + I18n.getCredit();
		lines.add(result + (StringHelper.padLeft(String.format("%.2f", (sumNumberNonCreditPos + sumCreditCardsPos)),
					receiptCols - result.length())));

		result = (sumNumberNonCreditNeg + sumNumberCreditNeg) + "x " + I18n.getDebit();
		lines.add(result + (StringHelper.padLeft(String.format("%.2f", (sumNonCreditNegAmount + sumCreditCardsNeg)),
					receiptCols - result.length())));

		lines.add(dottedLine);
		lines.add("Admin TX genehmigt");
		lines.add(I18n.getTotalsAreEqual());
		lines.add("");
				
		// getSeasonsGreetings must be non-null; it is matched case-insensitively, and values other
		// than the two names add no line.
		if (!ZVTClientSimulator.getSeasonsGreetings().isEmpty())
		{
			switch(ZVTClientSimulator.getSeasonsGreetings().toUpperCase())
			{
				case "CHRISTMAS": 
				lines.add(I18n.getChristmasSeasonsGreetings());
				break;
				case "EASTER":
				lines.add(I18n.getEasterSeasonsGreetings());
				break;	
			}

		}
		// Negates each refund a second time, restoring the amount it had on entry; this must stay
		// after all the sums above.
		for (ZVTSimulatorTransaction t : transactions) {
			if (t.getTransactionType() == TransactionType.REFUND) t.setAmount(t.getAmount() * -1);
		}
		return lines;
	}

	/**
	 * Fixed diagnosis body: type, a blank line, the response label with 007 right-aligned, and the
	 * fixed admin text line.
	 */
	private static List<String> buildDiagnosisReceipt() {
		List<String> lines = new LinkedList<String>();
		lines.add(I18n.getType(TransactionType.DIAGNOSIS));
		lines.add(" ");

		lines.add(I18n.getResponse() + ":"
				+ (StringHelper.padLeft("007", receiptCols - (I18n.getResponse() + ":").length())));
		lines.add(StringHelper.centerString("Admin TX genehmigt", receiptCols));

		return lines;
	}

	/**
	 * Standard header: fixed header text, a rule, date and time, the journal line, the receipt
	 * title for the header, a copy marker when triplicate is true, a rule, the terminal ID and the
	 * receipt number.
	 */
	private static List<String> createStandardReceiptHeader(ReceiptHeader header, Date date, boolean triplicate) {
		List<String> lines = new LinkedList<String>();

		lines.addAll(headerText);
		lines.add(line);
		lines.add(sdfDate.format(date) + StringHelper.padLeft(sdfTime.format(date), receiptCols - sdfDate.format(date).length()));
		// Journal line: seven zeros on the left, the four-digit end-of-day count centred in the 13
		// columns left after twice that width, and the six-digit receipt number right-aligned in
		// what remains. A count of 5 and receipt 42 give 0000000, 0005 and 000042.
		String clsJurNum = String.format("%07d", 0);
		String dayNr = String.format("%04d", ZVTClientSimulator.getEndOfDayCount());
		String inpJurNum = String.format("%06d", ZVTClientSimulator.getReceiptNo());
		String resultJurNum = clsJurNum + StringHelper.centerString(dayNr, (receiptCols - (clsJurNum.length() * 2)));
		lines.add(resultJurNum + StringHelper.padLeft(inpJurNum, receiptCols - resultJurNum.length()));
		lines.add(StringHelper.centerString(I18n.getReceipt() + " " + I18n.getHeader(header), receiptCols));

		if (triplicate) {
			lines.add(StringHelper.centerString(I18n.getType(TransactionType.RECEIPT_COPY), receiptCols));
		}

		lines.add(line);
		String result = I18n.getTerminal() + ": AH" + ZVTClientSimulator.getTid();
		lines.add(result);

		StringBuilder resultReceiptNo = new StringBuilder();

		resultReceiptNo
			.append(I18n.getReceiptNo())
			.append(I18n.getLanguage() == I18n.Language.DE ? "  " : "")
			.append(": H")
			.append(String.format("%03d", ZVTClientSimulator.getEndOfDayCount()))
			.append(String.format("%03d", ZVTClientSimulator.getReceiptNo()));

		lines.add(resultReceiptNo.toString());

		return lines;
	}

	/**
	 * Framing is built from the inside out because each length covers everything already in the
	 * buffer: text-line entries, the end tag with its fixed value, the PRINT_TEXTS wrapper, the
	 * receipt type, the TLV container and finally the control field with an APDU length. Moving an
	 * insert would make an earlier length wrong.
	 */
	private static String buildReceiptHexString(List<String> lines, ReceiptType receiptType) {
		List<byte[]> receiptBytes = Helper.decodeReceipt(lines, false);

		StringBuilder resultHex = new StringBuilder();

		for (byte[] b : receiptBytes) {
			String hexLine = Helper.byteArrayToHex(b);
			// Each decoded line becomes its own TEXT_LINES entry carrying its own length.
			resultHex.append(TAG.TEXT_LINES.toString()).append(Helper.calcTLVLength(hexLine)).append(hexLine);
		}

		resultHex.append(TAG.RECEIPT_END + "0181");
		String LLL = Helper.calcTLVLength(resultHex.toString());
		resultHex.insert(0, TAG.PRINT_TEXTS.toString() + LLL);
		// The length 01 declares a one-byte value, so getType must yield two hex digits.
		resultHex.insert(0, TAG.RECEIPT_TYPE + "01" + receiptType.getType());
		LLL = Helper.calcTLVLength(resultHex.toString());
		resultHex.insert(0, BMP.TLV_CONTAINER + LLL);
		LLL = Helper.calcAPDULength(resultHex.toString());
		resultHex.insert(0, ControlField.PRINT_TEXTBLOCK + LLL);

		return resultHex.toString();
	}

	/** The transaction's currency by name: a numeric code (0978) is looked up. */
	private static String currencyName(ZVTSimulatorTransaction transaction) {
		// Codes missing from the map are returned unchanged.
		return ApplicationLayer.numericToCurrency.getOrDefault(transaction.getCurrency(), transaction.getCurrency());
	}

	/**
	 * Returns the copy from the latest full getReceipt call, or null if none was built or it was
	 * deleted; a short customer receipt leaves the previous copy in place.
	 */
	protected static String getReceiptCopy() {
		return receiptCopy;
	}

	protected static void deleteReceiptCopy() {
		receiptCopy = null;
	}
	
}
