package at.elteren.smartpos;

import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.MessageBuilder;
import at.elteren.smartpos.connector.ResponseListener;
import at.elteren.smartpos.data.ConnectionType;
import at.elteren.smartpos.data.Transaction;
import at.elteren.smartpos.exception.TransactionFieldException;

import java.io.IOException;
import java.io.Serializable;

/**
 * Payment Service sending transactions to the payment terminal.
 */
public class PaymentService implements Serializable {
    private final Postman postman;


    /**
     * Creates a new PaymentService
     */
    public PaymentService() {
        // Without an explicit connection, a TCP connection is used.
        postman = new Postman(new TCP());
    }

    /**
     * Creates a new PaymentService
     *
     * @param connection The Connection that the PaymentService is connected to
     */
    public PaymentService(iConnection connection) {
        postman = new Postman(connection);
    }

    /**
     * Establishes the connection to the payment terminal.
     *
     * @param listener A ConnectionListener that is informed about the state of the connection.
     */
    public void connect(ConnectionListener listener) {
        postman.connect(listener);
    }

    /**
     * Checks whether the Payment-Service is connected or not.
     *
     * @return true if connected
     */
    public boolean isConnected() {
        return postman.isConnected();
    }


    /**
     * Starts listening for responses.
     *
     * @param listener A ResponseListener that receives the responses.
     */
    public void listen(ResponseListener listener) {
        postman.startListening(listener);
    }

    /**
     * Disconnects the connection to the payment terminal.
     *
     * @throws IOException If an error occurs disconnecting.
     */
    public void disconnect() throws IOException {
        postman.disconnect();
    }

    /**
     * Sends a Transaction-Object to the payment terminal for processing
     *
     * @param transaction to process
     * @throws TransactionFieldException Gets thrown if a value of the transaction does not meet the specifications
     */
    public void sendTransaction(Transaction transaction) throws TransactionFieldException {
        // If buildMessage throws, postman.sendMessage is not reached, so nothing is sent for this
        // call.
        postman.sendMessage(MessageBuilder.buildMessage(transaction));
    }

    /**
     * Start a barcode scan transaction.
     *
     * @param terminalNum Number of the terminal
     * @param ID          message id
     * @param dateTime    current datetime
     * @throws TransactionFieldException Gets thrown if a value of the transaction does not meet the specifications
     */
    public void scan(int terminalNum, String ID, String dateTime) throws TransactionFieldException {
        Transaction m = new Transaction();
        // Scan requests carry no amount and set only these fields. The camera variant differs only
        // in msgType, 7364 instead of 7363.
        m.amount = "";
        m.ID = ID;
        m.dateTime = dateTime;
        m.terminalNum = String.valueOf(terminalNum);
        m.msgType = "7363";
        sendTransaction(m);
    }

    /**
     * Start a barcode scan transaction using the camera.
     *
     * @param terminalNum Number of the terminal
     * @param ID          message id
     * @param dateTime    current datetime
     * @throws TransactionFieldException Gets thrown if a value of the transaction does not meet the specifications
     */
    public void scanCamera(int terminalNum, String ID, String dateTime) throws TransactionFieldException {
        Transaction m = new Transaction();
        m.amount = "";
        m.ID = ID;
        m.dateTime = dateTime;
        m.terminalNum = String.valueOf(terminalNum);
        m.msgType = "7364";
        sendTransaction(m);
    }

    /**
     * Start a sale transaction
     *
     * @param terminalNum Number of the terminal
     * @param ID          message id
     * @param dateTime    current datetime
     * @param amount      amount to transact
     * @throws TransactionFieldException Gets thrown if a value of the transaction does not meet the specifications
     */
    public void sale(int terminalNum, String ID, String dateTime, int amount, String currency) throws TransactionFieldException {
        Transaction m = new Transaction();
        // The amount is sent as the decimal digits of the int. For example, 1250 becomes "1250".
        m.amount = String.valueOf(amount);
        m.ID = ID;
        m.dateTime = dateTime;
        m.terminalNum = String.valueOf(terminalNum);
        m.msgType = "0001";
        // Unused fields are set to empty strings instead of being left unset. sourceID, receiptNum
        // and txOrigin are "1" for sale and refund.
        m.sourceID = "1";
        m.cardNum = "";
        m.cvc2 = "";
        m.currency = currency;
        m.receiptNum = "1";
        m.paymentReason = "";
        m.transPlace = "";
        m.authorNum = "";
        m.originInd = "0";
        m.password = "";
        m.ecrdata = "";
        m.langCode = "";
        m.desCurrency = "";
        m.receiptLayout = "";
        m.txOrigin = "1";
        m.personalID = "";
        sendTransaction(m);
    }

    public void sale(int terminalNum, String ID, String dateTime, int amount, int tipamount, String currency) throws TransactionFieldException {
        Transaction m = new Transaction();
        // The tip variant sends the total in amount and repeats the tip in ecrdata. Example:
        // amount 1000 and tip 150 give amount "1150" and ecrdata "TIP=150;", with msgType 0907
        // instead of 0001.
        m.amount = String.valueOf(amount + tipamount);
        m.ID = ID;
        m.dateTime = dateTime;
        m.terminalNum = String.valueOf(terminalNum);
        m.msgType = "0907";
        m.sourceID = "1";
        m.cardNum = "";
        m.cvc2 = "";
        m.currency = currency;
        m.receiptNum = "1";
        m.paymentReason = "";
        m.transPlace = "";
        m.authorNum = "";
        m.originInd = "0";
        m.password = "";
 		m.ecrdata = "TIP=" + tipamount + ";";
        m.langCode = "";
        m.desCurrency = "";
        m.receiptLayout = "";
        m.txOrigin = "1";
        m.personalID = "";
        sendTransaction(m);
    }

