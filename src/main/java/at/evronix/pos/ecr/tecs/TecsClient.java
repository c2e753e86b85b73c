/*
 * Drives a card-payment terminal host over a TCP socket, optionally wrapped in TLS and optionally
 * tunnelled through an HTTPS proxy. Each transaction or admin method fills a TecsECR request from
 * the inherited tid, password, currency and language and passes it to sendToTecs. sendToTecs
 * writes the generated text, reads length-prefixed replies until a final message type arrives, and
 * parses each one into a TecsResponse. Callers then stamp a TransactionType and language on that
 * response and log the outcome, and the money operations copy its transaction id into the
 * inherited transactionId. abort depends on an earlier purchase on the same instance, and
 * registered card-inserted listeners are called while a reply is still being read.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.helper.CardEvent;
import at.evronix.helper.CardInsertedListener;
import at.evronix.helper.StatusInformationListener;
import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * @see ECRBase
 */
public class TecsClient extends ECRBase {

	/**
	 * Used for every rejection by checkPassword, including null.
	 */
	private static final String EXCEPTION_MESSAGE_PASSWORD_WRONG = "Password must not be 'null' and exactly 8 characters long!";
	/**
	 * Thrown by checkTid when tid parses as a number but fails the length and prefix rule.
	 */
	private static final String EXCEPTION_MESSAGE_TID_WRONG = "TID must be 7 or 8 digit and matching the evronix requirements, please check!";

	/**
	 * Matched with contains, not equals, against each reply's response code in sendToTecs, so any
	 * code containing these four characters fires the card-inserted listeners.
	 */
	public static final String cardInsertedCode = "0701";

	/**
	 * Set only by purchase, just before sending, so a purchase that failed or timed out can still
	 * be aborted; abort copies its date, srcid, password, receipt number, payment reason,
	 * currency, amount and language.
	 */
	private TecsECR lastPurchase;
	/**
	 * Request of the latest capture, purchase, cancel, refund, getTransactionDetails or preauth,
	 * set before sending; status and the other admin calls leave it unchanged. getMessage
	 * dereferences it, so one of those calls must come first.
	 */
	private TecsECR lastTransaction;

	/**
	 * ECRBase's no-argument constructor supplies the configuration, and both checks run on those
	 * inherited fields, so a bad configured tid or password makes construction fail with
	 * IllegalArgumentException.
	 */
	public TecsClient() {
		super();

		// Check TID
		checkTid(tid);
		// Runs after checkTid, so a bad tid is reported first even when the password is also
		// wrong.
		checkPassword(password);

		// The debug line below shows this maskString result in place of the password field itself.
		String _pwd = StringHelper.maskString(password, 0, 5, '*');
		String _version = ECRBase.getImplementationVersion();

		// A null implementation version is logged as "?".
		log.debug("Initializing TecsClient V" + (_version == null ? "?" : _version));
		log.debug("TID: " + tid + ", Password: " + _pwd + ", Host: " + host + ", Port: " + port + ", Timeout: " + timeout + ", SSL: " + sslflag + ", Language: " + language);
	}

	/**
	 * The checks read this.tid and this.password, the values ECRBase stored, rather than the raw
	 * arguments.
	 */
	public TecsClient(String tid, String password) {
		super(tid, password);

		// Check TID
		checkTid(this.tid);
		checkPassword(this.password);

		String _pwd = StringHelper.maskString(this.password, 0, 5, '*');
		String _version = ECRBase.getImplementationVersion();

		log.debug("Initializing TecsClient V" + (_version == null ? "?" : _version));
		log.debug("TID: " + this.tid + ", Password: " + _pwd + ", Host: " + host + ", Port: " + port + ", Timeout: " + timeout + ", SSL: " + sslflag + ", Language: " + language);
	}

	/**
	 * timeout is later passed to Socket.setSoTimeout in sendToTecs, so it is a read timeout in
	 * milliseconds; sslflag chooses TLS or a plain socket there.
	 */
	public TecsClient(String tid, String password, String host, int port, int timeout, boolean sslflag) {
		super(tid, password, host, port, timeout, sslflag);

		// Check TID
		checkTid(this.tid);
		checkPassword(this.password);

		String _pwd = StringHelper.maskString(this.password, 0, 5, '*');
		String _version = ECRBase.getImplementationVersion();

		log.debug("Initializing TecsClient V" + (_version == null ? "?" : _version));
		log.debug("TID: " + this.tid + ", Password: " + _pwd + ", Host: " + this.host + ", Port: " + this.port + ", Timeout: " + this.timeout + ", SSL: " + this.sslflag + ", Language: " + language);
	}

	/**
	 * @throws IllegalArgumentException if <code>password</code> is <code>null</code> or has a length
	 *                                  different to 8 characters.
	 */
	public TecsClient(String tid, String password, String host, int port, int timeout, boolean sslflag, String language) {
		// Same checks and logging as the shorter constructors; language set here is written into
		// every request and stamped on most responses.
		super(tid, password, host, port, timeout, sslflag, language);
		// Check TID
		checkTid(this.tid);
		checkPassword(this.password);

		String _pwd = StringHelper.maskString(this.password, 0, 5, '*');
		String _version = ECRBase.getImplementationVersion();

		log.debug("Initializing TecsClient V" + (_version == null ? "?" : _version));
		log.debug("TID: " + this.tid + ", Password: " + _pwd + ", Host: " + this.host + ", Port: " + this.port + ", Timeout: " + this.timeout + ", SSL: " + this.sslflag + ", Language: " + this.language);
	}

