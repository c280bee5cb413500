// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.i18n.api.model;

import java.util.List;

/** A phone number split into its calling code ("+86", none when not given) and its own digits. */
public class TelephoneParseResult {
    private final boolean success;
    private final String telephone;
    private final List<String> countryList;

    public TelephoneParseResult(boolean success, String telephone, List<String> countryList) {
        this.success = success;
        this.telephone = telephone;
        this.countryList = countryList;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTelephone() {
        return telephone;
    }

    public List<String> getCountryList() {
        return countryList;
    }
}
