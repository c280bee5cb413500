/*
 * Runs one add-and-save pass of a project team against Store and prints what came of it. The
 * thread's RequestContext user and org are set, and every seed record is saved, before the list
 * view is opened. The same list and add-form objects are read again after the save and close, to
 * report rows, shown messages, visibility, returned data and refresh count.
 */
package kd.hr.haos.example;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * The start: does the host's part once. It puts a business unit and an admin org into the store, opens
 * the project team list, picks the admin org in its tree, adds a project team through the add form,
 * saves it through its operation and prints the saved team and what the views showed.
 */
public final class AddProjectTeam {

    private AddProjectTeam() {
    }

    /**
     * Builds one record from name/value pairs, so save("bos_org", 100L, "name", "Head office")
     * sets id 100 and then name. An odd count of values throws ArrayIndexOutOfBoundsException at
     * values[i + 1], and a name that is not a String throws ClassCastException.
     */
    private static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject object = Store.newObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return Store.save(object);
    }

    public static void main(String[] args) throws Exception {
        // One parsed date serves both as the admin org team's firstbsed and as the new team's
        // establishment date.
        Date start = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01");
        // User 1 set here is the same user the perm_userorg record below is saved for.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
        save("bos_org", 100L, "name", "Head office");
        save("haos_adminorgdetail", 200L, "name", "Sales", "boid", 200L, "org", 100L, "enable", "1",
                "iscurrentversion", Boolean.TRUE);
        save("haos_adminorgteam", 200L, "name", "Sales", "boid", 200L, "otclassify", 1010L, "org", 100L,
                "enable", "1", "iscurrentversion", Boolean.TRUE, "firstbsed", start);
        save("bos_coderule", 1L, "bizobject", "haos_projectgroupadd", "enable", "1", "prefix", "PT", "length", 3);
        save("perm_userorg", 1L, "user", 1L, "allorg", Boolean.TRUE);

        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("haos_projteamlist");
        ListView list = (ListView) Host.open(listParameter);
        // The node key "200" is the id given to the admin org records saved above.
        list.clickNode("200");
        list.invokeOperation("donothing_new_parent");
        FormView add = list.lastShownView();
        add.changeValue("name", "Apollo launch team");
        add.changeValue("establishmentdate", start);
        add.changeValue("projectname", "Apollo");
        add.changeValue("projectnumber", "AP");
        OperationResult result = add.invokeOperation("donothing_save");
        // The add view is still read after close, for what it showed, its visibility and its
        // returned data.
        add.close();

        System.out.println("save succeeded: " + result.isSuccess());
        for (DynamicObject team : list.rows()) {
            System.out.println("saved team: number=" + team.getString("number") + ", name=" + team.getString("name")
                    + ", project=" + team.getString("projectname") + ", admin org=" + team.getString("belongadminorg.name")
                    + ", start=" + new SimpleDateFormat("yyyy-MM-dd").format(team.getDate("startdate"))
                    + ", current version=" + team.getBoolean("iscurrentversion"));
        }
        System.out.println("add form showed: " + add.shown.stream().map(s -> s[0] + ": " + s[1]).toList()
                + ", visible " + add.visible + ", returned to the list " + add.returnedData);
        System.out.println("list refreshed " + list.refreshCount + " time(s)");
    }
}