	/**
	 * @throws IllegalArgumentException if <code>password</code> is <code>null</code> or has a length
	 *                                  different to 8 characters.
	 */
	public TecsClient(String tid, String password, String host, int port, int timeout, boolean sslflag, String language, String currency) {

		// currency given here is used by the requests that take no currency argument, such as
		// status, closeBatch and getTransactionDetails.
		super(tid, password, host, port, timeout, sslflag, language, currency);

		// Check TID
		checkTid(this.tid);
		checkPassword(this.password);

		String _pwd = StringHelper.maskString(this.password, 0, 5, '*');
		String _version = ECRBase.getImplementationVersion();

		log.debug("Initializing TecsClient V" + (_version == null ? "?" : _version));
		log.debug("TID: " + this.tid + ", Password: " + _pwd + ", Host: " + this.host + ", Port: " + this.port + ", Timeout: " + this.timeout + ", SSL: " + this.sslflag + ", Language: " + this.language);
	}
	/**
	 * @throws IllegalArgumentException if <code>password</code> is <code>null</code> or has a length
	 *                                  different to 8 characters.
	 */
	public TecsClient(String tid, String password, String host, int port, int timeout, boolean sslflag, String language, String currency, String[] merchantHeader) {

		// merchantHeader is not passed to ECRBase; it is handed to Response through a static call
		// instead of being held by this client.
		super(tid, password, host, port, timeout, sslflag, language, currency);

		Response.setMerchantHeader(merchantHeader);

		// Built only for the debug line below; for {"Shop", "Main St"} it reads "{Shop,Main St,}".
		String headerString = "{";

		if (merchantHeader != null) {
			for (String merchantLine : merchantHeader) {
				headerString += merchantLine + ",";
			}
			headerString += "}";
		}

		// Check TID
		checkTid(this.tid);
		checkPassword(this.password);

		String _pwd = StringHelper.maskString(this.password, 0, 5, '*');
		String _version = ECRBase.getImplementationVersion();

		log.debug("Initializing TecsClient V" + (_version == null ? "?" : _version));
		log.debug("TID: " + this.tid + ", Password: " + _pwd + ", Host: " + this.host + ", Port: " + this.port + ", Timeout: " + this.timeout + ", SSL: " + this.sslflag + ", Language: " + this.language + ", MerchantHeader: " + headerString);

	}

	/**
	 * Sends a CAPTURE request that points at the earlier transaction oTxID with the CAPTURE origin
	 * identifier; srcID travels as its decimal string.
	 */
	@Override
	public Response capture(String currency, double amount, String txID, String oTxID, int srcID) throws ECRException, ECRCommunicationException {

		log.debug("Entering capture (currency: {" + currency + "}, amount: {" + amount + "}, txId: {" + txID + "}, originalTxId: {" + oTxID + "}, client: {" + srcID + "})");

		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();
			tecsrequest.setTransactionId(txID);
			tecsrequest.setMsgType(TecsMessageType.CAPTURE);
			try {
				// Long.valueOf fails for an empty, null or non-numeric tid; that is rethrown as a
				// plain Exception and wrapped into ECRException by the outer catch.
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setPaymentReason("");
			tecsrequest.setOriginalTransactionId(oTxID);
			tecsrequest.setCurrency(currency);
			tecsrequest.setTxOriginIdentifier(TecsTxOriginIdentifier.CAPTURE);
			tecsrequest.setAmount(amount);
			tecsrequest.setSrcid(String.valueOf(srcID));
			tecsrequest.setLanguage(language);

			// Recorded before sending, so getMessage shows this request even if sending then
			// fails.
			lastTransaction = tecsrequest;

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.CAPTURE);

			// isOk decides only which log line is written; a declined capture is still returned,
			// not thrown.
			if (response.isOk()) {
				log.info("Capture of " + amount + " successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("Capture with TransactionID " + response.getTransactionId() + " not successful.");
			}

		} catch (ECRCommunicationException ECRC) {
			// This catch must stay above catch Exception so communication failures reach the
			// caller with their own type instead of being wrapped in ECRException.
			throw ECRC;
		} catch (Exception e) {
			log.error("Capture failed: " + e.getMessage());
			throw new ECRException(e);
		}

		log.debug("Leaving Capture with OK " + response.isOk());

		// Only reached on a normal return, so any exception leaves the previous transactionId in
		// place.
		this.transactionId = response.getTransactionId();

		return response;
	}

	@Override
	public Response purchase(String txID, String currency, double amount, double tip, String reference, int srcID, boolean withContactlessAllowed)
			throws ECRException, ECRCommunicationException {

		// Delegates with a null card token, which the overload passes on to setCardNumber.
		return purchase(txID, currency, amount, tip, reference, srcID, withContactlessAllowed, null);

	}

