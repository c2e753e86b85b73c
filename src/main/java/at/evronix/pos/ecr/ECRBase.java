package at.evronix.pos.ecr;

import at.evronix.helper.StatusInformationListener;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.ecr.zvt.ZVTClient;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Base for the protocol clients. The many overloads fill in defaults (configured currency, otpType
 * 1, empty reference, tip 0, a fresh transaction id) and funnel into a few core methods. Those
 * core methods throw UnsupportedOperationException here unless a subclass overrides them; only
 * cancel and the seven-argument purchase must be implemented.
 */
public abstract class ECRBase {

    protected ILogger log;

    /**
     * 180_000 ms is three minutes; it is the read timeout of each send.
     */
    protected int timeout = 180_000; // set a default timeout of 180000ms
    protected String host = "127.0.0.1"; // set default local host
    protected int port = 9900; // set the default port for pos terminal
    /**
     * Overwritten by each newTransactionId call.
     */
    protected String transactionId = ""; // empty transaction id
    protected String password = ""; // empty password
    /**
     * SSL is on by default, but a evronix.properties without com.ssl turns it off.
     */
    protected boolean sslflag = true; // defaults activated
    protected String ssl_cert = ""; // ssl certification file
    protected String ssl_password = ""; // ssl certification password
    /**
     * Passed on by every overload that has no currencycode argument.
     */
    protected String currency = "EUR"; // default currency
    /**
     * Stored upper case; setLanguage and the constructors map null or empty to "EN".
     */
    protected String language = "EN"; // language preset: de, en

    /**
     * Reassigned by every send; closeCommunication acts on whichever socket was opened last.
     */
    Socket socket = null;

    /**
     * The JVM default factory; setSSLSocketFactory replaces it for connections opened afterwards.
     */
    private SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    protected Properties configFile;
    protected String tid;

    public ECRBase() {

        this.log = LogManager.getLogger();

        this.configFile = new java.util.Properties();

        try {
            // A missing evronix.properties makes getResourceAsStream return null, so load throws and
            // the generic catch reports the missing file. getProperty returns null for an absent
            // key; host, certificate, passwords and currency then become null, replacing the field
            // defaults.
            this.configFile.load(this.getClass().getClassLoader().getResourceAsStream("evronix.properties"));
            this.tid = this.configFile.getProperty("tid");
            // Integer.decode also accepts hex ("0x2BF20" is 180000) and leading-zero octal, unlike
            // the port parse below. A missing key throws NullPointerException and is reported as a
            // missing file. A malformed number throws NumberFormatException, an
            // IllegalArgumentException, which is rethrown unchanged.
            this.timeout = Integer.decode(this.configFile.getProperty("com.timeout"));
            this.host = this.configFile.getProperty("com.host");
            // Decimal only; a missing or malformed port throws NumberFormatException, which passes
            // through the IllegalArgumentException clause unchanged.
            this.port = Integer.valueOf(this.configFile.getProperty("com.port"));
            // Boolean.valueOf is true only for "true" in any letter case; a missing key or any
            // other text turns SSL off.
            this.sslflag = Boolean.valueOf(this.configFile.getProperty("com.ssl"));
            this.ssl_cert = this.configFile.getProperty("com.ssl.keyStore");
            this.ssl_password = this.configFile.getProperty("com.ssl.password");
            this.password = this.configFile.getProperty("password");
            this.currency = this.configFile.getProperty("currency");
            try {
                // A missing language key makes toUpperCase throw NullPointerException, caught here
                // so language keeps its "EN" default.
                this.language = this.configFile.getProperty("language").toUpperCase();
            } catch (NullPointerException ne) {
                this.log.warn("Can't parse language property, using EN as default!");
            }
        } catch (IllegalArgumentException iae) {
            // Rethrown first so number-format errors keep their own message instead of the "file
            // not found" one below.
            throw iae;
        } catch (Exception e) {
            this.log.fatal("evronix.properties file not found!");
            throw new IllegalArgumentException("evronix.properties file not found!");
        }
    }

