/*
 * Connects an Android host to the pinpad payment service through the SDK's ApiClient and reports
 * every step as JSON. init binds the client to the service for a given Activity. The authorize,
 * cancel, reprint and pinpad-information calls then send requests whose final results arrive later
 * in the inner response handler. Most outcomes, immediate or asynchronous, are built as flat maps
 * by baseEvent and its helpers, serialized with Gson, stored as the last result under stateLock
 * and posted to the EventSink on the main thread; bringAppToForeground only returns its JSON.
 * Request methods return their STARTED or FAILED event at once, so callers must listen to the sink
 * for the final result. init must run before any request, ensureBound rebinds lazily after an
 * unbind, and dispose unbinds and drops the activity and sink.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.velretro.android.till.sdk.ApiClient;
import com.velretro.android.till.sdk.ResponseHandler;
import com.velretro.android.till.sdk.data.CancelationResult;
import com.velretro.android.till.sdk.data.GetPinpadInformationResponse;
import com.velretro.android.till.sdk.data.LineItem;
import com.velretro.android.till.sdk.data.LineItemType;
import com.velretro.android.till.sdk.data.Receipt;
import com.velretro.android.till.sdk.data.ReprintReceiptResponse;
import com.velretro.android.till.sdk.data.ResultCode;
import com.velretro.android.till.sdk.data.State;
import com.velretro.android.till.sdk.data.Tax;
import com.velretro.android.till.sdk.data.Transaction;
import com.velretro.android.till.sdk.data.TransactionProcessingBehavior;
import com.velretro.android.till.sdk.data.TransactionResponse;
import com.velretro.android.till.sdk.data.TransactionVoidResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Async bridge to the Velretro ATI pinpad service; results are published as JSON events.
 */
public class velretro_ati_impl {
	/**
	 * Receives each published event as a JSON string, always called from a runnable posted to the
	 * main looper.
	 */
	public interface EventSink {
		void onEvent(String json);
	}

	private static final String TAG = "velretro_ati_impl";
	/**
	 * Package whose presence isPinpadInstalled checks before any bind is attempted.
	 */
	private static final String PINPAD_PACKAGE = "com.velretro.android.pinpad";

	private final Gson gson = new Gson();
	/**
	 * Posting through this handler makes sink callbacks run on the main thread whatever thread
	 * calls publish.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guards only lastResultJson; the other fields are read and written without it.
	 */
	private final Object stateLock = new Object();

	private Activity activity;
	private EventSink eventSink;
	private ApiClient apiClient;
	/**
	 * Set from the result of ApiClient.bind and cleared by unbind, or when init switches to a
	 * different activity; ensureBound and init use it to avoid binding twice.
	 */
	private boolean isBound = false;
	/**
	 * Volatile so that a value written in init is seen by the response handler callbacks,
	 * whichever thread delivers them; it marks that the next compatibility or version reply should
	 * also complete init.
	 */
	private volatile boolean awaitingInitReadyReply = false;
	/**
	 * Returned by getLastResultJson until the first publish replaces it.
	 */
	private String lastResultJson = "{\"provider\":\"wallee_ati\",\"operation\":\"none\",\"state\":\"IDLE\"}";