	/**
	 * Rejects a bad reference before any request is built, then sends PURCHASE or
	 * PURCHASE_WITH_TIP, remembers the request in lastPurchase for abort, and keeps a transaction
	 * type the reply already set.
	 */
	public Response purchase(String txID, String currency, double amount, double tip, String reference, int srcID, boolean withContactlessAllowed, String cardToken)
			throws ECRException, ECRCommunicationException {

		String tipOverrideByEcr = "";

		log.debug("Entering purchase(" + "txId: {" + txID + "}, currency: {" + currency + "}, amount: {" + amount + "}, tip: {" + tip + "}, "
				+ "Reference: {" + reference + "}, Client: {" + srcID + "}, CardToken: {" + cardToken + "})");

		// An invalid reference throws ECRException without any contact with the host.
		if (!StringHelper.checkReference(reference)) {
			log.error("reference: " + reference + " " + "A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are " + "allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
		}

		Response response = new Response();
		TecsECR tecsrequest = new TecsECR();

		try {
			// Only a tip above zero selects PURCHASE_WITH_TIP; zero selects plain PURCHASE.
			if (tip > 0) {
				tecsrequest.setMsgType(TecsMessageType.PURCHASE_WITH_TIP);
			} else {
				tecsrequest.setMsgType(TecsMessageType.PURCHASE);
			}
			tecsrequest.setTransactionId(txID);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setSrcid(String.valueOf(srcID));
			tecsrequest.setPassword(password);
			tecsrequest.setReceiptNumber(reference);
			tecsrequest.setPaymentReason("");
			tecsrequest.setCurrency(currency);
			tecsrequest.setCardNumber(cardToken);
			// The sign of the amount does not reach the request: -12.50 is sent as 12.50, and the
			// tip is treated the same way.
			tecsrequest.setAmount(Math.abs(amount));

			tecsrequest.setTip(Math.abs(tip));
			tecsrequest.setLanguage(language);

			lastTransaction = tecsrequest;

			// When withContactlessAllowed is true the request carries the MOTO origin identifier;
			// when false no origin identifier is set here.
			if(withContactlessAllowed) {
				tecsrequest.setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
			}

			// Set before sendToTecs so abort can rebuild this purchase even when the reply never
			// arrives.
			lastPurchase = tecsrequest;
			response = sendToTecs(tecsrequest);

			// Unlike the other operations, the type is only filled in when it is still UNKNOWN, so
			// a type decoded from the reply is kept.
			if (response.getTransactionType() == TransactionType.UNKNOWN) {
				//type wasn't set directly from response - fallback is to set it procedural
				((TecsResponse) response).setTransactionType(TransactionType.PURCHASE);
			}

			if (response.isOk()) {
				// A tip of 0 requested but a positive tip in the reply means the tip was added on
				// the terminal side; the log line marks it as overridden.
				if (tip == 0 && response.getTipAmount() > 0) {
					tipOverrideByEcr = " overridden by ecr";
				}
				log.info("Purchase of " + currency + " " + response.getAmount() + " (incl. EUR " + response.getTipAmount() + " TIP"
						+ tipOverrideByEcr
						+ ") successfully completed with TransactionID "
						+ response.getTransactionId() + ".");
			} else {
				if (tip == 0 && response.getTipAmount() > 0) {
					tipOverrideByEcr = " overridden by ecr";
				}
				log.info("Purchase of " + currency + " " + response.getAmount() + " (incl. EUR " + response.getTipAmount() + " TIP"
						+ tipOverrideByEcr + ") "
						+ "with TransactionID "
						+ response.getTransactionId() + " not successful. (" + response.getResponseCode() + ") " + response.getResponseText() + ".");
			}
		} catch (ECRCommunicationException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error("Error in Purchase: " + ex.getMessage());
			throw new ECRException(ex);
		}

		//the response object carries the TID as well
		this.transactionId = response.getTransactionId();

		// The debug line comes after transactionId is copied, so it is written only when no
		// exception occurred.
		log.debug("Leaving Purchase with OK " + response.isOk());

		return response;
	}

	/**
	 * Sends a CANCELLATION for oTxID with the FACE2FACE origin identifier; preauthCancel reuses
	 * this method and then retypes the result.
	 */
	@Override
	public Response cancel(String currency, double amount, String txID, String oTxID, int srcID) throws ECRException, ECRCommunicationException {

		log.debug("Entering cancel(currency: {" + currency + "}, amount: {" + amount + "}, txId: {" + txID + "}, originalTxId: {" + oTxID + "}, client: {" + srcID + "}");
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();
			tecsrequest.setTransactionId(txID);
			tecsrequest.setMsgType(TecsMessageType.CANCELLATION);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setSrcid(String.valueOf(srcID));
			tecsrequest.setOriginalTransactionId(oTxID);
			tecsrequest.setTxOriginIdentifier(TecsTxOriginIdentifier.FACE2FACE);
			tecsrequest.setCurrency(currency);
			tecsrequest.setAmount(amount);
			tecsrequest.setLanguage(language);

			lastTransaction = tecsrequest;

			response = sendToTecs(tecsrequest);
			// The response language is overwritten with the client's language after parsing.
			response.setLanguage(language);
			((TecsResponse) response).setTransactionType(TransactionType.CANCEL);
			// The signature flag is cleared whatever the reply said, so a cancel response never
			// asks for a signature.
			response.setSignature(false);
			if (response.isOk()) {
				log.info("Cancel of " + currency + " " + amount + " successfully completed with TransactionID "
						+ response.getTransactionId() + ".");
			} else {
				log.info("Cancel of " + currency + " " + amount + " with TransactionID " + response.getTransactionId() + " not successful.");
			}
		} catch (ECRCommunicationException ECRC) {
			throw ECRC;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		//the response object carries TID as well
		this.transactionId = response.getTransactionId();
		log.debug("Leaving cancel with OK " + response.isOk());
		return response;
	}

	@Override
	public Response refund(String txId, String orgTxId, String currency, double amount, String reference, int srcID) throws ECRException, ECRCommunicationException {
		// Delegates with a null card token.
		return refund(txId, orgTxId, currency, amount, reference, srcID, null);

	}

	/**
	 * Sends a CREDIT_NOTE that refers to orgTxId; unlike capture, cancel and preauth, no origin
	 * identifier is set, and the reference is checked first as in purchase.
	 */
	public Response refund(String txId, String orgTxId, String currency, double amount, String reference, int srcID, String cardToken) throws ECRException, ECRCommunicationException {
		log.debug("Entering refund(txId: {" + txId + "}, originalTxId: {" + orgTxId + "}, currency: {" + currency + "}, amount: {" + amount + "}, reference: {" + reference + "}, client: {" + srcID + "}, cardToken: {" + cardToken + "})");
		if (!StringHelper.checkReference(reference)) {
			log.error("reference: " + reference + " " + "A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are " + "allowed for the reference! -_+*#.()/%!\"$%\\\\/=?:,;{[]}~<>|");
		}

		Response response = new Response();
		try {
			TecsECR tecsrequest = new TecsECR();
			tecsrequest.setMsgType(TecsMessageType.CREDIT_NOTE);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setTransactionId(txId);
			tecsrequest.setOriginalTransactionId(orgTxId);
			tecsrequest.setCurrency(currency);
			tecsrequest.setAmount(amount);
			tecsrequest.setCardNumber(cardToken);
			tecsrequest.setReceiptNumber(reference);
			tecsrequest.setSrcid(String.valueOf(srcID));
			tecsrequest.setLanguage(language);
			lastTransaction = tecsrequest;

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.REFUND);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("Refund of " + amount + " successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("Refund with TransactionID " + response.getTransactionId() + " not successful.");
			}
		} catch (ECRCommunicationException ECRC) {
			throw ECRC;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		//the response object carries TID as well
		this.transactionId = response.getTransactionId();
		log.debug("Leaving refund with OK " + response.isOk());
		return response;
	}

	/**
	 * Asks the host about an earlier transaction; orgTxID goes into the request's transaction id
	 * field, and the configured currency is sent, not a caller-supplied one.
	 */
	@Override
	public Response getTransactionDetails(String orgTxID) throws ECRException, ECRCommunicationException {

		log.debug("Entering GetTransactionDetails() with original transactionID {" + orgTxID + "}");
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();
			tecsrequest.setTransactionId(orgTxID);
			tecsrequest.setMsgType(TecsMessageType.GET_TRANSACTION_DETAILS);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setCurrency(currency);
			tecsrequest.setLanguage(language);

			lastTransaction = tecsrequest;

			// No TransactionType is stamped here, so the response keeps whatever TecsResponse
			// parsed from the reply.
			response = sendToTecs(tecsrequest);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("GetTransactionDetails successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("GetTransactionDetails not successful.");
			}
		} catch (ECRCommunicationException ECRC) {
			throw ECRC;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		// Sets transactionId to the id in the reply, which may be the id that was queried.
		this.transactionId = response.getTransactionId();
		log.debug("Leaving getTransactionDetails status with OK " + response.isOk());
		return response;
	}

	/**
	 * Opens a new connection for every call and always closes it in the finally block, so no state
	 * survives between requests except lastPurchase and lastTransaction.
	 */
	private Response sendToTecs(TecsECR tecsrequest) throws Exception {
		log.debug("Generate TECS-ECR Message");
		// Generated once; the same text is logged and written to the socket.
		String tecsrequest_string = tecsrequest.generate();

		log.debug("Sending Message to host");

		TecsResponse tecsresponse = null;

		Socket client = null;

		try {
			// getSSLSocketFactory comes from ECRBase; with sslflag false the proxy system
			// properties are ignored.
			if (sslflag) {
				log.debug("Open SSL connection to " + host + ":" + port);
				SSLSocketFactory sslsocketfactory = getSSLSocketFactory();
				String httpsProxyHost = System.getProperty("https.proxyHost");
				String httpsProxyPort = System.getProperty("https.proxyPort");
				// Both https.proxyHost and https.proxyPort must be set for tunnelling; a
				// non-numeric port makes Integer.parseInt throw, which callers wrap into
				// ECRException.
				if (httpsProxyHost != null && httpsProxyPort != null) {
					log.debug("Using Proxy: " + httpsProxyHost + ":" + httpsProxyPort);

					Socket socket = new Socket(httpsProxyHost, Integer.parseInt(httpsProxyPort));
					doTunnelHandshake(socket, host, port);
					// TLS is layered over the tunnelled socket with autoClose true, so closing
					// client also closes the proxy socket.
					client = (SSLSocket) sslsocketfactory.createSocket(socket, host, port, true);
				} else {
					client = (SSLSocket) sslsocketfactory.createSocket(host, port);
				}
			} else {
				log.debug("Open Connection to " + host + ":" + port);
				client = new Socket(host, port);
			}
			// When the socket is not connected nothing is sent and null is returned.
			if (client.isConnected()) {
				log.debug("Host connected.");

				// Read timeout, so a blocking read does not wait forever
				client.setSoTimeout(timeout);
				log.debug("[SEND >>] " + tecsrequest_string);

				//send to Tecs
				InputStream in = client.getInputStream();
				OutputStream out = client.getOutputStream();
				// Encoded with the platform default charset; the replies are decoded as UTF-8 in
				// receiveResponse.
				out.write(tecsrequest_string.getBytes());
				out.flush();
				String response = "";
				// Each pass reads one or more whole messages, parses each one in order and keeps
				// only the last parsed response. Intermediate replies such as card-inserted
				// notices are consumed along the way. The loop ends when a read returns only
				// blanks, or when the last message's type is 0004, TRANSACTION_RESPONSE,
				// TERMINAL_STATUS, CONNECTION_STATUS or RECONCILIATION.
				do {
					response = receiveResponse(client.getReceiveBufferSize(), in);
					log.debug("Parsing Response and convert to TecsResponse");
					String[] responses = getMessages(response);
					for (String responseLine : responses) {
						// getResponse on the request parses one length-prefixed message into a
						// TecsResponse.
						tecsresponse = (TecsResponse) tecsrequest.getResponse(responseLine);

						// Listeners run on this thread while the socket is still open, so a slow
						// listener delays reading the rest of the reply.
						if(tecsresponse.getResponseCode().contains(cardInsertedCode)) {
							fireCardInserted();
						}
					}
				} while (!(response == null || response.trim().isEmpty() || tecsresponse.getMessageType().equals("0004")
						|| tecsresponse.getMessageType().equals(TecsMessageType.TRANSACTION_RESPONSE.getCode())
						|| tecsresponse.getMessageType().equals(TecsMessageType.TERMINAL_STATUS.getCode())
						|| tecsresponse.getMessageType().equals(TecsMessageType.CONNECTION_STATUS.getCode())
						|| tecsresponse.getMessageType().equals(TecsMessageType.RECONCILIATION.getCode())));
				// Closing the streams closes the socket as well; the finally block closes it
				// again, and any Throwable from that is only printed.
				log.debug("Closing in and out stream.");
				out.close();
				in.close();
			}
		} catch (ConnectException ce) {
			log.debug("Can't connect to host.");
			throw ce;
		} catch (SocketTimeoutException e) {
			log.warn("Timeout is set to " + timeout + ". Probably too low! Need cleanup of transactions.");
			throw new ECRCommunicationException(e);
		} catch (SocketException e) {
			// Resets and other socket errors after connecting become ECRCommunicationException.
			log.warn("Socket Exception. Need transaction cleanup. " + e.getMessage());
			e.printStackTrace();
			throw new ECRCommunicationException(e);
		} catch (IOException e) {
			// Remaining IOExceptions, including a failed proxy handshake from doTunnelHandshake,
			// become ECRCommunicationException.
			log.warn("Connection lost. Need cleanup of transactions.");
			e.printStackTrace();
			throw new ECRCommunicationException(e);
		} finally {
			try {
				log.debug("Closing client socket.");
				client.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Null only when the socket was not connected or no message was parsed before an empty
		// read.
		return tecsresponse;
	}

	/**
	 * Reads chunks of up to <code>receiveBufSize</code> bytes from the given input stream until they
	 * end with a whole message (a reply may come in several TCP segments) or the stream ends, and
	 * returns them as a UTF-8 string with NUL characters removed.
	 *
	 * @param receiveBufSize host sock input stream receive buffer size
	 * @param in             the InputStream to read from.
	 */
	private String receiveResponse(int receiveBufSize, InputStream in) throws IOException {
		String copyResponse = "";
		// Each read takes at most one buffer of the socket's receive-buffer size; bytes accumulate
		// in received across reads.
		byte[] receiveBuf = new byte[receiveBufSize];
		ByteArrayOutputStream received = new ByteArrayOutputStream();

		int count;
		do {
			// Blocks until data arrives, the socket read timeout fires with
			// SocketTimeoutException, or the stream ends and -1 is returned.
			count = in.read(receiveBuf, 0, receiveBufSize);
			if (count > 0)
				received.write(receiveBuf, 0, count);

			// Transform response bytes to string
			copyResponse = new String(received.toByteArray(), "UTF-8");
			// NUL characters are removed before the text is split into messages.
			copyResponse = copyResponse.replace("\0", "");
		} while (count > 0 && endsInsideMessage(copyResponse));
		log.debug("[RECV <<] " + copyResponse);
		return copyResponse;
	}

	/**
	 * Whether the text stops inside a message, by the 4-digit total length each message starts
	 * with. Text that does not start with a length is left to {@link #getMessages(String)}.
	 */
	private static boolean endsInsideMessage(String messages) {
		// For exactly "0010abcdef", start reaches 10, equal to the length, so the loop exits and
		// false is returned.
		int start = 0;
		while (start < messages.length()) {
			String length = messages.substring(start, Math.min(start + 4, messages.length()));
			// A prefix that is not digits, or a total length under 4, could not be walked without
			// stalling, so the decision is left to getMessages.
			if (!length.matches("[0-9]+") || length.length() == 4 && Integer.parseInt(length) < 4)
				return false;
			// Fewer than 4 digits left, such as a trailing "00", means the next prefix itself is
			// cut off.
			if (length.length() < 4)
				return true;
			// Adds the whole message length, which includes the 4 prefix digits.
			start += Integer.parseInt(length);
		}
		// Past the end means the last message is incomplete; exactly at the end means every
		// message is whole.
		return start > messages.length();
	}

	/**
	 * Splits the received messages into single messages and returns an array of Strings containing
	 * the messages.
	 */
	private String[] getMessages(String messages) {
		ArrayList<String> tecsResponseList = new ArrayList<>();

		// each message starts with its total length as 4 digits;
		//  add each single subResponse into the array list for later return
		int startIndex = 0;

		try {
			while (messages.length() > 0) {
				// Despite its name, startIndex holds the total length of the current message,
				// taken from its first 4 characters.
				startIndex = Integer.parseInt(messages.substring(0, 4));

				String subResponse = "";
				subResponse = messages.substring(0, startIndex);
				tecsResponseList.add(subResponse);
				// The parsed message is dropped from the front, so the next pass reads the
				// following prefix at index 0.
				messages = messages.substring(startIndex);
			}
		} catch (Exception e) {
            // A non-digit prefix, fewer than 4 characters, or a length beyond the remaining text
            // ends up here; the message shows the text left unparsed at that point.
            throw new IllegalArgumentException("Can't parse tecs response: " + messages);
        }

		// create new array of tecs responses out of array list
		String[] tecsResponse = new String[tecsResponseList.size()];

		// toArray fills the presized array in list order, keeping the order in which messages
		// arrived.
		tecsResponse = tecsResponseList.toArray(tecsResponse);

		return tecsResponse;
	}

	/**
	 * The CONNECT line is built from the fields this.host and this.port; the parameters appear
	 * only in the error message, and sendToTecs passes the same field values.
	 */
	private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
		OutputStream out = tunnel.getOutputStream();

		// The request line ends with a bare "\n"; the User-Agent header is followed by the blank
		// line that ends the request.
		String msg = "CONNECT " + this.host + ":" + this.port + " HTTP/1.0\n" + "User-Agent: " + HttpURLConnection.userAgent + "\r\n\r\n";

		byte b[];
		try {
			/* The http protocol doesn't change with locale. */
			b = msg.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			/* Fall back to the platform encoding. */
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();

		/* We need to store the reply so we can create a detailed
		 * error message to the user.
		 */
		byte reply[] = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false;        /* Done on first newline */

		InputStream in = tunnel.getInputStream();

		// Bytes are read one at a time until two line feeds in a row, with carriage returns
		// skipped, so nothing after the proxy's header block is taken from the stream before TLS
		// starts. For "HTTP/1.1 200 OK\r\n\r\n" the first line feed ends the stored header, and
		// the second ends the loop.
		while (newlinesSeen < 2) {
			int i = in.read();
			// The proxy closing the connection before its headers end is reported as IOException.
			if (i < 0) {
				throw new IOException("Unexpected EOF from proxy");
			}
			if (i == '\n') {
				headerDone = true;
				++newlinesSeen;
			} else if (i != '\r') {
				// Any other byte resets the count, so only a blank line ends the header block.
				newlinesSeen = 0;
				if (!headerDone && replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}

		String replyStr;
		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String(reply, 0, replyLen);
		}

		/* The proxy must answer with status 200 */
		if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
			throw new IOException("Unable to tunnel through " + host + ":" + port + ".  Proxy returns " + '"' + replyStr + '"');
		}

	}

	@Override
	public Response preauth(String txID, String currency, double amount, String reference, int srcID) throws ECRCommunicationException, ECRException {
		// Delegates with a null card token.
		return preauth(txID, currency, amount, reference, srcID, null);

	}

	/**
	 * Preauthorisation uses the PURCHASE message type and is marked only by the PRE_AUTHORIZATION
	 * origin identifier; lastPurchase is not set, so abort cannot target it.
	 */
	public Response preauth(String txID, String currency, double amount, String reference, int srcID, String cardToken)
			throws ECRCommunicationException, ECRException {


		log.debug("Entering preauth (txId: {" + txID + "}, currency: {" + currency + "}, amount: {" + amount + "}, reference: {" + reference + "}, Client: {" + srcID + "}, CardToken: {" + cardToken + "})");

		if (!StringHelper.checkReference(reference)) {
			log.error("reference: " + reference + " " + "A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are " + "allowed for the reference! -_+*#.()/%!\"$%\\\\/=?:,;{[]}~<>|");
		}
		Response response = new Response();
		try {
			TecsECR tecsrequest = new TecsECR();
			tecsrequest.setTransactionId(txID);
			tecsrequest.setMsgType(TecsMessageType.PURCHASE);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setReceiptNumber(reference);
			tecsrequest.setPaymentReason("");
			tecsrequest.setCurrency(currency);
			tecsrequest.setTxOriginIdentifier(TecsTxOriginIdentifier.PRE_AUTHORIZATION);
			tecsrequest.setAmount(amount);
			tecsrequest.setCardNumber(cardToken);
			tecsrequest.setSrcid(String.valueOf(srcID));
			tecsrequest.setLanguage(language);

			lastTransaction = tecsrequest;

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.PREAUTH);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("PreAuthorization of " + amount + " successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("PreAuthorization with TransactionID " + response.getTransactionId() + " not successful.");
			}
		} catch (ECRCommunicationException ECRC) {
			throw ECRC;
		} catch (Exception e) {
			log.error("PreAuthorization failed: " + e.getMessage());
			throw new ECRException(e);
		}

		//the response object carries TID as well
		this.transactionId = response.getTransactionId();
		log.debug("Leaving PreAuthorization with OK " + response.isOk());
		return response;
	}


	@Override
	public Response preauthCancel(String currency, double amount, String txID, String originalTxID, int srcID) throws ECRException, ECRCommunicationException {
		// Reuses cancel, which already sets lastTransaction and transactionId, and then replaces
		// the CANCEL type with PREAUTH_CANCEL.
		Response r = cancel(currency, amount, txID, originalTxID, srcID);
		((TecsResponse) r).setTransactionType(TransactionType.PREAUTH_CANCEL);
		r.setLanguage(language);

		return r;
	}


	@Override
	public Response status() throws ECRException, ECRCommunicationException {

		log.debug("Entering status()");
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();

			tecsrequest.setMsgType(TecsMessageType.TERMINAL_STATUS);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setCurrency(currency);
			tecsrequest.setLanguage(language);

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.STATUS);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("Status successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("Status not successful.");
			}
		} catch (ECRCommunicationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		log.debug("Leaving status with OK " + response.isOk());
		return response;
	}

	@Override
	public Response openSystemMenu() throws ECRException, ECRCommunicationException {

		log.debug("Entering openSystemMenu()");
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();

			tecsrequest.setMsgType(TecsMessageType.SYSTEM_MENU);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setCurrency(currency);
			tecsrequest.setLanguage(language);

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.OPEN_SYSTEM_MENU);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("OpenSystemMenu successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("OpenSystemMenu not successful.");
			}
		} catch (ECRCommunicationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		log.debug("Leaving OpenSystemMenu with OK " + response.isOk());
		return response;
	}

