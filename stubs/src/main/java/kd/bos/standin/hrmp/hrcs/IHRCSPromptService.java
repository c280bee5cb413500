// Stand-in of the HR configuration application's prompt service (hrcs), written from the project's callers.
package kd.bos.standin.hrmp.hrcs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Field prompts configured for a form, from records of the entity "hrcs_prompt" put into the store:
 * formid (the form), propkey (the field), content (the prompt text, per language), enable ("0" switches
 * a prompt off). Prompts come in id order.
 */
public class IHRCSPromptService {
    private static final String PROMPT = "hrcs_prompt";

    /** The current-language texts of the enabled prompts of the form for any of the comma-separated fields. */
    public static List<String> queryPromptForString(String formId, String properties) {
        List<String> keys = new ArrayList<>();
        for (String key : Arrays.asList(properties == null ? new String[0] : properties.split(","))) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        QFilter formFilter = new QFilter("formid", QCP.equals, formId);
        QFilter keyFilter = new QFilter("propkey", QCP.in, keys);
        QFilter enableFilter = new QFilter("enable", QCP.not_equals, "0");
        List<String> prompts = new ArrayList<>();
        for (DynamicObject prompt : Store.query(PROMPT, new QFilter[] {formFilter, keyFilter, enableFilter}, "id")) {
            prompts.add(prompt.getString("content"));
        }
        return prompts;
    }
}
