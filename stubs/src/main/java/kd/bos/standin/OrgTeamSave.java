// Stand-in of the host platform: its own part of the save of a custom org team, written from the project's callers.
package kd.bos.standin;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;

/**
 * The host's save of a custom org team (the entity's metadata names it: savestep=), run before the team is stored.
 * The team takes its project's classification (otclassify) when it names none and is enabled ("1") when it says
 * nothing; its version without an end ends 2999-12-31. Its number, as the form or the import hands it over, becomes
 * the upper-case number prefix of the classification (hbss_numberprefix) + "_" + the number ("T07" of prefix "qx":
 * "QX_T07"). Its place in the project (haos_customotstruct: orgteam, parentorgteam, structproject, otclassify,
 * structlongnumber, level, enable, bsed, bsled, the current effective version) is written, or updated when it has
 * one; the team keeps the long number and level too. A long number is the parent's long number + "!" + the team's id
 * (a team without a parent place: its id); the places below an updated place, and their teams, follow its long number.
 */
public final class OrgTeamSave implements Consumer<DynamicObject> {
    private static final String PLACE = "haos_customotstruct";

    @Override
    public void accept(DynamicObject team) {
        long id = team.getLong("id");
        long project = team.getLong("structproject.id");
        DynamicObject projectObject = Store.load("haos_customstructproject", project);
        if (team.getLong("otclassify.id") == 0L && projectObject != null && projectObject.getLong("otclassify.id") != 0L) {
            team.set("otclassify", projectObject.getLong("otclassify.id"));
        }
        DynamicObject prefix = Store.load("hbss_numberprefix", team.getLong("otclassify.id"));
        if (prefix != null && prefix.getString("numberprefix") != null && !prefix.getString("numberprefix").isEmpty()) {
            team.set("number", prefix.getString("numberprefix").toUpperCase(Locale.ROOT) + "_" + team.getString("number"));
        }
        if (team.getString("enable") == null || team.getString("enable").isEmpty()) {
            team.set("enable", "1");
        }
        if (team.getDate("bsled") == null) {
            team.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
        }
        long parent = team.getLong("parent.id");
        List<DynamicObject> parentPlaces = parent == 0L ? Collections.emptyList() : places(parent, project);
        String parentNumber = parentPlaces.isEmpty() ? null : parentPlaces.get(0).getString("structlongnumber");
        String longNumber = parentNumber == null ? String.valueOf(id) : parentNumber + "!" + id;
        List<DynamicObject> own = places(id, project);
        DynamicObject place = own.isEmpty() ? Store.newObject(PLACE) : own.get(0);
        String oldNumber = place.getString("structlongnumber");
        place.set("orgteam", id);
        place.set("parentorgteam", parent == 0L ? null : parent);
        place.set("structproject", project);
        place.set("otclassify", team.get("otclassify"));
        place.set("enable", team.getString("enable"));
        place.set("bsed", team.getDate("bsed"));
        place.set("bsled", team.getDate("bsled"));
        place.set("iscurrentversion", Boolean.TRUE);
        place.set("datastatus", "1");
        Store.assignIds(place);
        place.set("boid", place.getLong("id"));
        setLongNumber(place, longNumber);
        setLongNumber(team, longNumber);
        if (oldNumber != null && !oldNumber.equals(longNumber)) {
            for (DynamicObject below : Store.query(PLACE, new QFilter[] {new QFilter("structproject", QCP.equals, project),
                    new QFilter("structlongnumber", QCP.like, oldNumber + "!%")}, null)) {
                String number = longNumber + below.getString("structlongnumber").substring(oldNumber.length());
                setLongNumber(below, number);
                DynamicObject belowTeam = Store.load("haos_cusadminorgteam", below.getLong("orgteam.id"));
                if (belowTeam != null) {
                    setLongNumber(belowTeam, number);
                    Store.save(belowTeam);
                }
                Store.save(below);
            }
        }
        Store.save(place);
    }

    /** The current places of a team in a project. */
    private static List<DynamicObject> places(long team, long project) {
        return Store.query(PLACE, new QFilter[] {new QFilter("orgteam", QCP.equals, team),
                new QFilter("structproject", QCP.equals, project), new QFilter("iscurrentversion", QCP.equals, "1")}, null);
    }

    private static void setLongNumber(DynamicObject object, String longNumber) {
        object.set("structlongnumber", longNumber);
        object.set("level", longNumber.split("!").length);
    }
}
