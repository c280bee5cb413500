package kd.hr.haos.opplugin.web.structproject.validator;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.EAST;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.HEAD;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.day;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.messages;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.run;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.virtualOrgDetail;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Sql;
import kd.hr.haos.opplugin.web.structproject.StructOpsFixture;

/** The checks of a virtual org's detail save (VirtualOrgDetailSaveValidator): name, number, date and parent. */
class VirtualOrgDetailSaveValidatorTest {
    private static final String DETAIL = "haos_virtualorgdetail";
    private static final long POP = 205L;
    private static final String SAME_NUMBER = "有相同组织编码存在，请修改。";
    private static final String OWN_PARENT = "不能选择自己或自己的下级组织为上级组织，请修改。";

    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
        StructOpsFixture.org(POP, "Pop", "V01", true);
        StructOpsFixture.struct(POP, SALES, "H01!S01!V01");
    }

    /** A name with a separator, and a number that an org of the project, any admin org or a bill in process holds. */
    @Test
    void aSeparatorInTheNameOrANumberInUseIsRefused() {
        assertEquals(Arrays.asList("组织[zh_CN]名称[Pop!up]名称不允许有特殊的分隔符(!_\\)字符，请修改。", SAME_NUMBER),
                messages(run("btnsave", DETAIL, virtualOrgDetail(POP, "Pop!up", "E01", SALES))));
        assertEquals(Collections.singletonList(SAME_NUMBER),
                messages(run("btnsave", DETAIL, virtualOrgDetail(POP, "Pop", "O01", SALES))));

        Sql.execute("INSERT INTO t_homs_orgchgbill (fid, fbillno, fbillstatus) VALUES (?, ?, ?)", 1L, "B001", "B");
        Sql.execute("INSERT INTO t_homs_orgchgbillentry (fentryid, fid, fnumber, fchangesceneid) VALUES (?, ?, ?, ?)",
                2L, 1L, "V09", 1010L);
        assertEquals(Collections.singletonList("组织编码已存在在途组织调整单据[B001]中，请修改。"),
                messages(run("btnsave", DETAIL, virtualOrgDetail(POP, "Pop", "V09", SALES))));
    }

    /** In an enabled project the date may not lie before the org first joined it. */
    @Test
    void aDateBeforeTheOrgJoinedTheProjectIsRefused() {
        DynamicObject detail = virtualOrgDetail(POP, "Pop", "V01", SALES);
        detail.set("bsed", day("2023-12-31"));

        assertEquals(Collections.singletonList("生效日期不能早于组织[V01/Pop]首次加入该架构的日期2024-01-01"),
                messages(run("btnsave", DETAIL, detail)));
    }

    /**
     * Neither the org itself nor an org below it may become its parent; a sibling whose long number begins with the
     * org's may. The root's parent is not checked.
     */
    @Test
    void theOrgItselfOrItsSubordinateIsRefusedAsParent() {
        assertEquals(Collections.singletonList(OWN_PARENT),
                messages(run("btnsave", DETAIL, virtualOrgDetail(POP, "Pop", "V01", POP))));
        assertEquals(Collections.singletonList(OWN_PARENT),
                messages(run("btnsave", DETAIL, virtualOrgDetail(SALES, "Sales", "S01", EAST))));
        StructOpsFixture.org(206L, "Shop", "V011", true);
        StructOpsFixture.struct(206L, SALES, "H01!S01!V011");
        assertEquals(Collections.emptyList(),
                messages(run("btnsave", DETAIL, virtualOrgDetail(POP, "Pop", "V01", 206L))));
        assertEquals(Collections.emptyList(),
                messages(run("btnsave", DETAIL, virtualOrgDetail(HEAD, "Head", "H01", EAST))));
    }
}