	/**
	 * Returns the JSON of the last event it produced. With initReady false it publishes STARTED
	 * and then SUCCESSFUL and returns SUCCESSFUL. With initReady true it returns STARTED, and the
	 * final init event is published later by the handler. Every failure path publishes and returns
	 * a FAILED event.
	 */
	public String init(Activity activity, EventSink sink, boolean initReady) {
		// Fails before touching any field, so an earlier activity, sink and binding stay as they
		// were.
		if (activity == null) {
			Map<String, Object> event = errorEvent("init", "Activity is null");
			publish(event);
			return gson.toJson(event);
		}
		// A binding held by an earlier activity (e.g. before it was recreated) is released, so the
		// new one binds below and a later unbind finds it.
		if (isBound && this.activity != activity) {
			apiClient.unbind(this.activity);
			isBound = false;
		}
		// Activity and sink are stored before the install check, so that check's failure event
		// already reaches the new sink.
		this.activity = activity;
		this.eventSink = sink;
		if (!isPinpadInstalled(activity)) {
			Map<String, Object> event = errorEvent(
					"init",
					"Velretro Pinpad App (" + PINPAD_PACKAGE + ") ist nicht installiert");
			event.put("pinpadInstalled", false);
			publish(event);
			return gson.toJson(event);
		}
		if (apiClient == null) {
			// Created once and kept for the life of this object; its handler routes every service
			// reply into publish.
			apiClient = new ApiClient(new VelretroResponseHandler());
		}
		try {
			// apiClient and the binding are reused across repeated init calls with the same
			// activity, so the service is bound only once.
			if (!isBound) {
				isBound = apiClient.bind(activity);
			}
			if (!isBound) {
				Map<String, Object> event = errorEvent(
						"init",
						"bindService() fehlgeschlagen - Velretro Pinpad Service nicht erreichbar");
				event.put("bound", false);
				publish(event);
				return gson.toJson(event);
			}
			Map<String, Object> started = baseEvent("init");
			started.put("state", "STARTED");
			started.put("bound", true);
			publish(started);

			// With initReady the returned JSON is only STARTED. The final SUCCESSFUL or FAILED
			// init event arrives later from the compatibility reply in VelretroResponseHandler.
			if (initReady) {
				// Set before the request is sent, so even a reply that arrives immediately is
				// recognized as belonging to init.
				awaitingInitReadyReply = true;
				try {
					apiClient.checkApiServiceCompatibility();
				} catch (Exception ex) {
					// Cleared so that a later, unrelated compatibility reply does not emit a stray
					// init event.
					awaitingInitReadyReply = false;
					Map<String, Object> error = exceptionEvent("init", ex);
					publish(error);
					return gson.toJson(error);
				}
				return gson.toJson(started);
			}
			Map<String, Object> success = baseEvent("init");
			success.put("state", "SUCCESSFUL");
			success.put("bound", true);
			publish(success);
			return gson.toJson(success);
		} catch (Exception ex) {
			// This outer catch also covers bind throwing, and clears the pending-init flag in case
			// the inner block set it.
			awaitingInitReadyReply = false;
			Map<String, Object> error = exceptionEvent("init", ex);
			publish(error);
			return gson.toJson(error);
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent; flags of 0 request
	 * no extra package details.
	 */
	private boolean isPinpadInstalled(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(PINPAD_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException ignored) {
			return false;
		}
	}

	/**
	 * Always publishes and returns SUCCESSFUL unless the SDK unbind throws, even when nothing was
	 * bound. apiClient and activity are kept, so a later request can rebind through ensureBound.
	 * The pending-init flag is cleared, so a late compatibility reply no longer produces an init
	 * event.
	 */
	public String unbind() {
		Map<String, Object> event = baseEvent("unbind");
		try {
			if (apiClient != null && activity != null && isBound) {
				apiClient.unbind(activity);
			}
			isBound = false;
			awaitingInitReadyReply = false;
			event.put("state", "SUCCESSFUL");
		} catch (Exception ex) {
			event = exceptionEvent("unbind", ex);
		}
		publish(event);
		return gson.toJson(event);
	}

	/**
	 * Call this last. After it, ensureBound fails because activity is null, and a new init is
	 * needed. The unbind event reaches the sink only if its posted runnable runs before eventSink
	 * is cleared here, because publish reads the sink at run time.
	 */
	public void dispose() {
		try {
			unbind();
		} catch (Exception ex) {
			Log.w(TAG, "dispose: unbind failed", ex);
		}
		this.eventSink = null;
		this.activity = null;
	}

	/**
	 * Returns the JSON of the most recently published event, whether it succeeded or failed; the
	 * lock pairs with the write in publish.
	 */
	public String getLastResultJson() {
		synchronized (stateLock) {
			return lastResultJson;
		}
	}

	/**
	 * Builds a Transaction from the payload and sends it. STARTED only means the request was
	 * handed to the SDK; the outcome comes through authorizeTransactionReply. Errors thrown while
	 * building the transaction or sending it are returned as FAILED events carrying exceptionType.
	 */
	public String authorizeTransaction(Map<String, Object> payload) {
		if (!ensureBound("authorize")) {
			Map<String, Object> event = errorEvent("authorize", "Velretro ATI is not bound. Call VelretroAtiInit first.");
			publish(event);
			return gson.toJson(event);
		}
		try {
			Transaction transaction = buildTransaction(payload);
			apiClient.authorizeTransaction(transaction);
			Map<String, Object> started = baseEvent("authorize");
			started.put("state", "STARTED");
			publish(started);
			return gson.toJson(started);
		} catch (Exception ex) {
			Map<String, Object> error = exceptionEvent("authorize", ex);
			publish(error);
			return gson.toJson(error);
		}
	}

	/**
	 * Asks the service to cancel its last transaction operation; the outcome arrives in
	 * cancelLastTransactionOperationReply as a separate event.
	 */
	public String cancelLastTransactionOperation() {
		if (!ensureBound("cancelLastTransactionOperation")) {
			Map<String, Object> event = errorEvent(
					"cancelLastTransactionOperation",
					"Velretro ATI is not bound. Call VelretroAtiInit first.");
			publish(event);
			return gson.toJson(event);
		}
		try {
			apiClient.cancelLastTransactionOperation();
			Map<String, Object> started = baseEvent("cancelLastTransactionOperation");
			started.put("state", "STARTED");
			publish(started);
			return gson.toJson(started);
		} catch (Exception ex) {
			Map<String, Object> error = exceptionEvent("cancelLastTransactionOperation", ex);
			publish(error);
			return gson.toJson(error);
		}
	}

	/**
	 * Requests a receipt reprint; receipts and the last results arrive later in
	 * executeReprintReceipt.
	 */
	public String reprintReceipt() {
		if (!ensureBound("reprintReceipt")) {
			Map<String, Object> event = errorEvent("reprintReceipt", "Velretro ATI is not bound. Call VelretroAtiInit first.");
			publish(event);
			return gson.toJson(event);
		}
		try {
			apiClient.reprintReceipt();
			Map<String, Object> started = baseEvent("reprintReceipt");
			started.put("state", "STARTED");
			publish(started);
			return gson.toJson(started);
		} catch (Exception ex) {
			Map<String, Object> error = exceptionEvent("reprintReceipt", ex);
			publish(error);
			return gson.toJson(error);
		}
	}

	/**
	 * Relaunches this host app's own launch activity. REORDER_TO_FRONT brings an existing instance
	 * forward instead of stacking a new one, and NEW_TASK allows the start outside an existing
	 * task. The result is only returned, so neither lastResultJson nor the sink sees it.
	 */
	public String bringAppToForeground() {
		Map<String, Object> event = baseEvent("bringAppToForeground");
		try {
			if (activity == null) {
				event.put("state", "FAILED");
				event.put("error", "Activity is null");
				return gson.toJson(event);
			}
			Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
			if (launchIntent == null) {
				event.put("state", "FAILED");
				event.put("error", "Launch intent not found");
				return gson.toJson(event);
			}
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(launchIntent);
			event.put("state", "SUCCESSFUL");
		} catch (Exception ex) {
			event.put("state", "FAILED");
			event.put("error", ex.getMessage() != null ? ex.getMessage() : ex.toString());
		}
		return gson.toJson(event);
	}

	/**
	 * Requests terminal and merchant details; the reply is handled by
	 * executeGetConfigInfoResponse.
	 */
	public String getPinpadInformation() {
		if (!ensureBound("getPinpadInformation")) {
			Map<String, Object> event = errorEvent(
					"getPinpadInformation",
					"Velretro ATI is not bound. Call VelretroAtiInit first.");
			publish(event);
			return gson.toJson(event);
		}
		try {
			apiClient.getPinPadInformation();
			Map<String, Object> started = baseEvent("getPinpadInformation");
			started.put("state", "STARTED");
			publish(started);
			return gson.toJson(started);
		} catch (Exception ex) {
			Map<String, Object> error = exceptionEvent("getPinpadInformation", ex);
			publish(error);
			return gson.toJson(error);
		}
	}

	/**
	 * Returns false when init never got as far as creating the client, or after dispose nulled the
	 * activity. Otherwise, if the binding was dropped, it tries bind once more and logs a throw.
	 * Callers publish the failure themselves.
	 */
	private boolean ensureBound(String op) {
		if (apiClient == null || activity == null) {
			Log.w(TAG, op + ": ApiClient/activity not initialized");
			return false;
		}
		if (!isBound) {
			try {
				isBound = apiClient.bind(activity);
			} catch (Exception ex) {
				Log.e(TAG, op + ": bind failed", ex);
			}
		}
		return isBound;
	}

	/**
	 * A null payload counts as empty, which yields one line item named Payment for 0.00 CHF with
	 * COMPLETE_IMMEDIATELY behaviour.
	 */
	private Transaction buildTransaction(Map<String, Object> payload) {
		Map<String, Object> data = payload != null ? payload : new HashMap<String, Object>();
		String currencyCode = asString(data.get("currency"), "CHF");
		Currency currency;
		// Currency.getInstance throws for a code it does not recognize; such codes fall back to
		// CHF rather than failing the request.
		try {
			currency = Currency.getInstance(currencyCode);
		} catch (Exception ignored) {
			currency = Currency.getInstance("CHF");
		}

		// Line items are built before the builder because the Transaction.Builder constructor
		// takes the list.
		List<LineItem> lineItems = buildLineItems(data.get("lineItems"), currency, data);
		Transaction.Builder builder = new Transaction.Builder(lineItems)
				.setCurrency(currency)
				.setTransactionProcessingBehavior(parseProcessingBehavior(data.get("transactionProcessingBehavior")));

		// Optional fields are set only when present and non-empty, because asString maps an empty
		// string to the null fallback; otherwise the builder's defaults stay in place.
		String merchantReference = asString(data.get("merchantReference"), null);
		if (merchantReference != null) builder.setMerchantReference(merchantReference);
		String invoiceReference = asString(data.get("invoiceReference"), null);
		if (invoiceReference != null) builder.setInvoiceReference(invoiceReference);
		String customerId = asString(data.get("customerId"), null);
		if (customerId != null) builder.setCustomerId(customerId);
		String customText = asString(data.get("customText"), null);
		if (customText != null) builder.setCustomText(customText);
		String language = asString(data.get("language"), null);
		if (language != null) builder.setLanguage(language);
		// Accepts a Boolean or the text true, false, 1 or 0; any other value leaves the flag
		// unset.
		Boolean generatePanToken = asBoolean(data.get("generatePanToken"), null);
		if (generatePanToken != null) builder.setGeneratePanToken(generatePanToken);
		// Numbers are truncated by intValue, so 12.9 becomes 12; text must be a plain integer or
		// the field is skipped.
		Integer transactionSyncNumber = asInteger(data.get("transactionSyncNumber"), null);
		if (transactionSyncNumber != null) builder.setTransactionSyncNumber(transactionSyncNumber);
		String transactionRefNumber = asString(data.get("transactionRefNumber"), null);
		if (transactionRefNumber != null) builder.setTransactionRefNumber(transactionRefNumber);
		Boolean showTrxResultScreens = asBoolean(data.get("showTrxResultScreens"), null);
		if (showTrxResultScreens != null) builder.setShowTrxResultScreens(showTrxResultScreens);

		// Keys and values are stringified for the SDK; entries with a null key or value are
		// skipped, and a non-map value is ignored entirely.
		Object metaDataObj = data.get("metaData");
		if (metaDataObj instanceof Map) {
			Map<?, ?> metaData = (Map<?, ?>) metaDataObj;
			for (Map.Entry<?, ?> entry : metaData.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) continue;
				builder.putMetaData(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
		return builder.build();
	}

	@SuppressWarnings("unchecked")
	private List<LineItem> buildLineItems(Object rawLineItems, Currency currency, Map<String, Object> root) {
		if (rawLineItems instanceof List) {
			List<?> lineItems = (List<?>) rawLineItems;
			if (!lineItems.isEmpty()) {
				List<LineItem> out = new ArrayList<LineItem>();
				int idx = 0;
				for (Object row : lineItems) {
					if (!(row instanceof Map)) continue;
					Map<?, ?> item = (Map<?, ?>) row;
					// Counts only map rows, so default ids run item-1, item-2 over those rows even
					// when non-map entries sit between them.
					idx++;
					String id = asString(item.get("id"), "item-" + idx);
					BigDecimal amount = parseLineItemAmount(item, currency);
					// An item with no usable amount is sent as zero rather than dropped.
					if (amount == null) amount = BigDecimal.ZERO;
					LineItem.Builder liBuilder = new LineItem.Builder(id, amount);
					String sku = asString(item.get("sku"), null);
					if (sku != null) liBuilder.setSku(sku);
					String name = asString(item.get("name"), null);
					if (name != null) liBuilder.setName(name);
					BigDecimal quantity = asBigDecimal(item.get("quantity"), null);
					if (quantity != null) liBuilder.setQuantity(quantity);
					// Type is always set, with PRODUCT for missing or unknown values.
					LineItemType type = parseLineItemType(asString(item.get("type"), null));
					liBuilder.setType(type);
					BigDecimal discount = asBigDecimal(item.get("discountIncludingTax"), null);
					if (discount != null) liBuilder.setDiscountIncludingTax(discount);

					Object taxesObj = item.get("taxes");
					if (taxesObj instanceof List) {
						List<?> taxes = (List<?>) taxesObj;
						for (Object taxObj : taxes) {
							if (!(taxObj instanceof Map)) continue;
							Map<?, ?> tax = (Map<?, ?>) taxObj;
							String taxName = asString(tax.get("name"), null);
							BigDecimal taxRate = asBigDecimal(tax.get("rate"), null);
							// A tax is added only when both its name and its rate parse; otherwise
							// it is silently left out.
							if (taxName != null && taxRate != null) {
								liBuilder.addTax(taxName, taxRate);
							}
						}
					}
					out.add(liBuilder.build());
				}
				if (!out.isEmpty()) return out;
			}
		}

		// No usable line items: fall back to a single item built from the minor-unit amount
		Integer amountMinor = asInteger(root.get("amountMinor"), asInteger(root.get("amount"), 0));
		// Minor units become a decimal using the currency's fraction digits: 1250 in CHF (2
		// digits) gives 12.50. Pseudo-currencies report -1 digits, which Math.max turns into scale
		// 0.
		BigDecimal amount = BigDecimal.valueOf(amountMinor, Math.max(currency.getDefaultFractionDigits(), 0));
		String lineName = asString(root.get("lineItemName"), "Payment");
		// ListBuilder starts the list with this one item, and getCurrent returns that item's
		// builder so the name can be set.
		LineItem.ListBuilder builder = new LineItem.ListBuilder("item-1", amount);
		builder.getCurrent().setName(lineName);
		return builder.build();
	}

	/**
	 * totalAmountIncludingTax is taken as a major-unit amount unchanged, so 12.5 stays 12.5.
	 * amountMinor and amount are minor units and are scaled, so 1250 becomes 12.50. It returns
	 * null when none of the three keys is present.
	 */
	private BigDecimal parseLineItemAmount(Map<?, ?> item, Currency currency) {
		BigDecimal totalIncludingTax = asBigDecimal(item.get("totalAmountIncludingTax"), null);
		if (totalIncludingTax != null) return totalIncludingTax;
		Integer minor = asInteger(item.get("amountMinor"), null);
		if (minor == null) minor = asInteger(item.get("amount"), null);
		if (minor == null) return null;
		return BigDecimal.valueOf(minor, Math.max(currency.getDefaultFractionDigits(), 0));
	}

	/**
	 * Accepts behaviour names in any case, or the digits 0 to 3. Values are stringified first, so
	 * an Integer 1 maps to RESERVE while a Double 1.0 becomes "1.0" and falls to
	 * COMPLETE_IMMEDIATELY, as does anything missing or unknown.
	 */
	private TransactionProcessingBehavior parseProcessingBehavior(Object raw) {
		String value = asString(raw, "COMPLETE_IMMEDIATELY");
		if (value == null) return TransactionProcessingBehavior.COMPLETE_IMMEDIATELY;
		switch (value.trim().toUpperCase()) {
			case "RESERVE":
			case "1":
				return TransactionProcessingBehavior.RESERVE;
			case "COMPLETE_DEFERRED":
			case "2":
				return TransactionProcessingBehavior.COMPLETE_DEFERRED;
			case "ADJUST_RESERVATION":
			case "3":
				return TransactionProcessingBehavior.ADJUST_RESERVATION;
			case "COMPLETE_IMMEDIATELY":
			case "0":
			default:
				return TransactionProcessingBehavior.COMPLETE_IMMEDIATELY;
		}
	}

	/**
	 * Names are matched without regard to case or surrounding spaces; a null or unrecognized value
	 * yields PRODUCT.
	 */
	private LineItemType parseLineItemType(String raw) {
		if (raw == null) return LineItemType.PRODUCT;
		switch (raw.trim().toUpperCase()) {
			case "PRODUCT":
				return LineItemType.PRODUCT;
			case "SHIPPING":
				return LineItemType.SHIPPING;
			case "FEE":
				return LineItemType.FEE;
			default:
				return LineItemType.PRODUCT;
		}
	}

	/**
	 * Serializes once, so the stored last result and the delivered event are the same string.
	 */
	private void publish(Map<String, Object> payload) {
		final String json = gson.toJson(payload);
		synchronized (stateLock) {
			lastResultJson = json;
		}
		// With no sink, the event is still recorded as the last result.
		if (eventSink == null) return;
		mainHandler.post(() -> {
			try {
				// The sink is read again when the runnable runs, so a dispose between posting and
				// running drops the event.
				EventSink sink = eventSink;
				if (sink != null) sink.onEvent(json);
			} catch (Exception e) {
				// Sink exceptions are logged here so that they do not propagate out of the main
				// looper.
				Log.e(TAG, "Failed to emit event", e);
			}
		});
	}

	/**
	 * Every event shares these three keys, with the timestamp in epoch milliseconds; callers add
	 * state and the other details.
	 */
	private Map<String, Object> baseEvent(String operation) {
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("provider", "velretro_ati");
		out.put("operation", operation);
		out.put("timestamp", System.currentTimeMillis());
		return out;
	}

	private Map<String, Object> errorEvent(String operation, String error) {
		Map<String, Object> out = baseEvent(operation);
		out.put("state", "FAILED");
		out.put("error", error);
		return out;
	}

	/**
	 * Falls back to toString when the message is null, so the error text is never null;
	 * exceptionType holds the simple class name.
	 */
	private Map<String, Object> exceptionEvent(String operation, Exception ex) {
		String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		Map<String, Object> out = errorEvent(operation, message);
		out.put("exceptionType", ex.getClass().getSimpleName());
		return out;
	}

	/**
	 * Copies the SDK State name as given and reports FAILED when the state is null. resultCode
	 * becomes a nested code and description map, or null.
	 */
	private Map<String, Object> apiResultEvent(String operation, State state, ResultCode resultCode) {
		Map<String, Object> out = baseEvent(operation);
		out.put("state", state != null ? state.name() : "FAILED");
		out.put("resultCode", mapResultCode(resultCode));
		return out;
	}

	private Map<String, Object> mapResultCode(ResultCode resultCode) {
		if (resultCode == null) return null;
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("code", resultCode.getCode());
		out.put("description", resultCode.getDescription());
		return out;
	}

	/**
	 * A null list yields an empty list, so the receipts key always serializes as an array.
	 */
	private List<Map<String, Object>> mapReceipts(List<Receipt> receipts) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (receipts == null) return out;
		for (Receipt receipt : receipts) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("content", receipt.getContent());
			item.put("receiptType", receipt.getReceiptType() != null ? receipt.getReceiptType().name() : null);
			item.put("receiptFormat", receipt.getReceiptFormat() != null ? receipt.getReceiptFormat().name() : null);
			out.add(item);
		}
		return out;
	}

	/**
	 * Labels the event authorize even when it is nested as lastTrx inside a reprint reply. A null
	 * response yields null, so the caller decides between an error event and a null field.
	 */
	private Map<String, Object> mapTransactionResponse(TransactionResponse response) {
		if (response == null) return null;
		Map<String, Object> out = apiResultEvent("authorize", response.getState(), response.getResultCode());
		out.put("authorizationCode", response.getAuthorizationCode());
		out.put("authorizationResponseCode", response.getAuthorizationResponseCode());
		out.put("transactionResult", response.getTransactionResult());
		out.put("terminalId", response.getTerminalId());
		out.put("sequenceCount", response.getSequenceCount());
		out.put("transactionTime", response.getTransactionTime());
		out.put("reserveReference", response.getReserveReference());
		out.put("acquirerId", response.getAcquirerId());
		out.put("cardNumber", response.getCardNumber());
		out.put("cardIssuingCountry", response.getCardIssuingCountry());
		out.put("cardAppLabel", response.getCardAppLabel());
		out.put("cardAppId", response.getCardAppId());
		out.put("amountTip", response.getAmountTip());
		out.put("panToken", response.getPanToken());
		out.put("merchantReference", response.getMerchantReference());
		out.put("paymentEntryMethod", response.getPaymentEntryMethod() != null ? response.getPaymentEntryMethod().name() : null);
		out.put("transactionSyncNumber", response.getTransactionSyncNumber());
		out.put("receipts", mapReceipts(response.getReceipts()));
		out.put("transaction", mapTransaction(response.getTransaction()));
		return out;
	}

	/**
	 * Labels the event cancelLastTransactionOperation; it is used both for the direct cancel reply
	 * and for the reprint reply's lastRev.
	 */
	private Map<String, Object> mapCancelationResult(CancelationResult result) {
		if (result == null) return null;
		Map<String, Object> out = apiResultEvent("cancelLastTransactionOperation", result.getState(), result.getResultCode());
		out.put("terminalId", result.getTerminalId());
		out.put("sequenceCount", result.getSequenceCount());
		out.put("cancelledSequenceCount", result.getCancelledSequenceCount());
		out.put("transactionAmount", result.getTransactionAmount());
		out.put("transactionCurrency", result.getTransactionCurrency());
		out.put("acquirerId", result.getAcquirerId());
		out.put("cardNumber", result.getCardNumber());
		out.put("cardSeqNumber", result.getCardSeqNumber());
		out.put("cardExpDate", result.getCardExpDate());
		out.put("cardAppLabel", result.getCardAppLabel());
		out.put("cardAppId", result.getCardAppId());
		out.put("transactionTime", result.getTransactionTime());
		out.put("receipts", mapReceipts(result.getReceipts()));
		return out;
	}

	/**
	 * Called only for the reprint reply's lastCancelRes, under the operation label
	 * voidTransaction.
	 */
	private Map<String, Object> mapTransactionVoidResponse(TransactionVoidResponse response) {
		if (response == null) return null;
		Map<String, Object> out = apiResultEvent("voidTransaction", response.getState(), response.getResultCode());
		out.put("terminalId", response.getTerminalId());
		out.put("sequenceCount", response.getSequenceCount());
		out.put("transactionTime", response.getTransactionTime());
		out.put("acquirerId", response.getAcquirerId());
		out.put("transactionRefNumber", response.getTransactionRefNumber());
		out.put("amountAuth", response.getAmountAuth());
		out.put("amountAuthCurr", response.getAmountAuthCurr());
		out.put("receipts", mapReceipts(response.getReceipts()));
		return out;
	}

	/**
	 * Amounts are written with toPlainString, so they keep exact digits without exponent notation;
	 * for example, 1E+1 is written as "10".
	 */
	private Map<String, Object> mapTransaction(Transaction transaction) {
		if (transaction == null) return null;
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("currency", transaction.getCurrency() != null ? transaction.getCurrency().getCurrencyCode() : null);
		out.put("merchantReference", transaction.getMerchantReference());
		out.put("invoiceReference", transaction.getInvoiceReference());
		out.put("customerId", transaction.getCustomerId());
		out.put("customerEmailAddress", transaction.getCustomerEmailAddress());
		out.put("customText", transaction.getCustomText());
		out.put("language", transaction.getLanguage());
		out.put("transactionSyncNumber", transaction.getTransactionSyncNumber());
		out.put("transactionRefNumber", transaction.getTransactionRefNumber());
		out.put("generatePanToken", transaction.getGeneratePanToken());
		out.put("showTrxResultScreens", transaction.getShowTrxResultScreens());
		out.put("totalAmountIncludingTax", transaction.getTotalAmountIncludingTax() != null ? transaction.getTotalAmountIncludingTax().toPlainString() : null);
		out.put("lineItems", mapLineItems(transaction.getLineItems()));
		return out;
	}

	private List<Map<String, Object>> mapLineItems(List<LineItem> lineItems) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (lineItems == null) return out;
		for (LineItem item : lineItems) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("id", item.getId());
			row.put("sku", item.getSku());
			row.put("name", item.getName());
			row.put("quantity", item.getQuantity() != null ? item.getQuantity().toPlainString() : null);
			row.put("type", item.getType() != null ? item.getType().name() : null);
			row.put("totalAmountIncludingTax", item.getTotalAmountIncludingTax() != null ? item.getTotalAmountIncludingTax().toPlainString() : null);
			row.put("unitPriceIncludingTax", item.getUnitPriceIncludingTax() != null ? item.getUnitPriceIncludingTax().toPlainString() : null);
			row.put("taxes", mapTaxes(item.getTaxes()));
			out.add(row);
		}
		return out;
	}