	@Override
	public Response abort(String txID) throws ECRException, ECRCommunicationException {
		log.debug("Entering abort() witch transaction id "+txID);

		// Without a purchase on this instance, no request is sent and an empty Response is
		// returned.
		if (lastPurchase != null) {
			Response response = new Response();

			try {
				TecsECR tecsrequest = new TecsECR();

				tecsrequest.setMsgType(TecsMessageType.ABORT);
				tecsrequest.setTransactionId(txID);
				// Date, source id, password, receipt number, reason, currency, amount and language
				// all come from lastPurchase, even if the client's settings changed since.
				tecsrequest.setTransactionDate(lastPurchase.getTransactionDate());
				tecsrequest.setSrcid(lastPurchase.getSrcid());
				try {
					tecsrequest.setTerminal(Long.valueOf(tid));
				} catch (Exception e) {
					log.error("Mandatory property tid is empty!");
					throw new Exception("Mandatory property tid is empty!");
				}
				tecsrequest.setPassword(lastPurchase.getPassword());
				tecsrequest.setReceiptNumber(lastPurchase.getReceiptNumber());
				tecsrequest.setPaymentReason(lastPurchase.getPaymentReason());
				tecsrequest.setCurrency(lastPurchase.getCurrency());
				tecsrequest.setAmount(lastPurchase.getAmount());
				tecsrequest.setLanguage(lastPurchase.getLanguage());

				response = sendToTecs(tecsrequest);
				((TecsResponse) response).setTransactionType(TransactionType.ABORT);
				// The response language is the current one, while the request carried the
				// purchase's language.
				response.setLanguage(language);
				if (response.isOk()) {
					log.info("Abort of purchase successfully completed with TransactionID " + response.getTransactionId() + ".");
				} else {
					log.info("Abort of purchase was not successful with TransactionID " + response.getTransactionId() + " " + "(" + response.getResponseCode() + ") " + response.getResponseText() + ".");
				}
			} catch (ECRCommunicationException ex) {
				throw ex;
			} catch (Exception e) {
				throw new ECRException(e);
			}

			log.debug("Leaving Abort with OK " + response.isOk());
			return response;
		} else {
			log.info("No previous purchase available, can't start abort.");
			return new Response();
		}
	}

