/*
 * Enforces that staff unit names are unique within each enabled language, first inside the batch
 * and then against enabled rows already stored. In the first pass, each entity's localized names
 * go into a map from language number to name-to-number pairs. A later entity that repeats a name
 * already taken in that language is flagged. Each entity is also recorded by its number, and each
 * nonzero id is collected. The second pass runs one SQL query per language that holds names,
 * excluding the batch's own ids, and flags stored rows whose name matches but whose number
 * differs.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.hr.haos.business.service.staff.bean.BaseDataNameCheckDto;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 编制单位公共名称唯一校验
 */
public class StaffCommonNameValidator extends HRDataBaseValidator {





    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch returns here, before the language service is called or metaName is set.
        if (dataEntities.length == 0) {
            return;
        }

        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enabledLangList = service.getEnabledLang();
        Map<String, /* 国际化编码lang */ Map<String, /* 名称 */ String/* 编码 */>> langAndNameMap = new HashMap<>(enabledLangList.size());
        Map<String, /* 编码 */ ExtendedDataEntity> numberDataEntityMap = new HashMap<>(dataEntities.length);
        List<Long> ids = new ArrayList<>(dataEntities.length);
        // The value is overwritten for every entity, so table names are built from the entity type
        // of the last entity in the batch.
        String metaName = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            metaName = dataEntity.getDataEntity().getDataEntityType().getName();
            OrmLocaleValue nameOrm = (OrmLocaleValue) dataEntity.getDataEntity().get("name");
            String number = dataEntity.getDataEntity().getString("number");
            Long id = dataEntity.getDataEntity().getLong("id");
            // Only ids other than 0 are collected, and only these are excluded from the
            // stored-data query.
            if (id != 0) {
                ids.add(id);
            }
            for (EnabledLang lang : enabledLangList) {
                // A null item means the entity has no name in this language, so that language is
                // skipped for this entity.
                String name = nameOrm.getItem(lang.getNumber());
                if (name != null) {
                    if (langAndNameMap.get(lang.getNumber()) == null) {
                        Map<String, /* 名称 */ String /* 编码 */> nameNumberMap = new HashMap<>(dataEntities.length);
                        nameNumberMap.put(name, number);
                        langAndNameMap.put(lang.getNumber(), nameNumberMap);
                        // Entities are keyed by number, so a later entity with the same number
                        // replaces an earlier one in this map.
                        numberDataEntityMap.put(dataEntity.getDataEntity().getString("number"), dataEntity);
                    } else {
                        Map<String, String> nameNumberMap = langAndNameMap.get(lang.getNumber());
                        if (!nameNumberMap.containsKey(name)) {
                            nameNumberMap.put(name, number);
                            numberDataEntityMap.put(dataEntity.getDataEntity().getString("number"), dataEntity);
                        } else {
                            String message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s语言环境下,%2$s:名称已存在,请修改", "StaffCommonNameValidator_1", "hrmp-haos-opplugin"), lang.getName(), name);
                            addErrorMessage(dataEntity, message);
                        }
                    }
                }
            }
        }

        for (EnabledLang lang : enabledLangList) {
            // Languages in which no batch entity has a name are never queried.
            if (langAndNameMap.get(lang.getNumber()) != null) {
                List<BaseDataNameCheckDto> result = getBaseDataNameCheckDtos(langAndNameMap, metaName, lang, ids);
                for (BaseDataNameCheckDto checkDto : result) {
                    Map<String, /* 名称 */ String /* 编码 */> nameNumberMap = langAndNameMap.get(lang.getNumber());
                    // Example: the batch maps "X"→"001"; a stored row named "X" with number 001
                    // passes, while one numbered 002 raises the error.
                    if (!nameNumberMap.containsKey(checkDto.getName()) || !nameNumberMap.get(checkDto.getName()).equals(checkDto.getNumber())) {
                        String message = String.format(Locale.ROOT, ResManager.loadKDString("%1$s语言环境下,%2$s:名称已存在,请修改", "StaffCommonNameValidator_1", "hrmp-haos-opplugin"), lang.getName(), checkDto.getName());
                        // The error attaches to the batch entity that claimed the name, found
                        // through the number recorded for that name.
                        addErrorMessage(numberDataEntityMap.get(nameNumberMap.get(checkDto.getName())), message);
                    }
                }
            }

        }


    }

    /**
     * Builds the query on the "t_"+metaName main table left-joined to its "_l" multilingual table.
     * Locale and names are bound as parameters, and ids are appended into the text. The matching
     * rows come back as DTOs.
     */
    private List<BaseDataNameCheckDto> getBaseDataNameCheckDtos(Map<String, Map<String, String>> langAndNameMap, String metaName, EnabledLang lang, List<Long> ids) {
        String mainTable = "t_" + metaName;
        String mutilLangTable = "t_" + metaName + "_l";
        List<Object> params = new ArrayList<>();
        String querySQL = "select a.fid,a.fnumber,a.fname as fdefaultname,l.flocaleid,l.fname from " + mainTable
                + " a left join " + mutilLangTable + " l on a.fid = l.fid where a.fenable = '1' and l.flocaleid = ?";
        params.add(lang.getNumber());
        StringBuilder namesb = new StringBuilder(" and l.fname in (");
        for (String name : langAndNameMap.get(lang.getNumber()).keySet()) {
            namesb.append("?,");
            params.add(name);
        }
        // Removes the trailing comma; the name set is not empty because a language's map is
        // created holding one entry and only such languages reach this method.
        namesb.deleteCharAt(namesb.length() - 1);
        querySQL += namesb + ")";

        // With no ids, the exclusion clause is left out entirely, since an empty NOT IN list is
        // not valid SQL.
        if (!ids.isEmpty()) {
            StringBuilder idsb = new StringBuilder(" and a.fid not in (");
            for (Long id : ids) {
                idsb.append(id);
                idsb.append(",");
            }
            idsb.deleteCharAt(idsb.length() - 1);
            querySQL += idsb + ")";
        }

        List<BaseDataNameCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = HRDBUtil.queryDataSet("queryHaosBaseDataLocaleNames", new DBRoute("haos"), querySQL, params.toArray())) {
            for (Row data : ds) {
                BaseDataNameCheckDto checkDto = new BaseDataNameCheckDto();
                checkDto.setId(data.getLong("fid"));
                checkDto.setNumber(data.getString("fnumber"));
                checkDto.setDefaultname(data.getString("fdefaultname"));
                checkDto.setLocaleid(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                result.add(checkDto);
            }
        }
        return result;
    }
}
