/*
 * Decodes a byte message from a payment terminal into the fields of a Response. parse reads the
 * first two bytes as class and instruction and picks a handler. Completion, status information and
 * print text block messages go through parseAPDU, which walks the BMP fields one by one and hands
 * any TLV container to parseTLVContainer. Error and negative completion messages pass a single
 * result byte to parseErrorMessage, and intermediate status messages are forwarded to the
 * registered listeners instead of being stored. Four flags record which message kind was seen, and
 * each of their setters, called with true, clears the other three.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ZVTResponse extends Response {
	private static ILogger log = LogManager.getLogger();
	/**
	 * Static, so every instance shares it; it is passed to Helper.encodeReceipt only when the
	 * customer receipt is built, while the other receipts use that method's default.
	 */
	protected static boolean isCodePage437 = true;

	/**
	 * Raw hex of the RESULT_CODE_AS field, kept apart from the response code, which comes from
	 * RESULT_CODE or an error byte.
	 */
	private String resultCodeFromAS;
	private boolean isAbortMessage = false;
	private boolean isCompletionMessage = false;
	private boolean isStatusInformation = false;
	private boolean isIntermediateStatusInformation = false;
	private boolean isEvronixTerminal = false;
	private double cashbackAmount = 0.0f;
	private String zvtCardType = "";
	/**
	 * Receives every intermediate status message; the protected constructor replaces this list
	 * with the caller's.
	 */
	private List<IntermediateStatusInformationListener> listeners = new ArrayList<IntermediateStatusInformationListener>();
	private AgeVerificationAnswer ageResponse = null;

	/**
	 * Starts out not ok and with a signature required. A RESULT_CODE of 00 or an error byte of 0
	 * sets ok later, and the card technology or cardholder authentication tags may clear the
	 * signature flag.
	 */
	public ZVTResponse() {
		setOk(false);
		setSignature(true);
		setContactless(false);
		setZVTResponse(true);
	}

	/**
	 * Keeps the caller's list object itself, so listeners added to it later are notified as well.
	 */
	protected ZVTResponse(List<IntermediateStatusInformationListener> listeners) {
		this();
		this.listeners = listeners;
	}

	/**
	 * The checks are independent ifs, not else-ifs, so every matching branch runs, and the same
	 * instance is returned for chaining. The first two bytes must be present; the error branch
	 * also reads the fourth.
	 */
	public ZVTResponse parse(byte[] apdu) throws ECRException {
		log.debug("APDU: " + Helper.byteArrayToHex(apdu));
		
		int cls = Helper.getUnsignedByte(apdu[0]);
		int instr = Helper.getUnsignedByte(apdu[1]);

		if (cls == ControlField.COMPLETION.CLASS && instr == ControlField.COMPLETION.INSTR) {
			log.debug("Parsing completion 060F");
			parseAPDU(apdu);
			setCompletionMessage(true);
		}
		if (cls == ControlField.ABORT_MESSAGE.CLASS && instr == ControlField.ABORT_MESSAGE.INSTR) {
			setAbortMessage(true);
		}
		if (cls == ControlField.STATUS_INFORMATION.CLASS && instr == ControlField.STATUS_INFORMATION.INSTR) {
			log.debug("Parsing status information 040F");
			parseAPDU(apdu);
			setStatusInformation(true);
		}
		if (cls == ControlField.PRINT_TEXTBLOCK.CLASS && instr == ControlField.PRINT_TEXTBLOCK.INSTR) {
			log.debug("Parsing print text block 06D3");
			parseAPDU(apdu);
		}
		if (cls == ControlField.INTERMEDIATE_STATUS.CLASS && instr == ControlField.INTERMEDIATE_STATUS.INSTR) {
			log.debug("Parsing intermediate status information 04FF");
			parseIntermediateStatus(apdu);
			setIntermediateStatusInformation(true);
		}
		if (cls == ControlField.ERROR_MESSAGE.CLASS && instr == ControlField.ERROR_MESSAGE.INSTR) {
			log.debug("Parsing error message");
			// An error message carries its result byte at index 3, passed on as a one-element
			// list.
			parseErrorMessage(Arrays.asList(apdu[3]));
		}
		// Any message of this class with a nonzero second byte counts. That byte is itself the
		// error code, so instruction 0x6C gives response code 6C, and setting the abort flag
		// clears the other three.
		if (cls == ControlField.NEGATIVE_COMPLETION.CLASS && instr > 0) {
			log.debug("Parsing negative completion");
			parseErrorMessage(Arrays.asList(apdu[1]));
			setAbortMessage(true);
		}
		return this;
	}

	private void parseAPDU(byte[] apdu) throws ECRException {
		// With three bytes or fewer there is no field data, only class, instruction and length.
		if (apdu.length <= 3) return;

		LinkedList<Byte> responseBytes = new LinkedList<Byte>();
		// A length byte of 0xFF means an extended length follows in the next two bytes, so the
		// fields start at index 5 instead of 3.
		int startIndex = (Helper.getUnsignedByte(apdu[2]) == 0xFF ? 5 : 3);
		for (int i = startIndex; i < apdu.length ; i++) {
			responseBytes.add(apdu[i]);
		}
		if (responseBytes.isEmpty()) return;
		
		boolean parsePossible;
		// Each pass consumes one field from the front of responseBytes; the loop ends once the
		// list is empty or its first byte matches no BMP.
		do {
			parsePossible = false;
			// The scan only looks for the entry whose code equals the first byte; the break after
			// a match leaves it, so the next field is searched from the start of the list.
			for (BMP bmpItem : BMP.values()) {
				if (Helper.getUnsignedByte(responseBytes.get(0)) == bmpItem.BMP) {
					parsePossible = true;
					if (bmpItem.type == "LLVAR") {
						requireBytes(responseBytes, 3);
						// Each length byte holds one digit in its low nibble and F in its high
						// nibble; dropping the F characters leaves the decimal length, so F1 F2
						// gives F1F2, then 12.
						String length = String.format("%X%X", responseBytes.get(1), responseBytes.get(2));
						// Removing the length bytes leaves the BMP byte at index 0 and the value
						// starting at index 1, which the shared code below relies on.
						responseBytes.subList(1, 2 + 1).clear();
						bmpItem.length = Integer.parseInt(length.replaceAll("F", ""));
					} else if (bmpItem.type == "LLLVAR") {
						// Same as LLVAR with three length bytes, so F1 F0 F5 gives 105.
						requireBytes(responseBytes, 4);
						String length = String.format("%X%X%X", responseBytes.get(1), responseBytes.get(2),
								responseBytes.get(3));
						responseBytes.subList(1, 3 + 1).clear();
						bmpItem.length = Integer.parseInt(length.replaceAll("F", ""));
					} else if (bmpItem.type == "TLV") {
						requireBytes(responseBytes, 2);
						// BER-style length: a byte below 0x81 is the length itself, 0x81 takes the
						// next byte, and 0x82 the next two big-endian, so 82 01 2C gives 1*256+44
						// = 300.
						if (Helper.getUnsignedByte(responseBytes.get(1)) < 0x81) {
							bmpItem.length = Helper.getUnsignedByte(responseBytes.get(1));
							responseBytes.subList(1, 1 + 1).clear();
						} else if (Helper.getUnsignedByte(responseBytes.get(1)) == 0x81) {
							requireBytes(responseBytes, 3);
							bmpItem.length = Helper.getUnsignedByte(responseBytes.get(2));
							responseBytes.subList(1, 2 + 1).clear();
						} else if (Helper.getUnsignedByte(responseBytes.get(1)) == 0x82) {
							requireBytes(responseBytes, 4);
							bmpItem.length = Helper.getUnsignedByte(responseBytes.get(2)) * 256
									+ Helper.getUnsignedByte(responseBytes.get(3));
							responseBytes.subList(1, 3 + 1).clear();
						}
						log.debug("TLV-length: " + bmpItem.length);
					}
					// Negative lengths are rejected before any value bytes are taken.
					if (bmpItem.length < 0) {
						throw new ECRException(new IndexOutOfBoundsException("Invalid BMP length: " + bmpItem.length));
					}
					// The value is copied out before the field is cleared, because the subList
					// view is no longer usable once its backing range is removed; the BMP byte and
					// value are then dropped together.
					requireBytes(responseBytes, bmpItem.length + 1);
					List<Byte> teil = new LinkedList<Byte>(responseBytes.subList(1, (bmpItem.length + 1)));
					// Every field is handed on as hex text of its bytes, so BCD fields keep their
					// digits.
					String teilString = Helper.byteArrayToHex(Helper.byteListToByteArray(teil));
					responseBytes.subList(0, (bmpItem.length + 1)).clear();
					switch (bmpItem) {
					case TERMINAL_ID:
						setTerminal(teilString);
						// The flag comes from the pattern check in checkEvronixTerminal applied to
						// the terminal ID just stored.
						setEvronixTerminal(checkEvronixTerminal(getTerminal()));
						log.info("BMP: " + BMP.TERMINAL_ID + ", TERMINAL ID: " + teilString + " (" + this.isEvronixTerminal + ")");
						break;
					case AMOUNT:
						double amountDouble = Helper.BCDAmountToDouble(teilString);
						log.info("BMP: " + BMP.AMOUNT + ", Amount: " + amountDouble);
						setAmount(amountDouble);
						break;
					case CC:
						// Both branches store the same code; the map lookup only adds the currency
						// name to the log line.
						if (ApplicationLayer.numericToCurrency.containsKey(teilString)) {
							log.info("BMP: " + BMP.CURRENCY + ", CC: Currency: " + ApplicationLayer.numericToCurrency.get(teilString) + " ("
									+ teilString + ")");
							setCurrency(teilString);
						} else {
							log.info("BMP: " + BMP.CC + ", CC: " + teilString);
							setCurrency(teilString);
						}
						break;
					case RESULT_CODE:
						// The hex text is read back as a byte to look up its description. Only 00
						// sets ok; any other code leaves ok unchanged.
						String rcErg = new ErrorMessages((byte) Integer.parseInt(teilString, 16)).getDefinition();
						log.info("BMP: " + BMP.RESULT_CODE + ", RC: " + teilString + " - " + rcErg);
						setResponseCode(teilString);
						setResponseText(rcErg);
						if (Integer.decode("0x" + teilString) == 0) {
							setOk(true);
						}
						break;
					case TIME:
						// The field holds only a time, so month, day and year are taken from the
						// date already stored, or from now when none is. For example, 143015
						// becomes 14:30:15 on that day, whether TIME or DATE is parsed first.
						Date currentTransactionDate = getTransactionDate();
						if (currentTransactionDate == null)
							currentTransactionDate = new Date();

						try {
							SimpleDateFormat sdf = new SimpleDateFormat();
							sdf.applyPattern("HHmmss");
							Date d = sdf.parse(teilString);
							String dateString = String.format("%tH%tM%tS %tm%td%ty", d, d, d, currentTransactionDate,
									currentTransactionDate, currentTransactionDate);
							sdf.applyPattern("HHmmss MMddyy");
							setTransactionDate(sdf.parse(dateString));
							sdf.applyPattern("HH:mm:ss");
							log.info("BMP: " + BMP.TIME + ", Time: " + sdf.format(getTransactionDate()));
						} catch (ParseException e) {
							throw new ECRException(e);
						}
						break;
					case DATE:
						try {
							// Mirror of TIME: the time of day is kept from the stored date or now,
							// the field's digits are read as month and day, and the current
							// calendar year is appended before parsing.
							Date date = getTransactionDate();
							if (date == null) {
								date = new Date();
							}

							SimpleDateFormat sdf = new SimpleDateFormat();
							sdf.applyPattern("MMddyy");
							Date d = sdf.parse(teilString + Calendar.getInstance().get(Calendar.YEAR));
							String dateString = String.format("%tH%tM%tS %tm%td%ty", date, date, date, d, d, d);
							sdf.applyPattern("HHmmss MMddyy");
							setTransactionDate(sdf.parse(dateString));
							sdf.applyPattern("dd.MM.yyyy");
							log.info("BMP: " + BMP.DATE + ", Date: " + sdf.format(this.getTransactionDate()));
						} catch (ParseException e) {
							throw new ECRException(e);
						}
						break;
					case EXPIRE:
						log.info("BMP: " + BMP.EXPIRE + ", EXP: " + teilString);
						setExpiry(teilString);
						break;
					case PAN:
						log.info("BMP: " + BMP.PAN + ", PAN: " + teilString);
						setPAN(teilString);
						break;
					case RESULT_CODE_AS:
						log.info("BMP: " + BMP.RESULT_CODE_AS + ", RC from AS: " + teilString);
						setResultCodeFromAS(teilString);
						break;
					case RECEIPT_NO:
						log.info("BMP: " + BMP.RECEIPT_NO + ", Receipt#: " + teilString);
						// The receipt number is stored both as STAN and as receipt number.
						setStan(teilString);
						setReceiptNo(teilString);
						break;
					case TRACE:
						log.info("BMP: " + BMP.TRACE + ", Trace#: " + teilString);
						setTransactionId(teilString);
						break;
					case CARD_TYPE:
						log.info("BMP: " + BMP.CARD_TYPE + ", Cardtype: " + teilString);
						setZVTCardType(teilString);
						break;
					case CARD_NAME:
						// The card name arrives as text bytes; the hex is turned back into
						// characters and surrounding whitespace is trimmed.
						String cardname = Helper.hexToASCII(teilString).trim();
						log.info("BMP: " + BMP.CARD_NAME + ", Cardname: " + cardname);
						setBrand(cardname);
						break;
					case TLV_CONTAINER:
						// The container parser consumes the copied value bytes, not responseBytes.
						parseTLVContainer(teil);
						break;
					}
					break;
				}
			}

			// A first byte matching no BMP may be the tail of a system status enquiry reply; if
			// that also fails to parse, the rest is only logged.
			if (!parsePossible) {
				// Falls System-Statusenquiry geparsed wird:
				if (!parseCompletionFromStatusEnquiry(responseBytes)) {
					log.warn("Can't parse all BMPs: " + Helper.byteArrayToHex(Helper.byteListToByteArray(responseBytes)));
				}
			}

			// The loop continues only after a field was consumed and bytes remain; a failed match
			// ends it even when the status enquiry parse succeeded.
			if (responseBytes.size() > 0 && parsePossible) {
				continue;
			} else {
				break;
			}
		} while (true);
	}

	/**
	 * Turns a short buffer into an ECRException instead of an index error deeper in the parsing;
	 * count includes the BMP byte.
	 */
	private static void requireBytes(List<Byte> bytes, int count) throws ECRException {
		if (bytes.size() < count) {
			throw new ECRException(new IndexOutOfBoundsException(
					"APDU too short: " + count + " bytes expected, " + bytes.size() + " available"));
		}
	}

	/**
	 * Reads a three-byte length in the same F-digit form as LLLVAR, then that many bytes as a
	 * CP437 software version, then one result byte. Returns true only when these use up the list
	 * exactly; a bad length digit or too few bytes returns false instead of throwing. It works on
	 * a copy, so responseBytes is untouched, but version and result are already stored even when
	 * extra bytes make it return false.
	 */
	private boolean parseCompletionFromStatusEnquiry(List<Byte> responseBytes) {
		List<Byte> data = new ArrayList<Byte>(responseBytes);
		int len;

		try {
			String length = String.format("%X%X%X", data.get(0), data.get(1), data.get(2));
			data.subList(0, 2 + 1).clear();
			len = Integer.parseInt(length.replaceAll("F", ""));

			byte[] bArray = new byte[len];
			for (int i = 0; i < len; i++) {
				bArray[i] = data.get(i);
			}
			try {
				String swversion = new String(bArray, "CP437");
				log.info("SW-Version: " + swversion);
				setSwVersion(swversion);
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage());
			}
			data.subList(0, len - 1 + 1).clear();
			parseErrorMessage(data);
			data.subList(0, 0 + 1).clear();
		} catch (NumberFormatException nfe) {
			return false;
		} catch (IndexOutOfBoundsException iobe) {
			return false;
		}
		return data.size() == 0;
	}

	/**
	 * Shared by the error, negative completion and status enquiry paths, and only the first byte
	 * is read. The code is formatted without padding, so error 0x05 becomes 5, and only 0 sets ok.
	 */
	private void parseErrorMessage(final List<Byte> errMsg) {
		ErrorMessages em = new ErrorMessages(errMsg.get(0));
		log.info(String.format("RC: %2X - %s", em.getErrorID(), em.getDefinition()));
		setResponseCode(String.format("%X", em.getErrorID()));
		setResponseText(em.getDefinition());
		if (em.getErrorID() == 0) {
			setOk(true);
		}
	}

	/**
	 * Walks a BER-TLV list. Bit 5 of the first tag byte (0x20) marks a constructed tag, whose
	 * value bytes are not removed, so the next pass reads the nested tags inside it. Receipt text
	 * lines collect in textLines until a receipt-end tag stores them. A truncated tag, length or
	 * value stops parsing with a warning and keeps whatever was set so far.
	 */
	private void parseTLVContainer(List<Byte> data) {
		log.debug("parsing TLV-container " + Helper.byteArrayToHex(Helper.byteListToByteArray(data)));
		
		BitSet b;
		List<byte[]> textLines = new LinkedList<byte[]>();
		boolean buildPseudoMerchantReceipt = false;
		boolean buildAdministrativeReceipt = false;

		while (data.size() > 0) {
			boolean isConstructed;
			do {
				b = BitSet.valueOf(new byte[] { data.get(0) });

				isConstructed = b.get(5);

				// Bytes are signed, so tags above 0x7F are masked back into 0 to 255 for
				// comparison with the TAG constants.
				int tag = data.get(0); 
				if (tag < 0) {
					tag = tag & 0x0FF;
				}				
				int tagLength = 1;
				
				// A first tag byte of 0x1F or 0xFF means the tag continues. Each further byte whose
				// 0x80 bit is set means yet another byte follows.
				if (data.get(0) == 31 || tag == 0xFF) {
					do {
						if (tagLength >= data.size()) {
							log.warn("Incomplete TLV tag, remaining data ignored");
							return;
						}
						b = BitSet.valueOf(new byte[] { data.get(tagLength) });
						// Each further byte is appended in hex, so 1F 10 gives tag 0x1F10, and FF
						// 81 05 gives 0xFF8105 because 0x81 has its high bit set and 0x05 does
						// not.
						int extendedTag = Integer.parseInt(String.format("%02X", tag) 			
								.concat(String.format("%02X", data.get(tagLength))), 	
								16);
						tag = extendedTag; 														

						tagLength += 1;
					} while (b.get(7));
				}
				

				// Tag
				data.subList(0, (tagLength - 1 + 1)).clear();
				
				// A tag with no length byte after it ends parsing here.
				if (data.isEmpty()) {
					log.warn("Missing TLV length, remaining data ignored");
					return;
				}
				int length;
				// Length below 0x81 is encoded in a single byte
				if (Helper.getUnsignedByte(data.get(0)) < 0x81) {
					length = Helper.getUnsignedByte(data.get(0));
					data.subList(0, 0 + 1).clear();
				} else if (Helper.getUnsignedByte(data.get(0)) == 0x81) {
					if (data.size() < 2) {
						log.warn("Incomplete TLV length, remaining data ignored");
						return;
					}
					length = Helper.getUnsignedByte(data.get(1));
					data.subList(0, 1 + 1).clear();
				} else if (Helper.getUnsignedByte(data.get(0)) == 0x82) {
					if (data.size() < 3) {
						log.warn("Incomplete TLV length, remaining data ignored");
						return;
					}
					length = Helper.getUnsignedByte(data.get(1)) * 256 + Helper.getUnsignedByte(data.get(2));
					data.subList(0, 2 + 1).clear();
				} else
					length = 0;

				// The declared length must fit in what remains; for example, length 300 with 200
				// bytes left stops with a warning.
				if (length > data.size()) {
					log.warn("TLV length " + length + " exceeds available data (" + data.size() + "), remaining data ignored");
					return;
				}
				byte[] value = new byte[length];
				for (int i = 0; i < length; i++) {
					value[i] = data.get(i);
				}
				if (!isConstructed) {
					data.subList(0, length - 1 + 1).clear();
				}
				log.debug("Tag: " + String.format("%02X", tag) + " len: " + length + " Constructed: " + isConstructed + " Values: " + 
						Helper.byteArrayToHex(value));
				if (tag == TAG.TEXT_LINES.TAG) {
					textLines.add(value);
				} else if (tag == TAG.RECEIPT_END.TAG) {
					// Text lines pile up until a receipt-end tag arrives, and the next receipt
					// starts without them. The last receipt-type tag picks the target: 0x02
					// goes to the customer receipt, 0x03 to the administrative receipt, and
					// anything else to the merchant receipt.
					if (buildPseudoMerchantReceipt) {
						setCustomerReceipt(Helper.encodeReceipt(textLines, isCodePage437));
						log.debug("set customer receipt");
					} else if (buildAdministrativeReceipt) {
						setAdministrativeReceipt(Helper.encodeReceipt(textLines));
						log.debug("set administrative receipt");
					} else if (!buildPseudoMerchantReceipt) {
						setMerchantReceipt(Helper.encodeReceipt(textLines));
						log.debug("set merchant receipt");
					}
					textLines.clear();
				} else if (tag == TAG.RECEIPT_TYPE.TAG && value.length > 0) {
					switch (value[0]) {
						case 0x01:
							buildPseudoMerchantReceipt = false;
							break;
						case 0x02:
							buildPseudoMerchantReceipt = true;
							break;
						case 0x03:
							buildAdministrativeReceipt = true;
							break;
					}
				} else if (tag == TAG.REFERENCE.TAG) {
					setReference(Helper.hexToASCII(Helper.byteArrayToHex(value)));
					log.info("Reference: " + getReference());
				} else if (tag == TAG.CARD_TECHNOLOGY.TAG && value.length > 0) {
					// Value 02 marks contactless and clears the signature flag, 01 marks contact,
					// and other values leave both unchanged.
					switch (value[0]) {
						case 0x01:
							setContactless(false);
							break;
						case 0x02:
							setContactless(true);
							setSignature(false);
							break;
					}
					log.info("CTLS: " + this.isContactless());
				} else if (tag == TAG.CARDHOLDER_AUTHENTICATION.TAG && value.length > 0) {
					// The signature flag is set only for 01, 05, 06 and 07, and the other listed
					// values clear it; unlisted values leave CVM and signature as they were,
					// though both are still logged.
					switch (value[0]) {
						case (byte) 0xFF:
							setCVM("ONLINE PIN");
							setSignature(false);
							break;
						case 0x00:
							setCVM("NO CVM");
							setSignature(false);
							break;
						case 0x01:
							setCVM("SIGNATURE");
							setSignature(true);
							break;
						case 0x02:
							setCVM("ONLINE PIN");
							setSignature(false);
							break;
						case 0x03:
							setCVM("OFFLINE ENCRYPTED PIN");
							setSignature(false);
							break;
						case 0x04:
							setCVM("OFFLINE PIN");
							setSignature(false);
							break;
						case 0x05:
							setCVM("OFFLINE PIN + SIGNATURE");
							setSignature(true);
							break;
						case 0x06:
							setCVM("OFFLINE PIN + SIGNATURE");
							setSignature(true);
							break;
						case 0x07:
							setCVM("ONLINE PIN + SIGNATURE");
							setSignature(true);
							break;
					}
					log.info("CVM: " + getCVM());
					log.info("SIGNATURE: " + this.isSignature());
				} else if (tag == TAG.APPLICATION_ID.TAG) {
					setApplicationIdentifier(Helper.byteArrayToHex(value));
					log.info("APP ID: " + getApplicationIdentifier());
				} else if (tag == TAG.APPLICATION_PREFFERED_NAME.TAG) {
					// The preferred name is decoded as CP437 text into the same field as
					// APPLICATION_ID, so whichever of the two tags comes last wins.
					String appName = Helper.byteArrayToCP437(value);
					log.info("PREF APP NAME: " + appName);
					setApplicationIdentifier(appName);
				} else if (tag == TAG.TRACE_NUMBER_LONG.TAG) {
					log.info("Tracenumber long format: " + Helper.byteArrayToHex(value));
					// Whichever of this tag and the TRACE field is parsed last sets the
					// transaction ID.
					setTransactionId(Helper.byteArrayToHex(value));
				} else if (tag == TAG.TIP_AMOUNT.TAG) {
					log.info("Tip amount: " + Helper.byteArrayToHex(value));
					setTipAmount(Helper.BCDAmountToDouble(Helper.byteArrayToHex(value)));
				} else if (tag == TAG.NUMBER_OF_REMAINING_POINTS.TAG) {
					log.info("Remaining bonus points: " + Helper.byteArrayToHex(value));
					// The BCD value goes through the amount decoder and is then rounded to an int.
					setRemainingBonusPoints((int)Math.round(Helper.BCDAmountToDouble(Helper.byteArrayToHex(value))));
				} else if (tag == TAG.BONUS_POINTS_EQUIVALENT_AMOUNT.TAG) {
					double itemAmount = Helper.BCDAmountToDouble(Helper.byteArrayToHex(value));
					log.info("Bonus points equivalent amount: " + itemAmount);
					setBonusPointsEquivalentAmount(itemAmount);
				} else if (tag == TAG.CASHBACK_AMOUNT.TAG) {
					double itemAmount = Helper.BCDAmountToDouble(Helper.byteArrayToHex(value));
					log.info("Cashback amount: " + itemAmount);
					setCashbackAmount(itemAmount);
				} else if (String.format("%02X", tag).equals(TAG.AGE_VERIFICATION_RESULT.toString())) {
					String answerHexVersion = Helper.byteArrayToHex(value);
					this.setAgeTag(answerHexVersion);
					log.info("AgeCheck response: " + AgeVerificationAnswer.fromHexValue(answerHexVersion).getDescription());
				} else if (String.format("%02X", tag).equals(TAG.CURRENCY.toString())) {
					String currency = Helper.byteArrayToHex(value);
					setCurrency(currency);
					log.info("Currency in response: " + currency);
				}
			} while (isConstructed);
		}
	}
	
	private void parseIntermediateStatus(byte apdu[]) throws ECRException {
		// The status byte at index 3 is wrapped in a new object for each listener; nothing from
		// this message is stored on the response.
		log.debug("Intermediate Status Information: " + apdu[3]);
		for(IntermediateStatusInformationListener l: listeners)
			l.intermediateStatusInformation(new IntermediateStatusInformation(apdu[3]));
	}

	/**
	 * Matches exactly eight digits: 00, then one of 0, 1, 3, 4 or 5, then five digits. 00312345
	 * passes and 00212345 fails.
	 */
	protected boolean checkEvronixTerminal(String terminal) {
		return terminal.matches("[0][0][01345][0-9]{5,5}");
	}

	protected boolean isAbortMessage() {
		return isAbortMessage;
	}

	/**
	 * The message flags are kept mutually exclusive. Setting one clears the others.
	 */
	private void setAbortMessage(boolean isAbortMessage) {
		this.isAbortMessage = isAbortMessage;
		this.isCompletionMessage = !isAbortMessage;
		this.isStatusInformation = !isAbortMessage;
		this.isIntermediateStatusInformation = !isAbortMessage;
	}

	protected boolean isCompletionMessage() {
		return isCompletionMessage;
	}

	private void setCompletionMessage(boolean isCompletionMessage) {
		this.isCompletionMessage = isCompletionMessage;
		this.isAbortMessage = !isCompletionMessage;
		this.isStatusInformation = !isCompletionMessage;
		this.isIntermediateStatusInformation = !isCompletionMessage;
	}

	protected String getResultCodeFromAS() {
		return resultCodeFromAS;
	}

	private void setResultCodeFromAS(String resultCodeFromAS) {
		this.resultCodeFromAS = resultCodeFromAS;
	}

	public String getZVTCardType() {
		return zvtCardType;
	}

	private void setZVTCardType(String zvtCardType) {
		this.zvtCardType = zvtCardType;
	}

	protected boolean isStatusInformation() {
		return isStatusInformation;
	}

	private void setStatusInformation(boolean isStatusInformation) {
		this.isStatusInformation = isStatusInformation;
		this.isAbortMessage = !isStatusInformation;
		this.isCompletionMessage = !isStatusInformation;
		this.isIntermediateStatusInformation = !isStatusInformation;
	}

	protected boolean isIntermediateStatusInformation() {
		return isIntermediateStatusInformation;
	}
	
	private void setIntermediateStatusInformation(boolean isIntermediateStatusInformation) {
		this.isIntermediateStatusInformation = isIntermediateStatusInformation;
		this.isStatusInformation = !isIntermediateStatusInformation;
		this.isAbortMessage = !isIntermediateStatusInformation;
		this.isCompletionMessage = !isIntermediateStatusInformation;
	}
	
	/**
	 * The getters below return the values held by Response, as set during parsing.
	 */
	public String getSWVersion() {
		return super.getSwVersion();
	}

	public double getAmount() {
		return super.getAmount();
	}

	public String getMerchantReceipt() {
		return super.getMerchantReceipt();
	}

	public String getCustomerReceipt() {
		return super.getCustomerReceipt();
	}

	public String getTerminalID() {
		return super.getTerminalID();
	}

	public String getApplicationIdentifier() {
		return super.getApplicationIdentifier();
	}

	public String getBrand() {
		return super.getBrand();
	}

	public String getCardNumber() {
		return super.getCardNumber();
	}

	public String getCurrency() {
		return super.getCurrency();
	}

	public String getCVM() {
		return super.getCVM();
	}

	public String getExpiry() {
		return super.getExpiry();
	}

	public String getPAN() {
		return super.getPAN();
	}

	public String getReceiptNo() {
		return super.getReceiptNo();
	}

	public String getReference() {
		return super.getReference();
	}

	@Override
	protected void setReference(String reference) {
		super.setReference(reference);
	}

	public String getResponseCode() {
		return super.getResponseCode();
	}

	public String getResponseText() {
		return super.getResponseText();
	}

	public String getStan() {
		return super.getStan();
	}

	public String getTerminal() {
		return super.getTerminal();
	}

	public Date getTransactionDate() {
		return super.getTransactionDate();
	}

	public String getTransactionId() {
		return super.getTransactionId();
	}

	public double getCashbackAmount(){
		return this.cashbackAmount;
	}
	
	protected boolean isEvronixTerminal() {
		return isEvronixTerminal;
	}

	private void setEvronixTerminal(boolean isEvronixTerminal) {
		this.isEvronixTerminal = isEvronixTerminal;
	}

	/**
	 * Redeclared as protected here, these setters are reachable from other classes in this package
	 * and only forward to Response.
	 */
	@Override
	protected void setTransactionType(TransactionType transactionType) {
		super.setTransactionType(transactionType);
	}

	@Override
	protected void setOk(boolean isOk) {
		super.setOk(isOk);
	}

	@Override
	protected void setResponseCode(String responseCode) {
		super.setResponseCode(responseCode);
	}

	@Override
	protected void setResponseText(String responseText) {
		super.setResponseText(responseText);
	}

	@Override
	protected void setCurrency(String currencyCode) {
		super.setCurrency(currencyCode);
	}

	@Override
	protected void setCashbackAmount(double amount) { this.cashbackAmount = amount; }

	/**
	 * Stores the decoded answer rather than the hex text.
	 */
	protected void setAgeTag(String ageTag) {
		this.ageResponse = AgeVerificationAnswer.fromHexValue(ageTag);
	}

	public AgeVerificationAnswer getAgeResponse() {
		return this.ageResponse;
	}

	@Override
	public String toString() {
		// A missing date prints as null instead of being formatted.
		Date transactionDate = getTransactionDate();
		return "Ok: " + isOk() + " TransactionDate: "
				+ (transactionDate == null ? null : new SimpleDateFormat().format(transactionDate));
	}

}