    /**
     * Never reads evronix.properties, so configFile stays null and the certificate fields keep their
     * empty defaults; a null or empty language becomes "EN".
     */
    public ECRBase(String tid, String password, String host, int port, int timeout, boolean ssl, String language, String currency) {
        this.log = LogManager.getLogger();
        this.tid = tid;
        this.password = password;
        this.host = host;
        this.port = port;
        this.sslflag = ssl;
        this.timeout = timeout;
        this.language = (language == null || language.isEmpty()) ? "EN" : language.toUpperCase();
        this.currency = currency;
    }

    /**
     * Runs the no-arg constructor first, so evronix.properties must still load; the arguments then
     * override the values read from it.
     */
    public ECRBase(String tid, String password) {
        this();
        this.tid = tid;
        this.password = password;
    }

    /**
     * Timeout, SSL flag, language and currency still come from evronix.properties.
     */
    public ECRBase(String tid, String password, String host, int port) {
        this();
        this.tid = tid;
        this.password = password;
        this.host = host;
        this.port = port;

    }

    /**
     * Language and currency still come from evronix.properties.
     */
    public ECRBase(String tid, String password, String host, int port, int timeout, boolean ssl) {
        this();
        this.tid = tid;
        this.password = password;
        this.host = host;
        this.port = port;
        this.sslflag = ssl;
        this.timeout = timeout;
    }

    /**
     * Currency still comes from evronix.properties.
     */
    public ECRBase(String tid, String password, String host, int port, int timeout, boolean ssl, String language) {
        this();
        this.tid = tid;
        this.password = password;
        this.host = host;
        this.port = port;
        this.sslflag = ssl;
        this.timeout = timeout;
        this.language = (language == null || language.isEmpty()) ? "EN" : language.toUpperCase();
    }

    /**
     * Get a client for the TECS protocol.
     *
     * @return TecsClient
     */
    public static ECRBase getTecsClient() {
        return new TecsClient();
    }

    /**
     * Get a client for the ZVT protocol.
     *
     * @return ZVTClient
     */
    public static ECRBase getZVTClient() {
        return new ZVTClient();
    }

    protected static String getImplementationVersion() {
        // Hard-coded version string returned as is.
        return "1.6.18";
    }