    public void refund(int terminalNum, String ID, String dateTime, int amount, String currency) throws TransactionFieldException {
        Transaction m = new Transaction();
        m.ID = ID;
        m.dateTime = dateTime;
        m.terminalNum = String.valueOf(terminalNum);
        m.msgType = "0011";
        m.sourceID = "1";
        m.cardNum = "";
        m.cvc2 = "";
        m.amount = String.valueOf(amount);
        m.currency = currency;
        m.receiptNum = "1";
        m.paymentReason = "";
        m.transPlace = "";
        m.authorNum = "";
        m.originInd = "0";
        m.password = "";
        m.ecrdata = "";
        m.langCode = "";
        m.desCurrency = "";
        m.receiptLayout = "";
        m.txOrigin = "1";
        m.personalID = "";
        sendTransaction(m);
    }

    public void cancellation(int terminalNum, String ID, String dateTime, String traceNr, int amount, String currency) throws TransactionFieldException {
        Transaction m = new Transaction();
        m.ID = ID;
        m.dateTime = dateTime;
        m.terminalNum = String.valueOf(terminalNum);
        m.msgType = "0013";
        m.sourceID = "1";
        m.cardNum = traceNr; // trace number is sent in the card number field
        m.cvc2 = "";
        m.amount = String.valueOf(amount);
        m.currency = currency;
        m.receiptNum = "1";
        m.paymentReason = "";
        m.transPlace = "";
        m.authorNum = "";
        // Cancellation uses "2" for originInd and txOrigin, where sale and refund use "0" and "1".
        m.originInd = "2";
        m.password = "";
        m.ecrdata = "";
        m.langCode = "";
        m.desCurrency = "";
        m.receiptLayout = "";
        m.txOrigin = "2";
        m.personalID = "";
        sendTransaction(m);
    }

    /**
     * Abort a running transaction
     *
     * @param ID       message id from the running transaction
     * @param dateTime current datetime
     * @throws TransactionFieldException Gets thrown if a value of the transaction does not meet the specifications
     */
    public void abort(String ID, String dateTime) throws TransactionFieldException {
        // Abort sends no terminal number and uses the fixed values amount "1" and currency "EUR".
        // ID must be the message id of the transaction being aborted.
        Transaction m = new Transaction();
        m.ID = ID;
        m.dateTime = dateTime;
        m.msgType = "0017";
        m.sourceID = "1";
        m.cardNum = "";
        m.cvc2 = "";
        m.amount = "1";
        m.currency = "EUR";
        m.receiptNum = "1";
        m.originInd = "0";
        m.paymentReason = "";
        m.transPlace = "";
        m.authorNum = "";
        m.password = "";
        m.ecrdata = "";
        m.langCode = "";
        m.desCurrency = "";
        m.receiptLayout = "";
        m.txOrigin = "";
        m.personalID = "";
        sendTransaction(m);
    }

    /**
     * Start a connection status message transaction
     *
     * @param ID       message id
     * @param dateTime current datetime
     * @throws TransactionFieldException Gets thrown if a value of the transaction does not meet the specifications
     */
    public void connectionStatus(String ID, String dateTime) throws TransactionFieldException {
        // Only ID, dateTime and msgType are set. All other fields keep the defaults of
        // Transaction.
        Transaction m = new Transaction();
        m.ID = ID;
        m.dateTime = dateTime;
        m.msgType = "2667";
        sendTransaction(m);
    }

    /**
     * Start a reconciliation transaction
     *
     * @param ID       message id
     * @param dateTime current datetime
     * @throws TransactionFieldException Gets thrown if a value of the transaction does not meet the specifications
     */
    public void requestReconciliation(String ID, String dateTime) throws TransactionFieldException {
        Transaction m = new Transaction();
        m.ID = ID;
        m.dateTime = dateTime;
        m.msgType = "0033";
        sendTransaction(m);
    }

    /**
     * Get the current TCP port that the PaymentService connects to
     *
     * @return The current Port as String
     */
    public String getPort() {
        return postman.getPort();
    }

    /**
     * Set the TCP port that the PaymentService should connect to
     *
     * @param port The TCP port as a number
     */
    public void setPort(int port) {
        // The port is stored as a String, so getPort returns its text form.
        postman.setPort(String.valueOf(port));
    }

    /**
     * Set the IP-address that the PaymentService is connected to
     *
     * @param hostname The IP-address as String
     */
    public void setHostname(String hostname) {
        postman.setHostname(hostname);
    }

    /**
     * Get the IP-address that the PaymentService is connected to
     *
     * @return The IP-address as String
     */
    public String getHostname() {
        return postman.getHostname();
    }

    /**
     * Get the type that the PaymentService uses to connect
     *
     * @return The connection type
     */
    public ConnectionType getType() {
        return postman.getType();
    }
}
