package at.evronix.pos.ecr.zvt;

import at.evronix.helper.StatusInformationListener;
import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Client to communicate with a payment terminal over ZVT.
 */

public class ZVTClient extends ECRBase {
	/**
	 * Holds the response of the most recent command. Every command, and every forced registration
	 * run before it, replaces it. logon(String) and setFallbackCurrencyVariables change its
	 * currency afterwards, so it must be non-null by then.
	 */
	private ZVTResponse lastTransaction;

	private String errorText = "This API may be used exclusively with examplepay terminals, it "
			+ "is not allowed to use terminals of other providers! "
			+ "For further information, please contact www.examplepay.example or call + 430000000-0";

	/**
	 * Uses the {@link IntermediateStatusInformationListener} to get intermediate
	 * information from the status output.
	 */
	private List<IntermediateStatusInformationListener> listeners = new ArrayList<>();

	/**
	 * The ZVT standard does not require a login but some PT who uses an old
	 * firmware version force a login with this option
	 */

	private boolean forceRegistration;

	/**
	 * transport layer to use
	 */
	private TransportLayer transportLayer;

	/**
	 * Standard constructor using a properties file.
	 */

	public ZVTClient() {
		String version = ECRBase.getImplementationVersion();
		log.debug(new StringBuilder().append("Initializing ZVT Client V").append(version == null ? "?" : version)
				.append(" (from property file)").toString());

		// ConfigByte is set through static calls, so its value is shared by every client in the
		// process and the last client constructed decides it. This default stands only until the
		// configured value is read below.
		ConfigByte.setConfigByte("BE");

		int timeout3 = 0;
		int timeout4 = 0;
		int baudRate = 0;
		int stopBits = 0;
		int delayBetweenCommands = 0;
		// Every failure in this block ends in the same IllegalArgumentException: a missing
		// resource, an unreadable file, or a missing or non-numeric key. The message does not tell
		// which one occurred.
		try {
			configFile = new Properties();
			// loaded from the classpath resources
			InputStream input = this.getClass().getClassLoader().getResourceAsStream("evronix.properties");
			configFile.load(input);

			// Boolean.valueOf returns false for a missing key, so forced registration stays off
			// unless the file sets it to true.
			this.forceRegistration = Boolean.valueOf(configFile.getProperty("forceRegistration"));
			ConfigByte.setConfigByte(configFile.getProperty("configByte"));
			// Integer.valueOf throws on a missing key, so all five numeric keys are required.
			timeout3 = Integer.valueOf(configFile.getProperty("timeout3"));
			timeout4 = Integer.valueOf(configFile.getProperty("com.timeout"));
			baudRate = Integer.valueOf(configFile.getProperty("baudRate"));
			stopBits = Integer.valueOf(configFile.getProperty("stopBits"));
			delayBetweenCommands = Integer.valueOf(configFile.getProperty("delayBetweenCommands"));

			ApplicationLayer.setCurrencyName(this.currency);
		} catch (Exception e) {
			log.fatal("evronix.properties file not found!");
			throw new IllegalArgumentException("evronix.properties file not found!");
		}

		// check if it is interface or ip address: a serial port is named COM and its number
		if (this.host != null && this.host.toUpperCase().matches(".*\\bCOM\\d+")) {
			// The same listeners list instance is handed to the transport layer. Field
			// initializers have already run at this point, so the list is never null here.
			this.transportLayer = new SerialTransportLayer(listeners, host, baudRate, stopBits, timeout3, timeout4,
					delayBetweenCommands);
			log.debug("Port: " + this.host + ", Baud: " + baudRate + " Stopbits: " + stopBits + ", Timeout3: " + timeout3
					+ ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte()
					+ ", Force registration: " + this.forceRegistration + ", Delay between commands: "
					+ delayBetweenCommands);
		} else {

			this.transportLayer = new TcpIPTransportLayer(listeners, host, port, timeout3, timeout4,
					delayBetweenCommands);
			log.debug("IP: " + host + ":" + port + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4
					+ ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: " + this.forceRegistration
					+ ", Delay between commands: " + delayBetweenCommands);
		}

		// Registration can only run after the transport layer exists, because logon() sends
		// through it. Only this constructor registers at construction; the others wait for the
		// first command.
		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				// A failed forced registration is logged and does not stop construction.
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
	}

	/**
	 *
	 * Initialization parameters.
	 *
	 * @param host
	 *            the name of the ECR
	 * @param baudRate
	 *            baudrate
	 * @param stopbits
	 *            stopbits
	 * @param timeout3
	 *            timeout3
	 * @param timeout4
	 *            timeout4
	 * @param configByte
	 *            configByte
	 * @param forceRegistration
	 *            Is used to activate or deactivate the forced registration
	 */

	public ZVTClient(String host, int baudRate, int stopBits, int timeout3, int timeout4, String configByte,
			boolean forceRegistration, int delayBetweenCommands) {
		// The port is 0 because this constructor always builds a serial transport.
		super("", "", host, 0, timeout4, false, "EN", "EUR");

		String version = ECRBase.getImplementationVersion();
		log.debug(new StringBuilder().append("Initializing ZVT Client V").append(version == null ? "?" : version)
				.append(" (RS232)").toString());

		ConfigByte.setConfigByte(configByte);
		this.forceRegistration = forceRegistration;
		transportLayer = new SerialTransportLayer(listeners, this.host, baudRate, stopBits, timeout3,
				timeout4, delayBetweenCommands);
		log.debug("Port: " + this.host + ", Baud: " + baudRate + " Stopbits: " + stopBits + ", Timeout3: " + timeout3
				+ ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: "
				+ this.forceRegistration + ", Delay between commands: " + delayBetweenCommands);
	}

