package kd.hr.haos.opplugin.web.projectgroup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

/**
 * Data of the project team tests: a business unit, an admin org (as org detail and org team), the change
 * bases, and teams made through the team's own save operation.
 */
public final class ProjectTeamFixture {
    public static final String TEAM = "haos_projteambaseinfo";
    public static final long BU = 100L;
    public static final long ADMIN_ORG = 200L;
    public static final long COOP_TYPE = 1030L;

    private ProjectTeamFixture() {
    }

    /** A clean store with the business unit, the admin org (first effective 2020-01-01) and change bases. */
    public static void setUp() {
        Store.clear();
        HRProducerServiceHelper.clearPublished();
        save("bos_org", BU, "name", "BU");
        save("haos_adminorgdetail", ADMIN_ORG, "name", "Sales", "number", "ORG1", "boid", ADMIN_ORG, "org", BU,
                "enable", "1", "iscurrentversion", Boolean.TRUE);
        save("haos_adminorgteam", ADMIN_ORG, "name", "Sales", "boid", ADMIN_ORG, "otclassify", 1010L, "org", BU,
                "enable", "1", "iscurrentversion", Boolean.TRUE, "firstbsed", day("2020-01-01"));
        save("haos_projchangeoperate", 1060L, "name", "Enable");
        save("haos_projchangetype", 1040L, "name", "Enable");
        save("haos_projchangescene", 1030L, "name", "Enable");
    }

    /** Stores a record with the given id and field values (name, value, ...). */
    public static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject object = Store.newObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return Store.save(object);
    }

    public static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A new team as the add form hands it to its save: under the admin org (a root team) or under a project
     * team (given its id), established and started on the given day, with cooperation rows (type, org team).
     */
    public static DynamicObject newTeam(String number, long parentId, String start, long... coopRows) {
        DynamicObject team = Store.newObject(TEAM);
        team.set("number", number);
        team.set("name", "Team " + number);
        team.set("projectname", "Project " + number);
        team.set("parentorg", parentId);
        if (parentId == ADMIN_ORG) {
            team.set("belongadminorg", ADMIN_ORG);
        } else {
            team.set("parentprojectteam", parentId);
        }
        team.set("establishmentdate", day(start));
        team.set("startdate", day(start));
        for (int i = 0; i < coopRows.length; i += 2) {
            DynamicObject row = team.getDynamicObjectCollection("entryentity").addNew();
            row.set("coopreltype", coopRows[i]);
            row.set("cooporgteam", coopRows[i + 1]);
        }
        return team;
    }

    /** Saves a new team through its save operation and gives back the stored current version. */
    public static DynamicObject saveTeam(String number, long parentId, String start, long... coopRows) {
        DynamicObject team = newTeam(number, parentId, start, coopRows);
        OperationResult result = run("donothing_save", OperateOption.create(), team);
        assertTrue(result.isSuccess(), () -> messages(result).toString());
        return load(team.getLong("id"));
    }

    public static DynamicObject load(long id) {
        return Store.load(TEAM, id);
    }

    /** Runs an operation of the project team as the host runs it. */
    public static OperationResult run(String operateKey, OperateOption option, DynamicObject... teams) {
        return OperationServiceHelper.executeOperate(operateKey, TEAM, teams, option);
    }

    /** The disable-info page's answers, confirmed, with the given effective day. */
    public static OperateOption disableOption(Date effDate) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("bsed", String.valueOf(effDate.getTime()));
        option.setVariableValue("changescene", "1040");
        option.setVariableValue("changereason", "1");
        option.setVariableValue("changeoperate", "1040");
        option.setVariableValue("interactionconfirmresult", "interactionconfirmresult");
        return option;
    }

    /** Disables the teams (and their sub teams) through the disable operation, effective today. */
    public static void disable(DynamicObject... teams) {
        OperationResult result = run("disable_donothing", disableOption(new Date()), reload(teams));
        assertTrue(result.isSuccess(), () -> messages(result).toString());
    }

    public static DynamicObject[] reload(DynamicObject... teams) {
        return Arrays.stream(teams).map(team -> load(team.getLong("id"))).toArray(DynamicObject[]::new);
    }

    /** The error messages of a result, its own message last when it has one. */
    public static List<String> messages(OperationResult result) {
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toCollection(ArrayList::new));
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return messages;
    }

    /** Current, enabled cooperation relations of an org team as "type->org team". */
    public static List<String> coopRels(long orgTeamId) {
        QFilter filter = new QFilter("orgteam.id", QCP.equals, orgTeamId);
        filter.and("enable", QCP.equals, "1");
        filter.and("iscurrentversion", QCP.equals, "1");
        return Store.query("haos_teamcooprel", new QFilter[] {filter}, "coopreltype.id").stream()
                .map(rel -> rel.getLong("coopreltype.id") + "->" + rel.getLong("cooporgteam.id"))
                .collect(Collectors.toList());
    }

    public static List<DynamicObject> query(String entity, String field, Object value) {
        return Store.query(entity, new QFilter[] {new QFilter(field, QCP.equals, value)}, null);
    }
}
