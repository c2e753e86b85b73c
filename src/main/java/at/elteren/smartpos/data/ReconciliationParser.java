/*
 * Parses the JSON object that follows "RECON_DATA=" in the terminal's extra data and returns it as
 * a JSON string with readable keys. Each per-brand CBD entry is mapped into cardtypeData, and the
 * summary sums are copied to the top level. The reconciliation trace number and the first and last
 * receipt numbers are also copied. Amounts become decimals through int2float. A missing marker, no
 * match or unparseable JSON yields null.
 */
package at.elteren.smartpos.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReconciliationParser {

	static String parse(String rawData) {
		if (rawData.contains("RECON_DATA=")) {
			// The greedy group captures up to the last "}" on the line, and "." does not cross
			// line breaks, so the object must be on one line. The outer braces are restored before
			// the text is parsed.
			Pattern p = Pattern.compile("RECON_DATA=\\{(.+)\\}");
			Matcher m = p.matcher(rawData);
			if (m.find()) {
				String match = m.group(1);
				if (match != null && !match.isEmpty()) {
					match = "{" + match + "}";
					try {
						JSONObject input = new JSONObject(match);
						JSONObject data = new JSONObject();

						JSONArray cardtypeData = new JSONArray();
						if (input.has("CBD")) {
							JSONArray array = input.getJSONArray("CBD");
							for (int j = 0; j < array.length(); j++) {
								JSONObject o = (JSONObject) array.get(j);
								JSONObject obj = new JSONObject();
								if (o.has("CB")) {
									// The colon-separated CB value gives the provider name first.
									// A second part, present only when there are exactly two
									// parts, becomes cardAID; otherwise an empty cardID is stored.
									String[] cb = ((String) o.get("CB")).split(":");
									if (cb.length > 0) {
										obj.put("cardProviderName", cb[0]);
									}
									if (cb.length == 2) {
										obj.put("cardAID", cb[1]);
									}
									else {
										obj.put("cardID", "");
									}
								}
								if (o.has("DC")) {
									obj.put("numberOfDebit", ((Integer) o.get("DC")).intValue());
								}
								if (o.has("DA")) {
									obj.put("debitAmount", int2float((Integer) o.get("DA")));
								}
								if (o.has("TA")) {
									obj.put("tip", int2float((Integer) o.get("TA")));
								}
								if (o.has("DT")) {
									obj.put("debitTotal", int2float((Integer) o.get("DT")));
								}
								if (o.has("CC")) {
									obj.put("numberOfCredit", ((Integer) o.get("CC")).intValue());
								}
								if (o.has("CT")) {
									obj.put("creditTotal", int2float((Integer) o.get("CT")));
								}
								cardtypeData.put(obj);
							}
						}
						data.put("cardtypeData", cardtypeData);

						if (input.has("DCS")) {
							data.put("numberOfDebitSum", ((Integer) input.get("DCS")).intValue());
						}
						if (input.has("DAS")) {
							data.put("debitAmountSum", int2float((Integer) input.get("DAS")));
						}
						if (input.has("TAS")) {
							data.put("tipSum", int2float((Integer) input.get("TAS")));
						}
						if (input.has("DTS")) {
							data.put("debitSum", int2float((Integer) input.get("DTS")));
						}
						if (input.has("CCS")) {
							data.put("numberOfCreditSum", ((Integer) input.get("CCS")).intValue());
						}
						if (input.has("CTS")) {
							data.put("creditAmountSum", int2float((Integer) input.get("CTS")));
						}
						// RTN, FRN and TRN are copied as plain ints without int2float scaling,
						// unlike the amount keys above.
						if (input.has("RTN")) {
							data.put("reconciliationTraceNum", ((Integer) input.get("RTN")).intValue());
						}
						if (input.has("FRN")) {
							data.put("fromReceiptNumber", ((Integer) input.get("FRN")).intValue());
						}
						if (input.has("TRN")) {
							data.put("toReceiptNumber", ((Integer) input.get("TRN")).intValue());
						}

						return data.toString();
					}
					catch (JSONException e) {
						// return null
					}
				}
			}
		}
		return null;
	}

	/**
	 * Inserts a decimal point before the last two digits, so 999 gives 9.99 and 7 gives 0.07.
	 */
	private static Double int2float(int integer) {
		String intString = Integer.toString(integer);
		String floatString;

		switch (intString.length()) {
			case 0:
				floatString = "0.00";
				break;
			case 1:
				floatString = "0.0" + intString;
				break;
			case 2:
				floatString = "0." + intString;
				break;
			default:
				floatString = intString.substring(0, intString.length() - 2) + "." + intString.substring(intString.length() - 2);
				break;
		}

		return Double.valueOf(floatString);
	}
}
