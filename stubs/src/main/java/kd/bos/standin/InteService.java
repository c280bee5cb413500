// Stand-in of the host platform: the internationalization service behind ServiceFactory.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

/**
 * Enabled languages, kept in the store: entity "inte_enabledlang", one record per language with
 * fields number (such as "zh_CN") and name, in the order saved. With no record, the only enabled
 * language is the one of the current request.
 */
public class InteService implements IInteService {
    public static final String ENTITY = "inte_enabledlang";

    @Override
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject record : Store.query(ENTITY, null, null)) {
            langs.add(new EnabledLang(record.getString("number"), record.getString("name")));
        }
        if (langs.isEmpty()) {
            String current = RequestContext.get().getLang().toString();
            langs.add(new EnabledLang(current, current));
        }
        return langs;
    }
}
