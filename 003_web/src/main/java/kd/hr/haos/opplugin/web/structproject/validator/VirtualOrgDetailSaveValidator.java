/*
 * Checks a virtual organization before save on four points: its names in each enabled language,
 * its org number, its effective date and its parent org within the structure project. validate
 * runs the four checks in order for each entity. Each check appends localized messages to a shared
 * list, and validate then adds every message as an error on that entity, so one entity can get
 * several errors. The number, date and parent checks read current-version rows of the
 * org-in-structure relation, filtered by structure project and org id. The locale comparator is
 * created lazily and kept for the life of the validator.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.service.projectgroup.service.LocaleStringComparator;
import kd.hr.haos.business.servicehelper.VirtualOrgHelper;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 虚拟组织详情保存校验器
 */

public class VirtualOrgDetailSaveValidator extends AbstractValidator {

    /**
     * Reached only through getLocaleStringComparator, which creates it on first use.
     */
    private LocaleStringComparator localeStringComparator;

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //校验名称、编码、生效日期、上级组织
        for (ExtendedDataEntity dataEntity : dataEntities) {

            //业务校验
            List<String> errorMsgList = new ArrayList<>();
            this.checkName(errorMsgList, dataEntity.getDataEntity());
            // The project id is read here for checkNumber, while checkBsed and checkParentOrg read
            // the project object themselves.
            long structProjectId = dataEntity.getDataEntity().getDynamicObject("structproject").getLong("id");
            this.checkNumber(errorMsgList, dataEntity.getDataEntity(), structProjectId);
            this.checkBsed(errorMsgList, dataEntity.getDataEntity());
            this.checkParentOrg(errorMsgList, dataEntity.getDataEntity());

            // An empty list adds nothing, so the entity passes.
            if(!CollectionUtils.isEmpty(errorMsgList)){
                for(String errorMsg : errorMsgList){
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * 校验名称-基础业务校验
     */
    private void checkName(List<String> errorMsgList, DynamicObject currentDy) {
        ILocaleString localeString = currentDy.getLocaleString("name");
        List<EnabledLang> enabledLangList = this.getLocaleStringComparator().getEnabledLangList();
        PatternUtil patternUtil = new PatternUtil();
        NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();
        for (EnabledLang enabledLang : enabledLangList) {
            String name = localeString.get(enabledLang.getNumber());
            // A name fails when validName4Config returns true for it, and empty names are skipped.
            // Every enabled language is checked, so a bad name in two languages yields two
            // messages.
            if (HRStringUtils.isNotEmpty(name) && patternUtil.validName4Config(name)) {
                String message = ResManager.loadKDString("组织[{0}]名称[{1}]名称不允许有特殊的分隔符({2})字符，请修改。",
                        "VirtualOrgPlugin_1", "hrmp-haos-formplugin",
                        new Object[]{
                                enabledLang.getName(),
                                name,
                                nameSeparatorTipsUtil.getAllSeparator()});
                errorMsgList.add(message);
            }
        }
    }

    /**
     * 校验编码-基础业务校验
     *
     * @param errorMsgList   校验未通过返回的校验信息
     */
    private void checkNumber(List<String> errorMsgList, DynamicObject currentDy, Long structProjectId) {
        String number = currentDy.getString("number");
        // An empty number skips every number check, including the in-progress bill check.
        if (HRStringUtils.isEmpty(number)){
            return;
        }

        //校验组织编码是否存在相同的，排除当前组织
        String message = ResManager.loadKDString("有相同组织编码存在，请修改。",
                "VirtualOrgDetailSaveValidator_0", "hrmp-haos-opplugin");
        // Combined with the filters below, this looks for a current-version, enabled row with data
        // status 1 or 2, in the same project, for a different org with the same org number.
        QFilter dataStatusQf = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        QFilter enableQf = new QFilter("enable", "=", "1");
        QFilter structProjectQf = new QFilter("structproject", "=", structProjectId);
        QFilter orgQf = new QFilter("adminorg", "!=", currentDy.getLong("id"));
        QFilter currentVersionQf = new QFilter("iscurrentversion", "=", "1");
        QFilter numberQf = new QFilter("adminorg.number", "=", currentDy.getString("number"));

        DynamicObject[] dynamicObjects = AdminOrgStructRepository.getInstance().queryOriginal("id", new QFilter[]{dataStatusQf, enableQf, structProjectQf, orgQf, currentVersionQf, numberQf});
        if(dynamicObjects.length > 0){
            errorMsgList.add(message);
            // The return skips the admin-org and in-progress bill checks, so this path yields
            // exactly one number message.
            return ;
        }

        //校验管理组织维护的编码是否存在
        Set<String> numberSet = Collections.singleton(number);
        Set<Long> idSet = Collections.singleton(currentDy.getLong("id"));
        // Checks the number among admin orgs, excluding the current id. A hit adds the same
        // message as above but does not return, so the bill check still runs.
        DynamicObjectCollection dyCol = AdOrgRepository.getInstance().queryColByNumber("number", numberSet, idSet);
        if (!CollectionUtils.isEmpty(dyCol)){
            errorMsgList.add(message);
        }

        //校验在途单据中是否存在编码
        Set<String> set = VirtualOrgHelper.checkProcessNumber(numberSet);
        if (!CollectionUtils.isEmpty(set)) {
            String processMsg = ResManager.loadKDString("组织编码已存在在途组织调整单据[{0}]中，请修改。",
                    "VirtualOrgPlugin_3", "hrmp-haos-formplugin",
                    new Object[]{set.stream().findFirst().orElse(null)});
            errorMsgList.add(processMsg);
        }

    }

    /**
     * 校验生效日期-基础业务校验
     *
     * @param errorMsgList  校验未通过返回的校验信息
     */
    private void checkBsed(List<String> errorMsgList, DynamicObject currentDy) {
        DynamicObject structProjectDy = currentDy.getDynamicObject("structproject");
        // The date check runs only when the project's enable is "1"; for other values no date
        // message is added.
        if (HRStringUtils.equals("1", structProjectDy.getString("enable"))) {
            //获取组织首次加入该架构的日期
            QFilter structProjectQf = new QFilter("structproject", "=", structProjectDy.getLong("id"));
            QFilter adminorgQf = new QFilter("adminorg", "=", currentDy.getLong("id"));
            QFilter currentVersionQf = new QFilter("iscurrentversion", "=", "1");
            DynamicObject[] dynamicObjects = AdminOrgStructRepository.getInstance().queryOriginal("id,firstbsed", new QFilter[]{structProjectQf, adminorgQf, currentVersionQf});
            // Only the first returned row is compared. An effective date one day before firstbsed
            // fails, while the same day passes because before is strict.
            if(dynamicObjects.length > 0 && currentDy.getDate("bsed").before(dynamicObjects[0].getDate("firstbsed"))){
                String message = ResManager.loadKDString("生效日期不能早于组织[{0}/{1}]首次加入该架构的日期{2}",
                        "VirtualOrgDetailSaveValidator_1", "hrmp-haos-opplugin",
                        new Object[]{currentDy.getString("number"), currentDy.getString("name"), HRDateTimeUtils.format(dynamicObjects[0].getDate("firstbsed"), "yyyy-MM-dd")});
                errorMsgList.add(message);
            }
        }
    }

    /**
     * 校验上级组织-剩余业务校验
     *
     * @param errorMsgList  校验未通过返回的校验信息
     */
    private void checkParentOrg(List<String> errorMsgList, DynamicObject currentDy){
        DynamicObject structProjectDy = currentDy.getDynamicObject("structproject");
        QFilter structProjectQf = new QFilter("structproject", "=", structProjectDy.getLong("id"));
        Long adminorgid = currentDy.getLong("id");
        QFilter adminorgQf = new QFilter("adminorg", "=", adminorgid);
        QFilter currentVersionQf = new QFilter("iscurrentversion", "=", "1");
        //不需要校验组织为根组织的情况
        Long rootOrgId = structProjectDy.getLong("rootorg.id");
        // Both ids are boxed Longs, so equals compares values; == would compare object identity
        // for ids outside the small cached range.
        if(rootOrgId.equals(adminorgid)){
            return ;
        }
        //不需要校验上级为空的情况
        if(currentDy.getDynamicObject("struct_parent_org") == null){
            // With no parent set there is nothing to check.
            return ;
        }
        //上级组织和当前组织是同一个的情况
        Long parentorgid = currentDy.getLong("struct_parent_org.id");
        if(parentorgid.equals(adminorgid)){
            String message = ResManager.loadKDString("不能选择自己或自己的下级组织为上级组织，请修改。",
                    "VirtualOrgDetailSaveValidator_2", "hrmp-haos-opplugin",
                    new Object[]{
                    currentDy.getString("number")
            });
            errorMsgList.add(message);
            return ;
        }
        // Both the org and the chosen parent must already have a current-version row in this
        // project. If either row is missing, the parent cannot sit under this org and nothing is checked.
        DynamicObject[] orgStructDy = AdminOrgStructRepository.getInstance().queryOriginal("id,structlongnumber",
                new QFilter[]{structProjectQf, adminorgQf, currentVersionQf});

        // The parent's row uses the same project and current-version filters, with only the org id
        // swapped.
        QFilter parentQf = new QFilter("adminorg", "=", parentorgid);
        DynamicObject[] parentStructDy = AdminOrgStructRepository.getInstance().queryOriginal("id,structlongnumber",
                new QFilter[]{structProjectQf, parentQf, currentVersionQf });
        if(orgStructDy.length == 0 || parentStructDy.length == 0){
            return ;
        }
        //上级组织的长编码以当前组织的长编码为前缀的情况
        String orgStructLongNumber = orgStructDy[0].getString("structlongnumber");
        String parentStructLongNumber = parentStructDy[0].getString("structlongnumber");
        // Every descendant's long number begins with the org's own long number. So if the org is X
        // and the chosen parent is X followed by "!" and more segments, the parent sits under this org
        // and would form a cycle. A sibling such as X1 is not below it.
        if(parentStructLongNumber.startsWith(orgStructLongNumber + "!")){
            String message = ResManager.loadKDString("不能选择自己或自己的下级组织为上级组织，请修改。",
                    "VirtualOrgDetailSaveValidator_2", "hrmp-haos-opplugin",
                    new Object[]{
                    currentDy.getString("number")
            });
            errorMsgList.add(message);
        }
    }

    /**
     * Creates the comparator on the first call and reuses it afterwards, so checkName builds it at
     * most once per validator.
     */
    private LocaleStringComparator getLocaleStringComparator() {
        if (localeStringComparator == null) {
            localeStringComparator = new LocaleStringComparator();
        }
        return localeStringComparator;
    }
}