    /**
     * Logout operation
     *
     * @return the logoff response
     */
    public Response logoff() {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Close the communication with the ECR
     */
    public void closeCommunication() {
        try {
            if (this.socket != null && !this.socket.isClosed()) {
                this.log.debug("Closing socket forced by operations.");
                // Output is shut down before input, and both before close. A failed shutdown,
                // such as on an SSL socket without half-close, still closes the socket; any other
                // failure is swallowed, so this can be called at any point. After a completed send
                // the socket is already closed and nothing happens.
                try {
                    this.socket.shutdownOutput();
                    this.socket.shutdownInput();
                } catch (Exception e) {
                }
                this.socket.close();
                this.log.debug("Socket closed!");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Open the communication with the ECR
     */
    public void openCommunication() {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    public Response logon() {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Logon operation
     *
     * @param password
     * @return the logon response
     */
    public Response logon(String password) {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Get the currency used in the POS.
     *
     * @return the used currency.
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Get a new transaction id.
     *
     * @return a new transaction id
     */
    public String newTransactionId() {
        // Digits are not pattern letters, so "000" is copied literally: 3 zeros plus 17 digits of
        // local time down to the millisecond, 20 characters in all. Two calls in the same
        // millisecond give the same id. Every overload that generates an id stores it here, which
        // changes what abort() targets.
        this.transactionId = new SimpleDateFormat("000yyyyMMddHHmmssSSS").format(new Date());
        return this.transactionId;
    }

    /**
     * Get the last transaction id.
     *
     * @return the last transaction id
     */
    public String getLastTransactionId() {
        // Empty until newTransactionId has run once.
        return this.transactionId;
    }

    /**
     * * Set the language used for ECR Display strings, default is EN.
     *
     * @param language
     */
    public void setLanguage(String language) {
        this.language = (language == null || language.isEmpty()) ? "EN" : language.toUpperCase();
    }

    /**
     * ECR transaction sale completion
     *
     * @param amount
     * @param reference
     *
     * @return the capture response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response capture(double amount, String reference) throws ECRException, ECRCommunicationException {
        // The shorter capture overloads pass otpType 1.
        return capture(this.currency, amount, reference);
    }

    /**
     * ECR transaction sale completion.
     *
     * @param currencycode The currency code.
     * @param amount The amount to capture
     * @param reference The transaction reference
     *
     * @return the capture response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response capture(final String currencycode, double amount, String reference) throws ECRException, ECRCommunicationException {
        return capture(currencycode, amount, reference, 1);
    }

    /**
     * ECR transaction sale completion.
     *
     * @param amount
     * @param reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response capture(double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        return capture(this.currency, amount, reference, otpType);
    }

    /**
     * ECR transaction sale completion.
     *
     * @param currencycode The currency code.
     * @param amount The amount to capture
     * @param transactionid The transaction id
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return the capture response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response capture(final String currencycode, double amount, String transactionid, String reference, int otpType) throws ECRException, ECRCommunicationException {
        // Every capture overload ends here; the four-argument form supplies a fresh transaction
        // id.
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     *
     * @param currencycode The currency code.
     * @param amount The amount to capture
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return the capture response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response capture(final String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        // Generate a new transaction id for a new booking:
        return this.capture(currencycode, amount, this.newTransactionId(), reference, otpType);
    }

    /**
     * Get the status of the ECR
     *
     * @return the status response
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response status() throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Open the system menu
     *
     * @return the system menue response
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response openSystemMenu() throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Get the connection status of the ECR
     *
     * @return the connection status
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response connectionStatus() throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Restart the payment applikation on the ECR
     *
     * @return the response
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response restartPaymentApplication() throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Get the diagnosis of the ECR
     *
     * @return the diagnosis response
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response diagnosis() throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Close the batch.
     *
     * @return the close batch response
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response closeBatch() throws ECRException, ECRCommunicationException {
        // The no-argument closeBatch and batchTotals pass otpType 1.
        return closeBatch(1);
    }

    /**
     * Close the batch.
     *
     * @param otpType for display and receipt 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other than 0-3
     *
     * @return the close batch response
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response closeBatch(int otpType) throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Get the batch totals.
     *
     * @return the batch total response
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response batchTotals() throws ECRException, ECRCommunicationException {
        return batchTotals(1);
    }

    /**
     * Get the batch totals.
     *
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     * @return the batch total response
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response batchTotals(int otpType) throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Repeat the receipt.
     *
     * @return
     *
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response repeatReceipt() throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Cancel operation with auto generated transaction id.
     *
     * @param currencycode The currency code.
     * @param amount The amount as negative value
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return the cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response cancel(String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        // Generates a new transaction id for the cancel itself.
        return this.cancel(currencycode, amount, this.newTransactionId(), reference, otpType);
    }

    /**
     * Cancel operation
     *
     * @param currencycode The currency code.
     * @param amount The amount as negative value
     * @param transactionid The transaction id
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return the cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public abstract Response cancel(String currencycode, double amount, String transactionid, String reference, int otpType) throws ECRException, ECRCommunicationException;

    /**
     * Cancel operation
     *
     * @param amount The amount as negative value
     * @param terminalReference The transaction reference
     *
     * @return the cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response cancel(double amount, String terminalReference) throws ECRException, ECRCommunicationException {
        // terminalReference is passed on as the reference argument, with a fresh transaction id
        // and otpType 1.
        return this.cancel(this.currency, amount, terminalReference, 1);
    }

    /**
     * Cancel operation.
     *
     * @param amount The amount as negative value
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return the cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response cancel(double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        return this.cancel(this.currency, amount, reference, otpType);
    }

    /**
     * Cancel operation
     *
     * @param currencycode The currency code
     * @param amount The amount as negative value
     * @param reference The transaction reference
     *
     * @return the cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response cancel(final String currencycode, double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.cancel(currencycode, amount, reference, 1);
    }

    /**
     * Refund operation.
     *
     * @param amount The amount to refund
     *
     * @return the refund response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response refund(double amount) throws ECRException, ECRCommunicationException {
        // Reaches the six-argument refund with a fresh id, an empty terminal reference, an empty
        // reference and otpType 1.
        return this.refund(this.currency, amount, "");
    }

    /**
     * Refund operation.
     *
     * @param amount The amount to refund
     * @param reference The transaction reference
     *
     * @return the refund response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response refund(double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.refund(this.currency, amount, reference);
    }

    /**
     * Refund operation.
     *
     * @param amount The amount to refund
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return the refund response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response refund(double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        // Generates its own id; every refund overload here passes "" as terminalReference.
        return this.refund(this.newTransactionId(), "", this.currency, amount, reference, otpType);
    }

    /**
     * Refund operation.
     *
     * @param currencycode The currency code
     * @param amount The amount to refund
     * @param reference The transaction reference
     *
     * @return the refund response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response refund(String currencycode, double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.refund(this.newTransactionId(), currencycode, amount, reference);
    }

    /**
     * Refund operation
     *
     * @param transactionid The transaction id
     * @param currencycode The currency code
     * @param amount The amount to refund
     * @param reference The transaction reference
     *
     * @return the refund response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response refund(String transactionid, String currencycode, double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.refund(transactionid, "", currencycode, amount, reference, 1);
    }

    /**
     * Refund operation
     *
     * @param transactionid The transaction id
     * @param terminalReference The terminal reference
     * @param currencycode The currency code
     * @param amount The amount to refund
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     * @return the refund response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response refund(String transactionid, String terminalReference, String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        // All refund overloads end here.
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Do a preauth with auto generated transaction id.
     *
     * @param amount The amount to preauth
     *
     * @return preauth response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response preauth(double amount) throws ECRException, ECRCommunicationException {
        // Empty reference, configured currency and otpType 1.
        return this.preauth(this.newTransactionId(), this.currency, amount, "", 1);
    }

    /**
     * Do a preauth.
     *
     * @param currencycode
     * @param amount The amount to preauth
     * @param reference The transaction reference
     *
     * @return preauth response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response preauth(String currencycode, double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.preauth(this.newTransactionId(), currencycode, amount, reference, 1);
    }

    /**
     * Do a preauth.
     *
     * @param transactionid The transaction id
     * @param currencycode The currency code
     * @param amount The amount to preauth
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return preauth response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response preauth(String transactionid, String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Do a preauth with auto generated transaction id.
     *
     * @param amount The amount to preauth
     * @param reference The transaction reference
     *
     * @return preauth response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response preauth(double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.preauth(this.currency, amount, reference);
    }

    /**
     * Do a preauth with auto generated transaction id.
     *
     * @param amount the amount to preauth
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return preauth response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response preauth(double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        return this.preauth(this.newTransactionId(), this.currency, amount, reference, otpType);
    }

    /**
     * Do a preauth cancel.
     *
     * @param currencycode The currency code
     * @param amount The amount to cancel
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return preauth cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response preauthCancel(String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        // The freshly generated id is passed in the transactionid position.
        return this.preauthCancel(currencycode, amount, this.newTransactionId(), reference, otpType);
    }

    /**
     * Do a preauth cancel
     *
     * @param currencycode The currency code
     * @param amount The amount to cancel
     * @param transactionid The transaction id of the preauth
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return preauth cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response preauthCancel(String currencycode, double amount, String transactionid, String reference, int otpType) throws ECRException, ECRCommunicationException {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Do a preauth cancel
     *
     * @param amount The amount to cancel
     * @param reference The transaction reference
     * @return preauth cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response preauthCancel(double amount, String reference) throws ECRException, ECRCommunicationException {
        // Configured currency and otpType 1; the four-argument form adds a fresh id.
        return this.preauthCancel(this.currency, amount, reference, 1);
    }

    /**
     * Do a preauth cancel
     *
     * @param amount The amount to cancel
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return preauth cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response preauthCancel(double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        return this.preauthCancel(this.currency, amount, reference, otpType);
    }

    /**
     * Do a preauth cancel
     *
     * @param currencycode The currency code
     * @param amount The amount to cancel.
     * @param reference The transaction reference
     *
     * @return preauth cancel response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response preauthCancel(String currencycode, double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.preauthCancel(currencycode, amount, reference, 1);
    }

    /**
     * MOTO operation
     *
     * @param amount
     *
     * @return
     * 
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response moto(double amount) throws ECRException, ECRCommunicationException {
        // Empty reference, configured currency and a fresh transaction id.
        return this.moto(amount, "");
    }

    /**
     * Do moto with auto generated transaction id.
     *
     * @param transactionId
     * @param amount
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response moto(String transactionId, double amount) throws ECRException, ECRCommunicationException {
        // The caller's id is used as given; no new id is generated.
        return this.moto(transactionId, this.currency, amount, "", 1);
    }

    /**
     * MOTO operation
     *
     * @param amount
     * @param reference
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response moto(double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.moto(this.currency, amount, reference);
    }

    /**
     * MOTO operation
     *
     * @param currencycode The currency code
     * @param amount
     * @param reference The transaction reference
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response moto(String currencycode, double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.moto(currencycode, amount, reference, 1);
    }

    /**
     * MOTO operation
     *
     * @param amount
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response moto(double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        return this.moto(this.currency, amount, reference, otpType);
    }

    /**
     * MOTO Operation
     *
     * @param currencycode The currency code
     * @param amount
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response moto(String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        return this.moto(this.newTransactionId(), currencycode, amount, reference, otpType);
    }

    /**
     * MOTO Operation
     *
     * @param transactionId
     * @param currencycode The currency code
     * @param amount
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response moto(String transactionId, String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        // MOTO is a purchase with isMoto true and tip 0; there is no separate MOTO core method to
        // override.
        return this.purchase(transactionId, currencycode, amount, reference, otpType, true);
    }

    /**
     * Purchase Operation with auto generated transaction id.
     *
     * @param amount
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(double amount) throws ECRException, ECRCommunicationException {
        // Tip 0.0 goes through the tip overloads, which end in the seven-argument purchase with
        // isMoto false.
        return this.purchase(amount, 0.0d);
    }

    /**
     * Purchase Operation with auto generated transaction id and tip functionality
     *
     * @param amount
     * @param tip
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(double amount, double tip) throws ECRException, ECRCommunicationException {
        return this.purchase(amount, tip, "");
    }

    /**
     * Purchase Operation
     *
     * @param transactionId
     * @param amount
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(String transactionId, double amount) throws ECRException, ECRCommunicationException {
        // Uses the caller's id; without a tip the call goes through the six-argument purchase.
        return this.purchase(transactionId, this.currency, amount, "", 1);
    }

    /**
     * Purchase Operation with tip functionality
     *
     * @param transactionId
     * @param amount
     * @param tip
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(String transactionId, double amount, double tip) throws ECRException, ECRCommunicationException {
        // Caller's id, configured currency, empty reference and otpType 1.
        return this.purchase(transactionId, this.currency, amount, tip, "", 1);
    }

    /**
     * Purchase operation with auto generated transaction id.
     *
     * @param amount
     * @param reference
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.purchase(this.currency, amount, reference);
    }

    /**
     * Purchase operation with auto generated transaction id.
     *
     * @param amount
     * @param tip
     * @param reference
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(double amount, double tip, String reference) throws ECRException, ECRCommunicationException {
        return this.purchase(this.currency, amount, tip, reference);
    }

    /**
     * Purchase operation.
     *
     * @param currencycode The currency code
     * @param amount
     * @param reference The transaction reference
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(String currencycode, double amount, String reference) throws ECRException, ECRCommunicationException {
        return this.purchase(currencycode, amount, reference, 1);
    }

    /**
     * Purchase operation.
     *
     * @param currencycode The currency code
     * @param amount
     * @param tip
     * @param reference The transaction reference
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(String currencycode, double amount, double tip, String reference) throws ECRException, ECRCommunicationException {
        return this.purchase(currencycode, amount, tip, reference, 1);
    }

    /**
     * Purchase operation.
     *
     * @param amount
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        return this.purchase(this.currency, amount, reference, otpType);
    }

    /**
     * Purchase operation.
     *
     * @param amount
     * @param tip
     * @param reference The transaction reference
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(double amount, double tip, String reference, int otpType) throws ECRException, ECRCommunicationException {
        return this.purchase(this.currency, amount, tip, reference, otpType);
    }

    /**
     * Purchase operation
     *
     * @param currencycode The currency code
     * @param amount The amount as positive value
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {

        // Generate a new transaction id for a new purchase:
        return this.purchase(this.newTransactionId(), currencycode, amount, reference, otpType);
    }

    /**
     * Purchase operation
     *
     * @param currencycode The currency code
     * @param amount The amount as positive value
     * @param tip The tip value
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(String currencycode, double amount, double tip, String reference, int otpType) throws ECRException, ECRCommunicationException {

        // Generate a new transaction id for a new purchase:
        return this.purchase(this.newTransactionId(), currencycode, amount, tip, reference, otpType);
    }

    /**
     * Purchase operation
     *
     * @param transactionId To reference later voids or refunds
     * @param currencycode The currency code
     * @param amount The amount as positive value
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(String transactionId, String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        // isMoto false separates a plain purchase from moto, which shares this path.
        return this.purchase(transactionId, currencycode, amount, reference, otpType, false);
    }

    /**
     * Purchase operation
     *
     * @param transactionId To reference later voids or refunds
     * @param currencycode The currency code
     * @param amount The amount as positive value
     * @param tip The tip value
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public final Response purchase(String transactionId, String currencycode, double amount, double tip, String reference, int otpType) throws ECRException, ECRCommunicationException {
        return this.purchase(transactionId, currencycode, amount, tip, reference, otpType, false);
    }

    /**
     * @param transactionId To reference later voids or refunds
     * @param currencycode The currency code
     * @param amount The amount as positive value
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     * @param isMoto Boolean flag, is MOTO
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response purchase(String transactionId, String currencycode, double amount, String reference, int otpType, boolean isMoto) throws ECRException, ECRCommunicationException {
        // Passes tip 0; a subclass overriding this method also intercepts moto calls and every
        // purchase without a tip.
        return this.purchase(transactionId, currencycode, amount, 0, reference, otpType, isMoto);
    }

    /**
     * Purchase operation
     *
     * @param transactionId To reference later voids or refunds
     * @param currencycode The currency code
     * @param amount The amount as positive value
     * @param tip The tip value
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     * @param isMoto Boolean flag, is MOTO
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public abstract Response purchase(String transactionId, String currencycode, double amount, double tip, String reference, int otpType, boolean isMoto) throws ECRException, ECRCommunicationException;

    /**
     * Send some data to a host.
     *
     * @param msg The TECS message
     *
     * @return
     * @throws java.net.UnknownHostException
     * @throws java.io.IOException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    protected String send(String msg) throws UnknownHostException, IOException, ECRCommunicationException {
        return this.send(msg, this.host, this.port);
    }

    /**
     * Unsupported unless a subclass overrides it.
     */
    public void startCTLSCardRead(int amount) {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    public void startCTLSCardRead(int amount, byte[] eodNumber, byte eodNumberlength) {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    public void stopCTLSCardRead() {
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Abort transaction, use the last transaction id
     *
     * @return abort response
     * 
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response abort() throws ECRException, ECRCommunicationException {
        // Uses the id from the most recent newTransactionId call by any operation; this is ""
        // before the first one.
        return this.abort(this.getLastTransactionId());
    }

    /**
     * Abort transaction
     *
     * @param transactionId
     *
     * @return abort response
     */
    public Response abort(String transactionId) throws ECRException, ECRCommunicationException {
        // The error is logged before throwing, so it appears in the log even if the caller catches
        // the exception.
        this.log.error("Abort is not implemented/supported!");
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Reserved for future Loyalty Integration - Collect Points Service.
     *
     * @param amount
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response pointsCollect(double amount) throws ECRException, ECRCommunicationException {
        // The new id is generated and stored as the last transaction id before the core method
        // runs, even when that method then throws.
        return this.pointsCollect(this.newTransactionId(), this.getCurrency(), amount, "", 1);
    }

    /**
     * Reserved for future Loyalty Integration - Collect Points Service.
     *
     * @param transactionId To reference later voids or refunds
     * @param currencycode The currency code
     * @param amount The amount as positive value
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response pointsCollect(String transactionId, String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        this.log.error("PointsCollect is not implemented/supported!");
        throw new UnsupportedOperationException("PointsCollect is not implemented");
    }

    /**
     * Reserved for future Loyalty Integration - Spending Points Service.
     *
     * @param points will be the losyalty value of the transaction
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    protected Response pointsSpending(int points) throws ECRException, ECRCommunicationException {
        return this.pointsSpending(this.newTransactionId(), this.getCurrency(), points, "", 1);
    }

    /**
     * Reserved for future Loyalty Integration - Spending Points Service.
     *
     * @param transactionId To reference later voids or refunds
     * @param currencycode The currency code
     * @param points will be the losyalty value of the transaction
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    protected Response pointsSpending(String transactionId, String currencycode, int points, String reference, int otpType) throws ECRException, ECRCommunicationException {
        this.log.error("PointsSpending is not implemented/supported!");
        throw new UnsupportedOperationException("PointsSpending is not implemented");
    }

    /**
     * Reserved for future Loyalty Integration - Balance inquiry Service.
     *
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    protected Response pointsBalance() throws ECRException, ECRCommunicationException {
        // Also consumes and stores a new transaction id before the core call.
        return this.pointsBalance(this.newTransactionId(), "", 1);
    }

    /**
     * Reserved for future Loyalty Integration - Balance Service.
     *
     * @param transactionId To reference later voids or refunds
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    protected Response pointsBalance(String transactionId, String reference, int otpType) throws ECRException, ECRCommunicationException {
        this.log.error("PointsBalance is not implemented/supported!");
        throw new UnsupportedOperationException("PointsBalance is not implemented");
    }

    /**
     * Reserved for future Loyalty Integration - Voucher Load Service.
     *
     * @param amount will be the EDC load value of the transaction
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response voucherLoad(double amount) throws ECRException, ECRCommunicationException {
        // The public wrapper reaches a protected core method that throws unless a subclass
        // overrides it.
        return this.voucherLoad(this.newTransactionId(), this.getCurrency(), amount, "", 1);
    }

    /**
     * Reserved for future Loyalty Integration - Voucher Load Service.
     *
     * @param transactionId
     * @param currencycode The currency code
     * @param amount will be the EDC load value of the transaction
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    protected Response voucherLoad(String transactionId, String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        this.log.error("VoucherLoad is not implemented/supported!");
        throw new UnsupportedOperationException("VoucherLoad is not implemented");
    }

    /**
     * Reserved for future Loyalty Integration - Voucher Pay Service.
     *
     * @param amount will be the EDC load value of the transaction
     *
     * @return
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response voucherPay(double amount) throws ECRException, ECRCommunicationException {
        return this.voucherPay(this.newTransactionId(), this.getCurrency(), amount, "", 1);
    }

    /**
     * Reserved for future Loyalty Integration - Voucher Pay Service.
     *
     * @param transactionId To reference later voids or refunds
     * @param currencycode The currency code
     * @param amount will be the EDC load value of the transaction
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response voucherPay(String transactionId, String currencycode, double amount, String reference, int otpType) throws ECRException, ECRCommunicationException {
        this.log.error("VoucherPay is not implemented/supported!");
        throw new UnsupportedOperationException("VoucherPay is not implemented");
    }

    /**
     * Reserved for future Loyalty Integration - Voucher Balance Service.
     *
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response voucherBalance() throws ECRException, ECRCommunicationException {
        return this.voucherBalance(this.newTransactionId(), "", 1);
    }

    /**
     * Reserved for future Loyalty Integration - Voucher Balance Service.
     *
     * @param transactionId To reference later voids or refunds
     * @param reference To reference booked transactions
     * @param otpType for display and receipt # = No, 0 = print and display (default), 1 = print only, 2 = display only, 3 = print only any option other
     * than 0-3
     *
     * @return The purchase response
     *
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response voucherBalance(String transactionId, String reference, int otpType) throws ECRException, ECRCommunicationException {
        this.log.error("VoucherBalance is not implemented/supported!");
        throw new UnsupportedOperationException("VoucherBalance is not implemented");
    }

    /**
     * GetTransactionDetails Operation
     *
     * @param transactionId
     *
     * @return The response to all entered parameters
     * @throws at.evronix.pos.ecr.ECRException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    public Response getTransactionDetails(String transactionId) throws ECRException, ECRCommunicationException {
        this.log.error("GetTransactionDetails is not implemented/supported!");
        throw new UnsupportedOperationException("Not implemented/supported!");
    }

    /**
     * Send some data to a host.
     *
     * @param msg The TECS message
     * @param hostFQN The host to connect
     * @param hostPort The host port to connect
     *
     * @return
     * @throws java.net.UnknownHostException
     * @throws java.io.IOException
     * @throws at.evronix.pos.ecr.ECRCommunicationException
     */
    protected String send(String msg, String hostFQN, int hostPort) throws UnknownHostException, IOException, ECRCommunicationException {
        // Opens a new connection per call, writes msg, reads exactly one line, then closes.
        // Returns "" if the socket does not report itself connected.
        String response = new String();

        try {
            try {
                if (this.sslflag) {
                    this.log.debug("Open SSL connection to " + hostFQN + ":" + hostPort);
                    // createSocket both creates and connects, so an unreachable host fails here.
                    this.socket = (SSLSocket) this.getSSLSocketFactory().createSocket(hostFQN, hostPort);
                    // The certificate must name hostFQN; the handshake on the first read or write
                    // checks it.
                    SSLParameters sslParameters = ((SSLSocket) this.socket).getSSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) this.socket).setSSLParameters(sslParameters);
                } else {
                    this.log.debug("Open Connection to " + hostFQN + ":" + hostPort);
                    this.socket = new Socket(hostFQN, hostPort);
                }

                if (this.socket.isConnected()) {
                    this.log.debug("Host connected.");
                    // The limit applies to each blocking read, not to the whole exchange; a
                    // timeout of 0 waits without limit.
                    socket.setSoTimeout(this.timeout);
                    this.log.debug("[SEND >>] " + msg);
                    // The reader and msg.getBytes both use the platform default charset, so both
                    // ends must agree on it.
                    BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
                    OutputStream out = this.socket.getOutputStream();
                    // msg is sent as is, with no line terminator added.
                    out.write(msg.getBytes()); // send cmd
                    out.flush();
                    // readLine stops at \n, \r or \r\n and strips it; a reply without a terminator
                    // is read until the peer closes or the timeout fires. Anything after the first
                    // line is discarded.
                    response = in.readLine();
                    this.log.debug("[RECV <<] " + response);

                    // null means the peer closed the stream before sending any character.
                    if (response == null) {
                        // connection lost
                        throw new java.io.IOException("Invalid response or connection lost.");
                    }

                    // Closing either stream also closes the socket.
                    out.close();
                    in.close();

                }
            } catch (java.net.ConnectException ce) {
                this.log.debug("Can't connect to host.");
                throw ce;
            } catch (java.net.SocketTimeoutException ione) {
                this.log.warn("Timeout is set to " + this.timeout + ". Probably too low! Need cleanup of transactions.");
                throw new ECRCommunicationException(ione); 
            } catch (java.net.SocketException se) {
                this.log.warn("Socket Exception. Need transaction cleanup. " +  se.getMessage());
                se.printStackTrace();
                throw new ECRCommunicationException(se);
            } catch (java.io.IOException ioe) {
                this.log.warn("Connection lost. Need cleanup of transactions.");
                ioe.printStackTrace();
                throw new ECRCommunicationException(ioe);
            }
        } catch (Throwable e) {
            try {
                this.log.debug("Closing client socket.");
                this.socket.close();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            throw e;
        }

        // Success path; the streams already closed the socket, so this close has no further
        // effect.
        try {
            this.log.debug("Closing client socket.");
            this.socket.close();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return response;
    }

    /**
     * Get the SSL socket factory
     *
     * @return factory The SSL socket factory to use during TECS communication
     */
    protected SSLSocketFactory getSSLSocketFactory() {
        // Subclasses may override this to supply a different factory per connection.
        return sslSocketFactory;
    }

    /**
     * Build a custom factory.
     *
     * @param factory The socket factory to use for connection
     */
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        // A null factory throws NullPointerException here before the field changes. Only sockets
        // opened after this call use the new factory.
        this.log.debug("Set custom SSLSocketFactory: " + factory.toString());
        this.sslSocketFactory = factory;
    }

    /**
     * Add a connection listener
     *
     * @param connectionListener
     */
    public void addListener(StatusInformationListener connectionListener) {
        // NotImplementedException is not an UnsupportedOperationException, so a catch written for
        // the other unsupported methods does not cover this one.
        throw new NotImplementedException();
    }

}
