// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.ext.hr.ruleengine.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

/**
 * Checks a rule condition JSON: an object whose "conditionList" holds at least one condition, each
 * with a "param", an "operators" and a "value".
 */
public class RuleValidateUtil {
    public static RuleValidateInfo validCondition(String conditionJson) {
        RuleValidateInfo info = new RuleValidateInfo();
        JSONArray conditions;
        try {
            Object parsed = JSON.parse(conditionJson);
            conditions = parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONArray("conditionList") : null;
        } catch (JSONException e) {
            conditions = null;
        }
        if (conditions == null || conditions.isEmpty()) {
            info.getMsgList().add("The rule has no condition.");
            return info;
        }
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            for (String key : new String[] {"param", "operators", "value"}) {
                String value = condition.getString(key);
                if (value == null || value.trim().isEmpty()) {
                    info.getMsgList().add("Condition " + (i + 1) + " has no " + key + ".");
                }
            }
        }
        return info;
    }
}
