// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.i18n.api.model.TelephoneParseResult;

/** Phone numbers: "+86-13800000000", "+86 138...", or digits alone (spaces and dashes are ignored). */
public class I18nServiceHelper {
    private static final Pattern PHONE = Pattern.compile("(\\+\\d{1,3})?(\\d+)");

    private I18nServiceHelper() {
    }

    /** Unsuccessful when the text is not an optional "+code" followed by digits. */
    public static TelephoneParseResult parseTelephone(String phone) {
        Matcher matcher = PHONE.matcher(phone == null ? "" : phone.replaceAll("[\\s-]", ""));
        if (!matcher.matches()) {
            return new TelephoneParseResult(false, null, new ArrayList<>());
        }
        List<String> countries = new ArrayList<>();
        if (matcher.group(1) != null) {
            countries.add(matcher.group(1));
        }
        return new TelephoneParseResult(true, matcher.group(2), countries);
    }

    /** code "true" when the digits are a phone number's length (5 to 15 digits), else "false". */
    public static Map<String, String> verifyTelephoneNumberFormat(String telephone, String[] countries) {
        Map<String, String> result = new HashMap<>();
        result.put("code", String.valueOf(telephone != null && telephone.matches("\\d{5,15}")));
        return result;
    }
}
