/*
 * Report data source that lists positions from hbpm_positionhr for the organizations passed in the
 * report's custom parameters, newest created first.
 */
package kd.hr.haos.formplugin.web.adminorg.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * hr-haos-formplugin
 * 混合报表 gis
 *
 */
public class DemoPositionReportListPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {


        QFilter[] filters = null;
        // Only a List under orgIds selects the in-filter; null or any other type falls back to the
        // root organization from OrgUnitServiceHelper, so a missing orgIds lists the root
        // organization's positions.
        if (param.getCustomParam().get("orgIds") instanceof List){
            QFilter qFilter1 = new QFilter("adminorg.id", "in", param.getCustomParam().get("orgIds"));
            // Both branches add the same five conditions: current version, enabled, createmode not
            // 3, datastatus not -1 and initstatus 2.
            qFilter1.and(new QFilter("iscurrentversion", "=", "1"));
            qFilter1.and(new QFilter("enable", "=", "1"));
            qFilter1.and(new QFilter("createmode", "!=", "3"));
            qFilter1.and(new QFilter("datastatus", "!=", "-1"));
            qFilter1.and(new QFilter("initstatus", "=", "2"));
            filters = qFilter1.toArray();
        }else{
            QFilter qFilter1 = new QFilter("adminorg.id", "=", OrgUnitServiceHelper.getRootOrgId());
            qFilter1.and(new QFilter("iscurrentversion", "=", "1"));
            qFilter1.and(new QFilter("enable", "=", "1"));
            qFilter1.and(new QFilter("createmode", "!=", "3"));
            qFilter1.and(new QFilter("datastatus", "!=", "-1"));
            qFilter1.and(new QFilter("initstatus", "=", "2"));
            filters = qFilter1.toArray();
        }
        // The class name serves as the query key, the selected fields become the columns of the
        // returned DataSet, and rows are sorted by createtime descending.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "hbpm_positionhr",
                "number,name,adminorg,org,parent,establishmentdate,positiontype,group,keyposition,positionclassify,countryregion,city,workplace,isleader,deputytype,description,posorientation,posduty,posstandard,diplomareq,agereq,knowledgereq,skillreq,abilityreq,experiencereq"
                ,filters,"createtime desc");

        return dataSet;
    }
}
