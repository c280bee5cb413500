package kd.hr.haos.formplugin.web.iexport;

import static kd.hr.haos.formplugin.web.iexport.CustomImportFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.HRImport;
import kd.bos.standin.Host;

class CustomOrgTeamStartPluginTest {

    @BeforeEach
    void setUp() {
        CustomImportFixture.setUp();
    }

    /** Closing the import start page refreshes the list it was opened from. */
    @Test
    void closingRefreshesTheList() {
        ListView list = (ListView) list(PROJECT);
        FormView start = HRImport.openStartPage(list, "haos_cusorgteamimpt");
        int before = list.refreshCount;

        start.close();

        assertEquals(before + 1, list.refreshCount);
    }

    /** A start page opened on its own closes with no list to refresh. */
    @Test
    void closingWithoutParent() {
        FormView start = Host.open("haos_cusorgteamimpt");

        start.close();

        assertTrue(start.closed);
    }
}