	/**
	 *
	 * Initialization parameters.
	 *
	 * @param host
	 *            the host or IP address
	 * @param port
	 *            the port
	 * 
	 * @param timeout3
	 *            timeout3
	 * @param timeout4
	 *            timeout4
	 * 
	 * @param configByte
	 *            configByte
	 * @param forceRegistration
	 *            Is used to activate or deactivate the forced registration
	 */
	public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte, boolean forceRegistration,
			int delayBetweenCommands) {
		super("", "", host, port, timeout4, false, "EN", "EUR");
		String version = ECRBase.getImplementationVersion();
		log.debug(new StringBuilder().append("Initializing ZVT Client V").append(version == null ? "?" : version)
				.append(" (TCP/IP)").toString());

		ConfigByte.setConfigByte(configByte);
		this.forceRegistration = forceRegistration;

		this.transportLayer = new TcpIPTransportLayer(listeners, this.host, this.port, timeout3, timeout4,
				delayBetweenCommands);
		log.debug("IP: " + this.host + ":" + this.port + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4
				+ ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: " + this.forceRegistration
				+ ", Delay between commands: " + delayBetweenCommands);
	}

	/**
	 * Constructor
	 *
	 * @param host
	 *            the host or IP address
	 *
	 * @param port
	 *            the port
	 */
	public ZVTClient(String host, int port) {
		// Overloads are told apart by how many int arguments they take. (host, int) and (host,
		// int, int, int) are TCP/IP with port and timeouts. (host, int, int) and (host, int, int,
		// int, int) are serial with baud rate and stop bits. The defaults here are timeout3 5000
		// and timeout4 180000, then, through the chain, config byte BE, no forced registration and
		// no delay between commands.
		this(host, port, 5000, 180000);
	}

	/**
	 *
	 * Initialization parameters.
	 *
	 * @param host
	 *            the host or IP address
	 * @param port
	 *            the port
	 * @param timeout3
	 *            timeout3
	 * @param timeout4
	 *            timeout4
	 */

	public ZVTClient(String host, int port, int timeout3, int timeout4) {
		this(host, port, timeout3, timeout4, "BE");

	}

	public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte) {
		// %02X prints a byte as its unsigned two-digit hex value, so (byte) 0xBE, which is -66,
		// becomes "BE". Each byte overload forwards to the matching String overload.
		this(host, port, timeout3, timeout4, String.format("%02X", configByte), false);
	}

	public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte, boolean forceRegistration) {
		this(host, port, timeout3, timeout4, String.format("%02X", configByte), forceRegistration);
	}

	public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte, boolean forceRegistration,
			int delayBetweenCommands) {
		this(host, port, timeout3, timeout4, String.format("%02X", configByte), forceRegistration,
				delayBetweenCommands);
	}

	/**
	 *
	 * Initialization parameters.
	 *
	 * @param host
	 *            the host or IP address
	 * @param port
	 *            the port
	 * @param timeout3
	 *            timeout3
	 * @param timeout4
	 *            timeout4
	 * @param configByte
	 *            configByte
	 */
	public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte) {
		this(host, port, timeout3, timeout4, configByte, false);
	}

	/**
	 *
	 * Initialization parameters.
	 *
	 * @param host
	 *            the host or IP address
	 * @param port
	 *            the port
	 * @param timeout3
	 *            timeout3
	 * @param timeout4
	 *            timeout4
	 * @param configByte
	 *            configByte
	 * @param forceRegistration
	 *            Is used to activate or deactivate the forced registration
	 */
	public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte, boolean forceRegistration) {
		this(host, port, timeout3, timeout4, configByte, forceRegistration, 0);
	}

	/**
	 *
	 * ECRClient object constructor, default baudrate is 9600 and stop bits 2
	 *
	 * @param host the host or IP address
	 */
	public ZVTClient(String host) {
		this(host, 9600, 2);
	}

	/**
	 *
	 * Initialization parameters.
	 *
	 * @param host
	 *            the host or IP address
	 * @param baudRate
	 *            baudrate
	 * @param stopbits
	 *            stopbits
	 */

	public ZVTClient(String host, int baudRate, int stopBits) {
		this(host, baudRate, stopBits, 5000, 180000);
	}

	/**
	 * Initialization parameters.
	 *
	 * @param host
	 *            The host to connect to
	 * @param baudRate baud rate (e.g. 9600)
	 * @param stopBits stop bits
	 * @param timeout3
	 *            timeout3
	 * @param timeout4
	 *            timeout4
	 */
	public ZVTClient(String host, int baudRate, int stopBits, int timeout3, int timeout4) {
		this(host, baudRate, stopBits, timeout3, timeout4, "BE");

	}

	/**
	 * This uses the same conversion as the TCP/IP byte overloads: the byte becomes its two-digit
	 * upper-case hex string.
	 */
	public ZVTClient(String host, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte) {
		this(host, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), false);

	}

	public ZVTClient(String host, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte,
			boolean forceRegistration) {
		this(host, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), forceRegistration);

	}

	public ZVTClient(String host, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte,
			boolean forceRegistration, int delayBetweenCommands) {
		this(host, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), forceRegistration,
				delayBetweenCommands);

	}

	/**
	 *
	 * Initialization parameters.
	 *
	 * @param host
	 *            the host or IP address
	 * @param baudRate
	 *            baudrate
	 * @param stopbits
	 *            stopbits
	 * @param timeout3
	 *            timeout3
	 * @param timeout4
	 *            timeout4
	 * @param configByte
	 *            configByte
	 */

	public ZVTClient(String host, int baudRate, int stopBits, int timeout3, int timeout4, String configByte) {
		this(host, baudRate, stopBits, timeout3, timeout4, configByte, false);
	}

	/**
	 *
	 * Initialization parameters.
	 *
	 * @param host
	 *            the host or IP address
	 * @param baudRate
	 *            baudrate
	 * @param stopbits
	 *            stopbits
	 * @param timeout3
	 *            timeout3
	 * @param timeout4
	 *            timeout4
	 * @param configByte
	 *            configByte
	 * @param forceRegistration
	 *            Is used to activate or deactivate the forced registration
	 */
	public ZVTClient(String host, int baudRate, int stopBits, int timeout3, int timeout4, String configByte,
			boolean forceRegistration) {
		this(host, baudRate, stopBits, timeout3, timeout4, configByte, forceRegistration, 0);
	}

	@Override
	public void addListener(StatusInformationListener listener) {
		// A listener of any other type is logged as an error and not added; no exception is
		// thrown.
		if (listener instanceof IntermediateStatusInformationListener)
			addListener((IntermediateStatusInformationListener) listener);
		else
			log.error("The provided Interface was not the correct needed for this class. Needed: StatusInformationListener");

	}

	public void addListener(IntermediateStatusInformationListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(IntermediateStatusInformationListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Performs a registration (logon) on the terminal using the current
	 * configuration byte.
	 *
	 * @return {@link ZVTResponse} Returns a {@link ZVTResponse} object containing
	 *         the status and result of the operation.
	 *
	 * @throws ECRException
	 */

	private ZVTResponse registration() throws ECRException {
		// Uses whatever ConfigByte currently holds, which the constructors set for the whole
		// process.
		return registration(ConfigByte.getConfigByte());
	}

	/**
	 * Performs a registration (logon) on the terminal with the given
	 * configuration byte.
	 * 
	 * @param configByte {@link Integer} Hexadecimal representation of the
	 *                   configuration byte.
	 * 
	 * @return {@link ZVTResponse} Returns a {@link ZVTResponse} object containing
	 *         the status and result of the operation.
	 * 
	 * @throws ECRException
	 */
	private ZVTResponse registration(int configByte) throws ECRException {
		// Sets the provided configByte in ConfigByte class.
		ConfigByte.setConfigByte(configByte);

		// Performs the registration process using the updated ConfigByte.
		return registration(ConfigByte.getConfigByte());
	}

	/**
	 * Performs a registration (logon) on the terminal.
	 *
	 * @param configByte (HEX bytestream, e.g. "BF" or "BE")
	 * 
	 * @return {@link ZVTResponse} Returns a {@link ZVTResponse} object containing
	 *         the status and result of the operation.
	 *
	 * @throws ECRException
	 */
	private ZVTResponse registration(String configByte) throws ECRException {

		// logon() logs transport failures and interruption instead of throwing them. A failed
		// registration therefore shows up in the returned response, not as an ECRException.
		logon();

		return lastTransaction;

	}

	// CURRENCY
	// -----------------------------------------------------------------------------
	/**
	 * This method initiates communication with the card terminal and registers it.
	 * This ensures that the terminal is ready for use.
	 * 
	 * @param currencyCode The currency in numeric or shortcut form.
	 * 
	 * @return A {@link Response} object containing details of the registration
	 *         process, or null if the currency is not supported.
	 */
	@Override
	public Response logon(String currencyCode) {
		// An unsupported code throws an ECRException with an empty message, so the catch below
		// returns null without logging twice; checkCurrencyInput has already logged it. Callers
		// must handle a null result.
		try {
			if (!checkCurrencyInput(currencyCode)) {
				throw new ECRException("");
			}

			setApplicationLayerCurrency(currencyCode);

		} catch (ECRException e) {
			if (e.getMessage() != null && !e.getMessage().isEmpty()) {
				log.error("Exception: " + e.getMessage());
			}
			return null;
		}

		Response res = logon();
		if (res.isOk()) {
			// A numeric code is turned into its name first, so "978" is looked up as "0978". If
			// the map has no entry, the code becomes null and the stored currency is left alone.
			if (isNumeric(currencyCode)) {
				currencyCode = ApplicationLayer.numericToCurrency.get(checkCurrencyForShort(currencyCode));
			}
			if (currencyCode != null) {
				this.currency = currencyCode.toUpperCase();

				this.lastTransaction.setCurrency(ApplicationLayer.currencyLookupDictionary.get(currencyCode));
			}
			return res;
		}
		// A failed logon puts ApplicationLayer, this client and the response back on the fallback
		// currency.
		setFallbackCurrencyVariables();
		return res;
	}

	/**
	 * When an error occurs, default currency variables are reset, which means that
	 * the currency of the ApplicationLayer, this ZVTClient and the lastTransaction
	 * currency are reset to default.
	 */
	private void setFallbackCurrencyVariables() {
		// The order matters: ApplicationLayer is reset first so that the lookup for the response
		// reads the fallback name. lastTransaction must already be set.
		ApplicationLayer.setCurrencyName(ApplicationLayer.getCurrencyNameFallback());
		log.debug("ApplicationLayer currency was reseted.");

		this.currency = ApplicationLayer.getCurrencyNameFallback();
		log.debug("Currency variable of this instance was changed to: " + this.currency);

		this.lastTransaction.setCurrency(
				ApplicationLayer.currencyLookupDictionary.get(ApplicationLayer.getCurrencyName()));
	}

	// -----------------------------------------------------------------------------

	/**
	 * This method initiates communication with the card terminal and registers it.
	 * This ensures that the terminal is ready for use.
	 * 
	 * @return A {@link Response} object containing details of the registration
	 *         process. This includes success status, response code, and response
	 *         text.
	 */
	@Override
	public Response logon() {
		log.info("########## Start registration command " + ControlField.REGISTRATION + " ##########");

		String apdu = ApplicationLayer.getRegistrationAPDU();
		log.debug("APDU: " + apdu);

		try {
			// On a transport failure this assignment does not happen, and the catch below puts a
			// new response that is not OK in its place.
			this.lastTransaction = this.transportLayer.execute(apdu);
			this.lastTransaction.setTransactionType(TransactionType.OPEN_COMMUNICATION);
			this.lastTransaction.setLanguage(this.language);

			// With forced registration, every command follows a logon directly. The 500 ms pause
			// comes before that command is sent.
			if (this.forceRegistration) {
				// Wait for 500ms after the registration.
				log.debug("Sleep for 500ms");
				Thread.sleep(500);
			}

			// A completion message is reported as success with code 00 and text OK.
			if (this.lastTransaction.isCompletionMessage()) {
				this.lastTransaction.setOk(true);
				this.lastTransaction.setResponseCode("00");
				this.lastTransaction.setResponseText("OK");

				this.lastTransaction.setCurrency(ApplicationLayer.currencyLookupDictionary.get(this.currency));
			}

		} catch (ECRException e) {
			log.warn(e.getMessage());
			this.lastTransaction = new ZVTResponse();
			this.lastTransaction.setTransactionType(TransactionType.OPEN_COMMUNICATION);
		} catch (InterruptedException e) {
			log.warn(e.getMessage());
		}

		log.info("########## End command  ##########");
		return this.lastTransaction;
	}

	/**
	 * This method initiates communication with the card terminal and registers it.
	 * This ensures that the terminal is ready for use.
	 */
	@Override
	@Deprecated
	public void openCommunication() {
		this.logon();
	}

	/**
	 * Method to log out of the terminal.<br>
	 *
	 * @return {@link ZVTResponse} Returns a {@link ZVTResponse} object containing
	 *         the status and result of the operation.
	 */
	@Override
	public Response logoff() {

		log.info("########## Start logoff command " + ControlField.LOGOFF + " ##########");

		String logOff = ApplicationLayer.getLogOffAPDU();
		log.debug("APDU: " + logOff);

		try {

			this.lastTransaction = this.transportLayer.execute(logOff);
			this.lastTransaction.setTransactionType(TransactionType.CLOSE_COMMUNICATION);
			this.lastTransaction.setLanguage(this.language);

		} catch (ECRException e) {
			log.warn(e.getMessage());
			this.lastTransaction = new ZVTResponse();
			this.lastTransaction.setTransactionType(TransactionType.CLOSE_COMMUNICATION);
			return this.lastTransaction;
		}

		// Once the terminal was reached, logoff is reported as OK with code 00, whatever it
		// answered.
		this.lastTransaction.setOk(true);
		this.lastTransaction.setResponseCode("00");
		this.lastTransaction.setResponseText("OK");

		log.info("########## End command ##########");

		return this.lastTransaction;
	}

	/**
	 * Logs off from the terminal.
	 */
	@Override
	@Deprecated
	public void closeCommunication() {
		this.logoff();
	}

	/**
	 * Aborts the command that runs (called from another thread or from an intermediate status
	 * listener): the abort goes out on that command's connection, and the command then ends with
	 * the terminal's abort answer.
	 *
	 * @return {@link ZVTResponse} of type ABORT, OK when the abort was sent; not OK when no
	 *         command runs.
	 */
	@Override
	public Response abort() {
		log.info("########## Start abort " + ControlField.ABORT + " ##########");

		String apdu = ApplicationLayer.getAbortAPDU();
		log.debug("APDU: " + apdu);

		ZVTResponse response = new ZVTResponse();
		response.setTransactionType(TransactionType.ABORT);
		response.setOk(this.transportLayer.connectionEstablished
				&& this.transportLayer.sendMessage(this.transportLayer.getCommand(apdu)));

		log.info("########## End command with OK: " + response.isOk() + " ##########");
		return response;
	}

	/**
	 * Command to get the status from the terminal.<br>
	 *
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */
	@Override
	public ZVTResponse status() throws ECRException {
		// A failed forced registration is only logged, and the status enquiry is still sent.
		// Transport errors from the enquiry itself go to the caller.
		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start status enquiry " + ControlField.STATUS_ENQUIRY + " ##########");

		String apdu = ApplicationLayer.getStatusEnquiryAPDU();
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setTransactionType(TransactionType.STATUS);
		this.lastTransaction.setLanguage(this.language);

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 * Command for diagnosis
	 *
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */
	@Override
	public ZVTResponse diagnosis() throws ECRException {
		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		log.info("########## Start diagnosis " + ControlField.DIAGNOSIS + " ##########");

		String diagnosis = ApplicationLayer.getDiagnosisAPDU();
		log.debug("APDU: " + diagnosis);

		this.lastTransaction = this.transportLayer.execute(diagnosis);
		this.lastTransaction.setTransactionType(TransactionType.DIAGNOSIS);
		this.lastTransaction.setLanguage(this.language);

		// Unlike status, diagnosis turns a completion message into success with code 00.
		if (this.lastTransaction.isCompletionMessage()) {
			this.lastTransaction.setOk(true);
			this.lastTransaction.setResponseCode("00");
			this.lastTransaction.setResponseText("OK");
		}
		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	@Override
	public ZVTResponse repeatReceipt() throws ECRException {
		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start repeat receipt " + ControlField.REPEAT_RECEIPT + " ##########");

		String apdu = ApplicationLayer.getRepeatReceiptAPDU();
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setTransactionType(TransactionType.RECEIPT_COPY);
		this.lastTransaction.setLanguage(this.language);

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 * Triggers a end of day (close batch) command.
	 *
	 * @param batchNumber the batch number of the batch that should be closed
	 *
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */
	@Override
	public ZVTResponse closeBatch(int batchNumber) throws ECRException {
		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start close batch/end of day " + ControlField.END_OF_DAY + " ##########");

		String apdu = ApplicationLayer.getEndOfDayAPDU();
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setTransactionType(TransactionType.CLOSE_BATCH);
		this.lastTransaction.setLanguage(this.language);

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 * Requests the batch totals (turnover totals) from the terminal.
	 *
	 * @param batchNumber the batch number
	 *
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */
	@Override
	public ZVTResponse batchTotals(int batchNumber) throws ECRException {

		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start batch totals/turnover totals " + ControlField.TURNOVER_TOTALS + " ##########");

		String turnover = ApplicationLayer.getTurnoverTotalsAPDU();
		log.debug("APDU: " + turnover);

		this.lastTransaction = this.transportLayer.execute(turnover);
		this.lastTransaction.setTransactionType(TransactionType.BATCH_TOTALS);
		this.lastTransaction.setLanguage(this.language);

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 *
	 * Cancel a complete payment with the original receipt ID.
	 *
	 * @param amount    the amount to cancel
	 * @param receiptId the receipt ID of the payment that needs to be cancelled
	 *
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRCommunicationException
	 * @throws ECRException
	 */

	@Override
	public Response cancel(double amount, String receiptId) throws ECRException, ECRCommunicationException {
		// Uses the client's current currency and batch number 1.
		return cancel(this.currency, amount, receiptId, 1);
	}

	/**
	 * Cancel a complete payment with the original receipt ID.
	 *
	 * @param amount      the amount to cancel
	 * @param receiptId   the receipt ID of the payment that needs to be cancelled
	 * @param batchNumber the batch number of the payment
	 *
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRCommunicationException
	 * @throws ECRException
	 */
	@Override
	public Response cancel(double amount, String receiptId, int batchNumber) throws ECRException, ECRCommunicationException {
		return cancel(this.currency, amount, receiptId, batchNumber);
	}

	/**
	 * Cancel a complete payment with the original receipt ID.
	 *
	 * @param currency The currency in numeric or shortcut form.
	 * @param amount   the amount to cancel
	 * @param receipId the receipt ID of the payment that needs to be cancelled
	 * 
	 * @return
	 * @throws ECRCommunicationException
	 * @throws ECRException
	 */
	@Override
	public Response cancel(String currency, double amount, String receipId)
			throws ECRException, ECRCommunicationException {

		return cancel(currency, amount, receipId, 1);
	}

	/**
	 * Cancel a complete payment with the original receipt ID.
	 *
	 * @param currencyCode The currency in numeric or shortcut form.
	 * @param amount       the amount to cancel
	 * @param receipId     the receipt ID of the payment that needs to be cancelled
	 * @param batchNumber  the batch number of the payment
	 *
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRCommunicationException
	 * @throws ECRException
	 */
	@Override
	public Response cancel(String currencyCode, double amount, String receipId, int batchNumber)
			throws ECRException, ECRCommunicationException {
		// Forwards with an empty reference ID and batch number 1.
		return cancel(currencyCode, amount, "", receipId, 1);
	}

	/**
	 * Cancel a complete payment with the original receipt ID.
	 *
	 * @param currencyCode The currency in numeric or shortcut form.
	 * @param amount       the amount to cancel
	 * @param referenceId  the reference ID
	 * @param receipId     the receipt ID of the payment that needs to be
	 *                     cancelled
	 * @param batchNumber  the batch number of the payment
	 *
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */
	@Override
	public ZVTResponse cancel(String currencyCode, double amount, String referenceId, String receipId, int batchNumber) throws ECRException {

		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		log.info("########## Start cancel/reversal " + ControlField.REVERSAL + " ##########");

		String apdu;

		// A null, empty or unsupported currency falls back to the reversal without a currency
		// instead of failing. On success, checkCurrencyInput has already set the ApplicationLayer
		// currency.
		if (currencyCode != null && !currencyCode.isEmpty() && checkCurrencyInput(currencyCode)) {
			setApplicationLayerCurrency(currencyCode);
			apdu = ApplicationLayer.getReversalAPDU(receipId, ApplicationLayer.getCurrencyName());
		} else {
			apdu = ApplicationLayer.getReversalAPDU(receipId);
		}

		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setTransactionType(TransactionType.CANCEL);
		this.lastTransaction.setLanguage(this.language);

		// Any failed cancel resets the currency to the fallback.
		if (!this.lastTransaction.isOk()) {
			setFallbackCurrencyVariables();
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;

	}

	@Override
	public ZVTResponse purchase(String referenceId, String currencyCode, double amount, double tipAmount, String receiptId, int batchNumber, boolean isTipAdjust)
			throws ECRException {
		// receiptId is passed on as the reference, which is validated and stored on the response.
		return authorization(amount, tipAmount, receiptId, 0, currencyCode);
	}

	private ZVTResponse authorization(double amount, double tipAmount, String referenceId, int ageTag, String currencyCode)
			throws ECRException {
		return authorization(amount, tipAmount, referenceId, 0, 0, currencyCode);
	}

	/**
	 * Starts a purchase command
	 * 
	 * @param amount
	 * @param cashbackAmount
	 * @return
	 * @throws ECRException
	 */
	public ZVTResponse purchase(double amount, BigDecimal cashbackAmount) throws ECRException {
		// cashbackAmount must not be null.
		return authorization(amount, 0, "", cashbackAmount.doubleValue());
	}

	/**
	 * Starts a purchase command
	 * 
	 * @param amount
	 * @param referenceId
	 * @param cashbackAmount
	 * @return
	 * @throws ECRException
	 */
	public ZVTResponse purchase(double amount, String referenceId, double cashbackAmount) throws ECRException {
		return authorization(amount, 0, referenceId, cashbackAmount);
	}

	/**
	 * Starts a purchase command
	 *
	 * @param amount
	 * @param ageTag
	 * @return
	 * @throws ECRException
	 */
	public ZVTResponse purchase(double amount, int ageTag) throws ECRException {
		return authorization(amount, 0, "", 0, ageTag, "");
	}

	/**
	 * Starts a purchase command
	 *
	 * @param amount
	 * @param ageTag
	 * @param referenceId
	 * @return
	 * @throws ECRException
	 */
	public ZVTResponse purchase(double amount, int ageTag, String referenceId) throws ECRException {
		return authorization(amount, 0, referenceId, 0, ageTag, "");
	}

	/**
	 * Starts a purchase command
	 *
	 * @param amount
	 * @param ageTags
	 * @return
	 * @throws ECRException
	 */
	public ZVTResponse purchase(double amount, AgeTags ageTags) throws ECRException {
		if (ageTags.equals(AgeTags.NO_AGE_REQ)) {
			return authorization(amount, 0, "", 0, 0, "");
		} else {
			// This expects every constant other than NO_AGE_REQ to have a name whose text after
			// the first two characters is a decimal number; any other name makes parseInt throw.
			// The resulting number must then lie between 0 and 100.
			return authorization(amount, 0, "", 0, Integer.parseInt(ageTags.toString().substring(2)), "");
		}
	}

	/**
	 * Starts a purchase command
	 *
	 * @param amount
	 * @param referenceId
	 * @param ageTags
	 * @return
	 * @throws ECRException
	 */
	public ZVTResponse purchase(double amount, String referenceId, AgeTags ageTags) throws ECRException {
		if (ageTags.equals(AgeTags.NO_AGE_REQ)) {
			return authorization(amount, 0, referenceId, 0, 0, "");
		}
		return authorization(amount, 0, referenceId, 0, Integer.parseInt(ageTags.toString().substring(2)), "");
	}

	/**
	 * Starts a purchase command
	 *
	 * @param amount
	 * @param tipAmount
	 * @param referenceId
	 * @param cashbackAmount
	 * @return
	 * @throws ECRException
	 */
	private ZVTResponse authorization(double amount, double tipAmount, String referenceId, double cashbackAmount) throws ECRException {
		return authorization(amount, tipAmount, referenceId, cashbackAmount, 0, "");
	}

	/**
	 * Starts a purchase command
	 *
	 * @param amount
	 * @param tipAmount
	 * @param referenceId
	 * @param cashbackAmount
	 * @param ageTag
	 * @param currencyCode
	 * @return
	 * @throws ECRException
	 */
	private ZVTResponse authorization(double amount, double tipAmount, String referenceId, double cashbackAmount, int ageTag, String currencyCode)
			throws ECRException {

		// These checks run before forced registration, so rejected input never reaches the
		// terminal. Age tags outside 0 to 100 are refused, and 0 means no age check.
		if (ageTag < 0 || ageTag > 100) {
			throw new ECRException("Provided age not supported.");
		}

		// A zero or negative amount is allowed only together with an age tag, so an age check can
		// run without charging anything.
		if (amount <= 0 && ageTag == 0) {
			throw new ECRException("Amount can not be null.");
		}

		// Cashback may equal the amount but not exceed it. Amount 10.00 with cashback 20.00 is
		// refused, while 20.00 with 20.00 passes.
		if (amount < cashbackAmount) {
			throw new ECRException("Amount can not be smaller than cashback");
		}

		// Forced registration runs after the input checks but before the currency is set, and a
		// failure is only logged.
		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());

			}
		}

		// The currency is set before the reference is checked, so a rejected reference still
		// leaves the new currency in ApplicationLayer. An empty currency code becomes EUR.
		setApplicationLayerCurrency(currencyCode);

		log.info("########## Start purchase/authorization command " + ControlField.AUTHORIZATION + " ##########");

		// validate reference
		if (!StringHelper.checkReference(referenceId)) {
			log.error("reference: " + referenceId
					+ " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|");
			throw new ECRException(
					"A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\\\/=?:,;{[]}~<>|");
		}

		// Tip and cashback cannot be combined; either one alone is accepted.
		if (tipAmount > 0 && cashbackAmount > 0) {
			log.error("This action is not allowed! Cashback and tip cannot performed together");
			throw new ECRException("This action is not allowed! Cashback and tip cannot performed together");
		}

		// Get a apdu string
		String apdu;

		// Tip wins over cashback, cashback over the age check, and the age check over a plain
		// purchase. For example, tip 2.00 with age tag 18 builds the tip APDU and sends no age
		// check. The transaction type chosen further down follows the same order, so the two
		// chains must stay in step.
		if(tipAmount > 0) {
			apdu = ApplicationLayer.getAuthorizatonAPDU(amount,  tipAmount,referenceId,  cashbackAmount);
		} else {
			if (cashbackAmount > 0) {
				apdu = ApplicationLayer.getAuthorizatonAPDU(amount, referenceId, cashbackAmount);
			} else {
				if (ageTag > 0) {
					apdu = ApplicationLayer.getAuthorizatonAPDU(amount, referenceId, ageTag);
				} else {
					// This branch is only reached with tipAmount at or below zero, so the tip
					// overload is used here with no tip to add.
					apdu = ApplicationLayer.getAuthorizatonAPDU(amount, tipAmount, referenceId);
				}
			}
		}
		
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setReference(referenceId);
		if(tipAmount > 0) {
			this.lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_TIP);
		} else {
			if (cashbackAmount > 0) {
				this.lastTransaction.setCashbackAmount(cashbackAmount);
				this.lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_CASHBACK);
			} else {
				if (ageTag > 0) {
					this.lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_AGE_CHECK);
				} else {
					this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
				}
			}
		}
		
		this.lastTransaction.setLanguage(this.language);

		// The response is thrown away and replaced by an empty ZVTResponse only when three things
		// hold: the terminal check fails, the terminal reported success, and a card number came
		// back. A failed or card-less response is kept as it is. The same block appears in the
		// loyalty and voucher commands, and it needs getPAN() to return a non-null string.
		if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk()
				&& this.lastTransaction.getPAN().length() > 0) {
			this.lastTransaction = new ZVTResponse();
			log.error(this.errorText);
		}

		if (!this.lastTransaction.isOk()) {
			// Refund and the pre-authorisation commands reset on any failure, but a failed
			// purchase falls back to the default currency only for response code 1E.
			if (this.lastTransaction.getResponseCode().equals("1E")) {
				setFallbackCurrencyVariables();
			}
		}

		// The age result is kept only on age-check purchases; every other purchase type returns
		// null for it.
		if (!this.lastTransaction.getTransactionType().equals(TransactionType.PURCHASE_WITH_AGE_CHECK)) {
			// set null as default
			this.lastTransaction.setAgeTag(null);
			log.debug("AgeResonse set to default: null");
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 * Starts a refund command to refund the amount from a merchant to the
	 * customers's account.
	 *
	 * @param referenceId
	 * @param amount
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */
	@Override
	public ZVTResponse refund(String referenceId, String commandCode, String currencyCode, double amount, String receiptId, int batchNumber)
			throws ECRException {

		// Here forced registration runs before the receipt ID is checked, so an invalid receipt ID
		// still triggers a logon. The receipt ID, not referenceId, is validated and stored as the
		// reference.
		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());

			}
		}

		log.info("########## Start refund command " + ControlField.REFUND + " ##########");

		// validate reference
		if (!StringHelper.checkReference(receiptId)) {
			log.error("reference: " + receiptId
					+ " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|");
			throw new ECRException(
					"A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\\\/=?:,;{[]}~<>|");
		}

		// The currency is set after validation, so a rejected receipt ID leaves it untouched.
		setApplicationLayerCurrency(currencyCode);

		// Get a apdu string
		String apdu = ApplicationLayer.getRefundAPDU(amount, receiptId);
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setReference(receiptId);
		this.lastTransaction.setTransactionType(TransactionType.REFUND);
		this.lastTransaction.setLanguage(this.language);

		if (!this.lastTransaction.isOk()) {
			setFallbackCurrencyVariables();
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 * Starts a pre-authorisation command to reserves the amount on a customers
	 * account. The money cannot be used for a other payment until the pre-auth was
	 * canceled or captured. The money will not flow to the account of the merchant.
	 *
	 * @param referenceId
	 * @param amount
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */

	@Override
	public ZVTResponse preauth(String referenceId, String currencyCode, double amount, String receiptId, int batchNumber)
			throws ECRException {

		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());

			}
		}

		log.info("########## Start pre-authorisation command " + ControlField.PRE_AUTHORISATION + " ##########");

		setApplicationLayerCurrency(currencyCode);

		// Get a apdu string
		String apdu = ApplicationLayer.getPreAuthorisationAPDU(amount);
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		// Pre-authorisation responses always carry an empty reference.
		this.lastTransaction.setReference("");
		this.lastTransaction.setTransactionType(TransactionType.PREAUTH);
		this.lastTransaction.setLanguage(this.language);

		if (!this.lastTransaction.isOk()) {
			setFallbackCurrencyVariables();
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 * Starts a capture/book total command to increase the amount booked on a
	 * pre-authorisation. The pre-auth can also be canceled after booking the total
	 * if the complete amount should not arrive at the target account,
	 *
	 * @param amount
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */

	@Override
	public ZVTResponse capture(String currencyCode, double amount, String receiptId, int batchNumber) throws ECRException {
		return capture(currencyCode, amount, "", receiptId, batchNumber);
	}

	/**
	 * Starts a capture/book total command to increase the amount booked on a
	 * pre-authorisation. The pre-auth can also be canceled after booking the total
	 * if the complete amount should not arrive at the target account,
	 *
	 * @param amount
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */
	@Override
	public ZVTResponse capture(String currencyCode, double amount, String referenceId, String receiptId, int batchNumber) throws ECRException {

		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());

			}
		}

		log.info("########## Start capture/book total command " + ControlField.PRE_AUTHORISATION + " ##########");

		// The book total APDU is built from the amount and the receipt ID.
		setApplicationLayerCurrency(currencyCode);

		// Get a apdu string
		String apdu = ApplicationLayer.getBookTotalAPDU(amount, receiptId);
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setReference("");
		this.lastTransaction.setTransactionType(TransactionType.CAPTURE);
		this.lastTransaction.setLanguage(this.language);

		if (!this.lastTransaction.isOk()) {
			setFallbackCurrencyVariables();
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;

	}

	/**
	 * Starts a cancel command on a pre-authorisation to cancel the total pre-auth
	 * amount or the remaining booked pre-auth amount.
	 *
	 * @param currencyCode
	 * @param amount
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */
	@Override
	public ZVTResponse preauthCancel(String currencyCode, double amount, String receiptId, int batchNumber) throws ECRException {
		return preauthCancel(currencyCode, amount, "", receiptId, batchNumber);
	}

	/**
	 * Starts a cancel command on a pre-authorisation to cancel the total pre-auth
	 * amount or the remaining booked pre-auth amount.
	 *
	 * @param currencyCode
	 * @param amount
	 * @param referenceId
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 *
	 * @throws ECRException
	 */
	@Override
	public ZVTResponse preauthCancel(String currencyCode, double amount, String referenceId, String receiptId, int batchNumber) throws ECRException {
		if (this.forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());

			}
		}

		log.info("########## Start pre-authorisation cancel total command " + ControlField.PRE_AUTHORISATION_REVERSAL
				+ " ##########");

		setApplicationLayerCurrency(currencyCode);

		// Get a apdu string
		String apdu = ApplicationLayer.getPreAutorisationReversalAPDU(amount, receiptId);
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setReference("");
		this.lastTransaction.setTransactionType(TransactionType.PREAUTH_CANCEL);
		this.lastTransaction.setLanguage(this.language);

		if (!this.lastTransaction.isOk()) {
			setFallbackCurrencyVariables();
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 * Command to make points collect
	 * 
	 * @param referenceId
	 * @param amount
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 * @throws ECRException
	 */
	@Override
	public Response pointsCollect(String referenceId, String currencyCode, double amount, String receiptId, int batchNumber)
			throws ECRException {

		log.info("########## Start PointsCollect command ##########");

		// Check if force registration is enabled and acts accordingly
		if (this.forceRegistration) {
			// The loyalty and voucher commands catch any Exception from forced registration, not
			// only ECRException.
			try {
				registration();

			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());

			}
		}
		if (!StringHelper.isNullOrEmpty(receiptId)) {
			log.info("Reference is not used due to loyalty operations!");
		}

		setApplicationLayerCurrency(currencyCode);

		// Get a apdu string
		String apdu = ApplicationLayer.getLoyaltyLoadAPDU(amount, BonusPointsTransactionType.CREDIT_BONUS_POINTS);
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		// receiptId still ends up on the response as its reference.
		this.lastTransaction.setReference(receiptId);
		this.lastTransaction.setTransactionType(TransactionType.REFUND);
		this.lastTransaction.setLanguage(this.language);

		if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk()
				&& this.lastTransaction.getPAN().length() > 0) {
			this.lastTransaction = new ZVTResponse();
			log.error(this.errorText);
		}

		if (!this.lastTransaction.isOk()) {
			setFallbackCurrencyVariables();
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		// Return the result of the points collect operation
		return lastTransaction;
	}

	/**
	 * Command to make points spending
	 * 
	 * @param referenceId
	 * @param points
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 * @throws ECRException
	 */
	@Override
	protected Response pointsSpending(String referenceId, String currencyCode, int points, String receiptId, int batchNumber)
			throws ECRException {

		log.info("########## Start PointsCollect command ##########");

		// Check if force registration is enabled and acts accordingly
		if (this.forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		// If the receiptId parameter is provided, log an informational message
		if (!StringHelper.isNullOrEmpty(receiptId)) {
			log.info("Reference is not used due to loyalty operations!");
		}

		// Get an APDU string for spending bonus points
		String apdu = ApplicationLayer.getLoyaltySpendAPDU(0, points);
		log.debug("APDU: " + apdu);

		setApplicationLayerCurrency(currencyCode);

		// Execute the APDU using the transport layer
		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setReference(receiptId);
		this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
		this.lastTransaction.setLanguage(this.language);

		// If the terminal is not a supported one and the transaction contains a PAN,
		// treat it as an error
		if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk()
				&& this.lastTransaction.getPAN().length() > 0) {
			this.lastTransaction = new ZVTResponse();
			log.error(this.errorText);
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		// Return the result of the points spending operation
		return this.lastTransaction;
	}

	/**
	 * Command to make points balance inquiry
	 * 
	 * @param referenceId
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 * @throws ECRException
	 */
	@Override
	protected Response pointsBalance(String referenceId, String receiptId, int batchNumber) throws ECRException {

		log.info("########## Start PointsBalance command ##########");

		// Check if force registration is enabled and acts accordingly
		if (this.forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		// If the receiptId parameter is provided, log an informational message
		if (!StringHelper.isNullOrEmpty(receiptId)) {
			log.info("Reference is not used due to loyalty operations!");
		}

		// Define the return value for points measurement.
		boolean returnValueForPointsMeasurement = true;

		// Get an APDU string for the balance on the chip card
		String apdu = ApplicationLayer.getLoyaltyBalanceAPDU(BonusPointsTransactionType.ENQUIRE_BONUS_POINTS,
				returnValueForPointsMeasurement);
		log.debug("APDU: " + apdu);

		// Execute the APDU using the transport layer
		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setReference(receiptId);
		this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
		this.lastTransaction.setLanguage(this.language);

		// If the terminal is not a supported one and the transaction contains a PAN,
		// treat it as an error
		if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk()
				&& this.lastTransaction.getPAN().length() > 0) {
			this.lastTransaction = new ZVTResponse();
			log.error(this.errorText);
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		// Return the result of the points balance operation
		return this.lastTransaction;
	}

	/**
	 * Command to make voucherPay
	 * 
	 * @param referenceId
	 * @param amount
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 * @throws ECRException
	 */
	@Override
	public Response voucherPay(String referenceId, String currencyCode, double amount, String receiptId, int batchNumber)
			throws ECRException {

		log.info("########## Start VoucherPay command ##########");
		if (this.forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());

			}
		}

		if (!StringHelper.isNullOrEmpty(receiptId)) {
			log.info("Reference is not used due to loyalty operations!");
		}

		setApplicationLayerCurrency(currencyCode);

		// Get a apdu string
		String apdu = ApplicationLayer.getLoyaltySpendAPDU(amount, 0);
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setReference(receiptId);
		this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
		this.lastTransaction.setLanguage(this.language);

		if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk()
				&& this.lastTransaction.getPAN().length() > 0) {
			this.lastTransaction = new ZVTResponse();
			log.error(this.errorText);
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return lastTransaction;
	}

	/**
	 * Command to make voucherLoad
	 * 
	 * @param referenceId
	 * @param amount
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 * @throws ECRException
	 */
	@Override
	public Response voucherLoad(String referenceId, String currencyCode, double amount, String receiptId, int batchNumber)
			throws ECRException {

		log.info("########## Start VoucherLoad command ##########");
		if (this.forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());

			}
		}
		if (!StringHelper.isNullOrEmpty(receiptId)) {
			log.info("Reference is not used due to loyalty operations!");
		}

		setApplicationLayerCurrency(currencyCode);

		// Get a apdu string
		String apdu = ApplicationLayer.getLoyaltyLoadAPDU(amount, BonusPointsTransactionType.CARD_TOPUP);
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setReference(receiptId);
		this.lastTransaction.setTransactionType(TransactionType.REFUND);
		this.lastTransaction.setLanguage(this.language);

		if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk()
				&& this.lastTransaction.getPAN().length() > 0) {
			this.lastTransaction = new ZVTResponse();
			log.error(this.errorText);
		}

		if (!this.lastTransaction.isOk()) {
			setFallbackCurrencyVariables();
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 * Command to make voucherBalance
	 * 
	 * @param referenceId
	 * @param receiptId
	 * @return {@link Response} Returns a {@link Response} object containing the
	 *         status and result of the operation.
	 * @throws ECRException
	 */
	@Override
	public Response voucherBalance(String referenceId, String receiptId, int batchNumber) throws ECRException {

		log.info("########## Start VoucherBalance command ##########");

		if (this.forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());

			}
		}
		if (!StringHelper.isNullOrEmpty(receiptId)) {
			log.info("Reference is not used due to loyalty operations!");
		}

		// Get a apdu string
		String apdu = ApplicationLayer.getLoyaltyBalanceAPDU(BonusPointsTransactionType.ENQUIRE_BONUS_POINTS, false);
		log.debug("APDU: " + apdu);

		this.lastTransaction = this.transportLayer.execute(apdu);
		this.lastTransaction.setReference(receiptId);
		this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
		this.lastTransaction.setLanguage(this.language);

		if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk()
				&& this.lastTransaction.getPAN().length() > 0) {
			this.lastTransaction = new ZVTResponse();
			log.error(this.errorText);
		}

		log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-"
				+ this.lastTransaction.getResponseText() + " ##########");

		return this.lastTransaction;
	}

	/**
	 * Sends the same registration APDU as logon() but leaves the response currency unset. Like
	 * logon(), it returns whatever lastTransaction holds afterwards.
	 */
	public Response CheckAgeVerification(double price) {

		log.info("########## Start registration command " + ControlField.DIAGNOSIS + " ##########");

		String apduReg = ApplicationLayer.getRegistrationAPDU();
		log.debug("APDU: " + apduReg);

		try {
			this.lastTransaction = this.transportLayer.execute(apduReg);
			this.lastTransaction.setTransactionType(TransactionType.OPEN_COMMUNICATION);
			this.lastTransaction.setLanguage(this.language);

			if (this.forceRegistration) {
				log.debug("Sleep for 500ms");
				Thread.sleep(500);
			}

			if (this.lastTransaction.isCompletionMessage()) {
				this.lastTransaction.setOk(true);
				this.lastTransaction.setResponseCode("00");
				this.lastTransaction.setResponseText("OK");
			}

		} catch (ECRException e) {
			log.warn(e.getMessage());
			this.lastTransaction = new ZVTResponse();
			this.lastTransaction.setTransactionType(TransactionType.OPEN_COMMUNICATION);
		} catch (InterruptedException e) {
			log.warn(e.getMessage());
		}

		log.info("########## End command  ##########");
		return lastTransaction;
	}

	/**
	 * Check if the provided currency is supported.
	 * 
	 * @param currencyCode The currency code to be checked.
	 * @return Returns true if the currency is supported, otherwise false.
	 */
	public boolean checkCurrencyInput(String currencyCode) {

		// Despite its name, a successful check also sets the ApplicationLayer currency. A null
		// code fails through the caught exception, and false is returned.
		try {
			// Numeric means anything Double.parseDouble accepts, so "1e3" or "-5" count too. Codes
			// of up to four characters go through the numeric map, and longer ones are tried as
			// names. For numeric input, true is returned once the map result has been passed to
			// setCurrencyName.
			if (isNumeric(currencyCode) && currencyCode.length() <= 4) {
				currencyCode = checkCurrencyForShort(currencyCode);

				ApplicationLayer.setCurrencyName(ApplicationLayer.numericToCurrency.get(currencyCode));
				return true;
			} else {
				currencyCode = currencyCode.toUpperCase();
				if (ApplicationLayer.currencyLookupDictionary.keySet().contains(currencyCode)) {
					ApplicationLayer.setCurrencyName(currencyCode);
					return true;
				}
			}
		} catch (Exception e) {
			if (e.getMessage() != null && !e.getMessage().isEmpty()) {
				log.error("Exception: " + e.getMessage());
			}
		} 
		log.error("Currency is not supported. Received: " + currencyCode);
		return false;
	}

	/**
	 * Set the currency to the corresponding numeric currency code in the terminal.
	 * 
	 * @param currencyCode: The currency code in numeric or shorthand form.
	 * @return void
	 */
	protected void setApplicationLayerCurrency(String currencyCode) throws ECRException {
		if (isNumeric(currencyCode)) {
			currencyCode = checkCurrencyForShort(currencyCode);
		}

		// A numeric code such as "978" becomes "0978" above and is then replaced by its name, if
		// the map has one.
		if (ApplicationLayer.numericToCurrency.containsKey(currencyCode)) {
			currencyCode = ApplicationLayer.numericToCurrency.get(currencyCode);
		}

		// Null or empty input defaults to EUR.
		if (currencyCode == null || currencyCode.isEmpty()) {
			log.debug("Currency was empty set to standard: EUR");
			currencyCode = "EUR";
		}

		// checkCurrencyInput both validates and sets the currency; an unsupported code throws an
		// ECRException.
		if (checkCurrencyInput(currencyCode) == false) {
			throw new ECRException("Currency provided is not supported, please contact: ecr@examplepay.example");
		}

		ApplicationLayer.setCurrencyName(currencyCode);
	}

	public static ArrayList<String> getCurrencyList() {
		// Returns a new list, so changing it leaves the dictionary unchanged. The order follows
		// the key set's iteration order.
		return new ArrayList<String>(ApplicationLayer.currencyLookupDictionary.keySet());
	}

	/**
	 * Checks whether the given string can be parsed as a number.
	 *
	 * @param str
	 * @return boolean
	 */
	protected static boolean isNumeric(String str) {
		// Null and empty strings are not numeric. parseDouble also accepts "NaN", "1e3" and
		// surrounding whitespace.
		if(str != null && !str.isEmpty()) {
			try {
				Double.parseDouble(str);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			return false;
		}
		
	}

	private static String checkCurrencyForShort(String currencyCode) {
		// Adds one leading zero unless the code already starts with one, and only then drops
		// spaces. "978" gives "0978", "97 8" gives "0978", and "0978" stays as it is. The input
		// must not be null.
		if (!currencyCode.startsWith("0")) {
			return new StringBuilder(currencyCode).insert(0, "0").toString().replace(" ", "");
		}

		return currencyCode;
	}

}
