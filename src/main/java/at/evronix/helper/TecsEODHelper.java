/*
 * Parses a flattened JSON-like string of per-card-brand end-of-day totals into a list of
 * DetailedEODData entries. It unescapes and removes quotes, cuts a fixed wrapper, splits objects
 * on "},{" and pairs on commas and colons, then fills each entry from recognized keys, converting
 * amounts through Helper.BCDAmountToDouble.
 */
package at.evronix.helper;

import at.evronix.pos.ecr.tecs.DetailedEODData;
import at.evronix.pos.ecr.zvt.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TecsEODHelper {

    public static List<DetailedEODData> parseDetailedTecsEODJson(String json) {

        List<DetailedEODData> res = new ArrayList<>();

        // clean
        json = json.replace("&quot;", "\"");
        // Quotes are dropped so keys and values become bare tokens for the comma and colon splits
        // below.
        json = json.replace("\"", "").trim();

        try {
            // Input without the prefix, or of 13 characters or fewer, yields an empty list.
            if (json.startsWith("{CBD:") && json.length() > 13) {
                // Drops seven leading and three trailing characters: "{CBD:[{CB:X}]}" (length 14)
                // becomes substring(7, 11), "CB:X".
                json = json.substring(7, json.length() - 3);

                // Removing empty lines (if any)
                json = json.replaceAll("(?m)^[ \t]*\r?\n", "");

                // Quoted because braces are regex metacharacters; each object becomes one entry.
                String[] items = json.split(Pattern.quote("},{"));

                for (String i : items) {
                    DetailedEODData entry = new DetailedEODData();
                    String[] tags = i.split(",");

                    for (String s : tags) {
                        // Keys are matched case-insensitively and unknown keys are ignored; a tag
                        // without a colon throws on t[1].
                        String[] t = s.split(":");
                        switch (t[0].trim().toUpperCase()) {
                            case "CB":
                                entry.setCardBrand(t[1]);
                                break;
                            case "CC":
                                entry.setDebitCount(Integer.parseInt(t[1]));
                                break;
                            case "CT":
                                entry.setDebitTotal(Helper.BCDAmountToDouble(t[1]));
                                break;
                            case "DC":
                                entry.setCreditCount(Integer.parseInt(t[1]));
                                break;
                            case "DT":
                                entry.setCreditTotal(Helper.BCDAmountToDouble(t[1]));
                                break;
                            case "DA":
                                entry.setCreditAmount(Helper.BCDAmountToDouble(t[1]));
                                break;
                            case "TA":
                                entry.setTipAmount(Helper.BCDAmountToDouble(t[1]));
                                break;
                        }
                    }

                    res.add(entry);
                }
            }
        } catch (Exception e) {
            // Any failure discards entries already parsed.
            return new ArrayList<>();
        }

        return res;
    }
}
