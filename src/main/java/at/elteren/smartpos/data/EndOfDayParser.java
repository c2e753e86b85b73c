/*
 * Takes the JSON object that follows "EOD_DATA=" in the terminal's extra data and rebuilds it as a
 * JSON string with descriptive keys. Each per-card-brand entry in the CBD array becomes an object
 * in cardtypeData. The summary keys are copied to the top level, with amounts turned from integers
 * into decimals by int2float. The result is null when the marker or a match is missing or the JSON
 * cannot be parsed.
 */
package at.elteren.smartpos.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndOfDayParser {

	static String parse(String rawData) {
		if (rawData.contains("EOD_DATA=")) {
			// The greedy group runs to the last "}" on the line, and "." stops at line breaks, so
			// the object must sit on one line. The braces consumed by the pattern are added back
			// before parsing.
			Pattern p = Pattern.compile("EOD_DATA=\\{(.+)\\}");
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
									// CB holds a name and an optional second part separated by a
									// colon. With exactly two parts the second goes to cardAID;
									// otherwise an empty cardID is stored.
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
	 * Treats the integer as having two implied decimal places by inserting a point before the last
	 * two digits: 1234 gives 12.34, 42 gives 0.42 and 5 gives 0.05.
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