	@Override
	public Response batchTotals(int srcID) throws ECRException, ECRCommunicationException {

		// srcID is only logged and is not put into the request.
		log.debug("Entering batchTotals() witch client id " + srcID);
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();

			tecsrequest.setMsgType(TecsMessageType.CLOSE_BATCH);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setCurrency(currency);
			tecsrequest.setLanguage(language);
			tecsrequest.setEcrData("EOD=INFO;");

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.BATCH_TOTALS);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("Batch totals  successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("Batch totals not successful.");
			}
		} catch (ECRCommunicationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		log.debug("Leaving Batch totals with OK " + response.isOk());
		return response;
	}

	@Override
	public Response closeBatch(int srcID) throws ECRException, ECRCommunicationException {

		// srcID is only logged; unlike batchTotals, no ecrData is set.
		log.debug("Entering closeBatch() witch client id " + srcID);
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();

			tecsrequest.setMsgType(TecsMessageType.CLOSE_BATCH);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setCurrency(currency);
			tecsrequest.setLanguage(language);

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.CLOSE_BATCH);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("Close batch successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("Close batch not successful.");
			}
		} catch (ECRCommunicationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		log.debug("Leaving Close batch with OK " + response.isOk());
		return response;
	}

	/**
	 * Not an override of ECRBase; its RECONCILIATION type is also one of the types that end the
	 * reply loop in sendToTecs.
	 */
	public Response reconciliation() throws ECRException, ECRCommunicationException {

		log.debug("Entering reconciliation() witch client id ");
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();

			tecsrequest.setMsgType(TecsMessageType.RECONCILIATION);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setCurrency(currency);
			tecsrequest.setLanguage(language);

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.RECONCILIATION);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("Reconciliation successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("Reconciliation not successful.");
			}
		} catch (ECRCommunicationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		log.debug("Leaving Reconciliation with OK " + response.isOk());
		return response;
	}

	@Override
	public Response diagnosis() throws ECRException, ECRCommunicationException {

		log.debug("Entering diagnosis()");
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();

			tecsrequest.setMsgType(TecsMessageType.DIAGNOSIS);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setCurrency(currency);
			tecsrequest.setLanguage(language);

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.DIAGNOSIS);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("diagnosis successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("diagnosis not successful.");
			}
		} catch (ECRCommunicationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		log.debug("Leaving diagnosis batch with OK " + response.isOk());
		return response;
	}

	@Override
	public Response restartPaymentApplication() throws ECRException, ECRCommunicationException {

		log.debug("Entering restart payment application");
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();

			tecsrequest.setMsgType(TecsMessageType.KILL_APPLICATION);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setCurrency(currency);
			tecsrequest.setLanguage(language);

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.RESTART_APPLICATION);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("restart payment application successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("restart payment application not successful.");
			}
		} catch (ECRCommunicationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		log.debug("Leaving restart payment application batch with OK " + response.isOk());
		return response;
	}

	@Override
	public Response connectionStatus() throws ECRException, ECRCommunicationException {

		log.debug("Entering connectionStatus()");
		Response response = new Response();

		try {
			TecsECR tecsrequest = new TecsECR();

			tecsrequest.setMsgType(TecsMessageType.CONNECTION_STATUS);
			try {
				tecsrequest.setTerminal(Long.valueOf(tid));
			} catch (Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			tecsrequest.setPassword(password);
			tecsrequest.setCurrency(currency);
			tecsrequest.setLanguage(language);

			response = sendToTecs(tecsrequest);
			((TecsResponse) response).setTransactionType(TransactionType.CONNECTION_STATUS);
			response.setLanguage(language);
			if (response.isOk()) {
				log.info("connectionStatus successfully completed with TransactionID " + response.getTransactionId() + ".");
			} else {
				log.info("connectionStatus not successful.");
			}
		} catch (ECRCommunicationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ECRException(e);
		}

		log.debug("Leaving connectionStatus batch with OK " + response.isOk());
		return response;
	}

	@SuppressWarnings("serial")
	public void checkTid(String tid) {
		addCardInsertedListener(new CardInsertedListener() {
			@Override
			public void onCardInserted(CardEvent evt) {
				log.debug("Card here in partner client");
			}
		});

		try {
			// Null, empty or non-numeric tids make parseLong throw; every such failure is reported
			// as "TID must be a number!".
			Long.parseLong(tid);
		} catch (Exception e) {
			log.error("TID must be a number!");
			throw new IllegalArgumentException("TID must be a number!");
		}

		// Accepts 8 characters starting with "03" or 7 starting with "3": "03123456" and "3123456"
		// pass, "0312345" fails.
		if ( ! ((tid.length() == 8 && tid.startsWith("03")) || (tid.length() == 7 && tid.startsWith("3") )) ) {
			log.error(EXCEPTION_MESSAGE_TID_WRONG);
			throw new IllegalArgumentException(EXCEPTION_MESSAGE_TID_WRONG);
		}
	}

	private void checkPassword(String password) {
		// Null and any non-empty length other than 8 are rejected, while an empty string passes:
		// "" is accepted, "abc" is not.
		if (password == null || (password.length() > 0 && password.length() != 8)) {
			log.error(EXCEPTION_MESSAGE_PASSWORD_WRONG);
			throw new IllegalArgumentException(EXCEPTION_MESSAGE_PASSWORD_WRONG);
		}
	}


	/**
	 * Generates the text of lastTransaction again instead of returning the text that was sent.
	 */
	public String getMessage(){
		return lastTransaction.generate();
	}


	/**
	 * Provide information about the event.
	 */
	private CardEvent event = new CardEvent(this);
	/**
	 * One list per client; duplicates are kept, and removeCardInsertedListener removes one
	 * occurrence.
	 */
	private final List<StatusInformationListener> listeners = new ArrayList<>();

	@Override
	public void addListener(final StatusInformationListener listener) {
		// Only CardInsertedListener instances are registered; any other listener is logged and
		// dropped.
		if ( listener instanceof CardInsertedListener )
			addCardInsertedListener((CardInsertedListener)listener);
		else log.error("The provided Interface was not the correct needed for this class. Needed: CardInsertedListener");

	}

	public void addCardInsertedListener(final CardInsertedListener listener) {
		listeners.add(listener);
	}

	public void removeCardInsertedListener(final CardInsertedListener listener) {
		listeners.remove(listener);
	}
	private void fireCardInserted() {
		// Called from sendToTecs on the thread that sends the request; every listener gets the
		// same event object, built with this client as its source.
		for(final StatusInformationListener listener: listeners) {
			log.debug("Card event is triggered.");
			if ( listener instanceof CardInsertedListener)
				((CardInsertedListener)listener).onCardInserted(event);
		}
	}
}