	/**
	 * The tax title is written under "name", the same key buildLineItems reads for input taxes.
	 */
	private List<Map<String, Object>> mapTaxes(Iterable<Tax> taxes) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (taxes == null) return out;
		for (Tax tax : taxes) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("name", tax.getTitle());
			row.put("rate", tax.getRate() != null ? tax.getRate().toPlainString() : null);
			out.add(row);
		}
		return out;
	}

	/**
	 * Any non-null object is stringified, so 42 becomes "42". Only the exact empty string maps to
	 * the fallback; whitespace-only text is kept.
	 */
	private String asString(Object value, String fallback) {
		if (value == null) return fallback;
		String s = String.valueOf(value);
		return s.isEmpty() ? fallback : s;
	}

	/**
	 * Numbers are truncated toward zero by intValue. Text must parse as a plain integer, so "12.5"
	 * returns the fallback.
	 */
	private Integer asInteger(Object value, Integer fallback) {
		if (value == null) return fallback;
		try {
			if (value instanceof Number) return ((Number) value).intValue();
			return Integer.parseInt(String.valueOf(value));
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Booleans pass through unchanged. Text is trimmed and lower-cased, so " TRUE " gives true;
	 * unrecognized text returns the fallback.
	 */
	private Boolean asBoolean(Object value, Boolean fallback) {
		if (value == null) return fallback;
		if (value instanceof Boolean) return (Boolean) value;
		String normalized = String.valueOf(value).trim().toLowerCase();
		if ("true".equals(normalized) || "1".equals(normalized)) return true;
		if ("false".equals(normalized) || "0".equals(normalized)) return false;
		return fallback;
	}

	/**
	 * Non-BigDecimal numbers go through doubleValue and BigDecimal.valueOf, which uses the
	 * double's shortest decimal form, so 0.1 yields 0.1 rather than its binary expansion.
	 * Unparseable text returns the fallback.
	 */
	private BigDecimal asBigDecimal(Object value, BigDecimal fallback) {
		if (value == null) return fallback;
		try {
			if (value instanceof BigDecimal) return (BigDecimal) value;
			if (value instanceof Number) return BigDecimal.valueOf(((Number) value).doubleValue());
			return new BigDecimal(String.valueOf(value));
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Receives the service replies for the client created in init, maps each one into an event map
	 * and publishes it.
	 */
	private final class VelretroResponseHandler extends ResponseHandler {
		@Override
		public void checkApiServiceCompatibilityReply(Boolean compatible, String apiServiceVersion) {
			Map<String, Object> event = baseEvent("checkApiServiceCompatibility");
			event.put("state", Boolean.TRUE.equals(compatible) ? "SUCCESSFUL" : "FAILED");
			event.put("isCompatible", compatible);
			event.put("apiServiceVersion", apiServiceVersion);
			publish(event);

			if (awaitingInitReadyReply) {
				awaitingInitReadyReply = false;
				Map<String, Object> initEvent = baseEvent("init");
				initEvent.put("state", Boolean.TRUE.equals(compatible) ? "SUCCESSFUL" : "FAILED");
				initEvent.put("bound", true);
				initEvent.put("isCompatible", compatible);
				initEvent.put("apiServiceVersion", apiServiceVersion);
				if (!Boolean.TRUE.equals(compatible)) {
					initEvent.put("error", "SDK ist mit Pinpad-Service nicht kompatibel (service version: " + apiServiceVersion + ")");
				}
				publish(initEvent);
			}
		}

		@Override
		public void serviceApiSdkVersionNotSupportedReply(String sdkVersion) {
			String msg = sdkVersion != null ? sdkVersion : "SDK version not supported";
			Map<String, Object> event = errorEvent("sdkVersionNotSupported", msg);
			publish(event);

			if (awaitingInitReadyReply) {
				awaitingInitReadyReply = false;
				Map<String, Object> initEvent = errorEvent("init", msg);
				initEvent.put("bound", true);
				initEvent.put("isCompatible", false);
				publish(initEvent);
			}
		}

		@Override
		public void authorizeTransactionReply(TransactionResponse transactionResponse) {
			// A null response is replaced by an explicit FAILED event, so the caller still
			// receives a final authorize result.
			Map<String, Object> event = mapTransactionResponse(transactionResponse);
			if (event == null) event = errorEvent("authorize", "Empty authorize response");
			publish(event);
		}

		@Override
		public void cancelLastTransactionOperationReply(CancelationResult cancelationResult) {
			// A null cancel result is likewise replaced by a FAILED event rather than publishing
			// nothing.
			Map<String, Object> event = mapCancelationResult(cancelationResult);
			if (event == null) event = errorEvent("cancelLastTransactionOperation", "Empty cancel response");
			publish(event);
		}

		@Override
		public void executeGetConfigInfoResponse(GetPinpadInformationResponse getPinpadInformationResponse) {
			// The spaceId key is filled from getSpaceID; the other fields are copied under their
			// getter names.
			Map<String, Object> event = apiResultEvent(
					"getPinpadInformation",
					getPinpadInformationResponse.getState(),
					getPinpadInformationResponse.getResultCode());
			event.put("terminalId", getPinpadInformationResponse.getTerminalId());
			event.put("serialNumber", getPinpadInformationResponse.getSerialNumber());
			event.put("merchantId", getPinpadInformationResponse.getMerchantId());
			event.put("merchantName", getPinpadInformationResponse.getMerchantName());
			event.put("spaceId", getPinpadInformationResponse.getSpaceID());
			publish(event);
		}

		@Override
		public void executeReprintReceipt(ReprintReceiptResponse reprintReceiptResponse) {
			Map<String, Object> event = apiResultEvent(
					"reprintReceipt",
					reprintReceiptResponse.getState(),
					reprintReceiptResponse.getResultCode());
			event.put("receipts", mapReceipts(reprintReceiptResponse.getReceipts()));
			event.put("lastTrx", mapTransactionResponse(reprintReceiptResponse.getLastTrx()));
			event.put("lastRev", mapCancelationResult(reprintReceiptResponse.getLastRev()));
			event.put("lastCancelRes", mapTransactionVoidResponse(reprintReceiptResponse.getLastCancelRes()));
			publish(event);
		}
	}
}
