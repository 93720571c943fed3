/*
 * Exercises chart-of-accounts maintenance through its services and its pages. It covers adding
 * first-level accounts under unused codes, numbering children beneath them, disabling and deleting
 * them, and refusing bad codes. It also covers refusing to delete accounts that have children or
 * balances, summing child balances into a parent, and linking a product series to one account.
 * Balance rows and product rows are written straight into ac_amount2 and partinfo with MysqlQuery,
 * so the services have data to read. Codes come from freeCode or FormClient.uniqueCode so that
 * repeated runs do not collide with earlier rows.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 会计科目维护: accounts and their children, the rules on codes and deletion, and the linked product series. */
class TFrmAccType2Test {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    /** A first-level code that the book does not have yet. */
    private static String freeCode() {
        // Reads all account codes of the session's company once, then walks upward from a varying
        // start until it finds a code not in that set. For example, a start of 9000 + 417 tries
        // 9417, then 9418, and so on.
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // openReadonly loads the rows so that locate below can search them in memory, with no
            // further query.
            query.add("select Code_ from acctype2 where CorpNo_='%s'", session.getCorpNo()).openReadonly();
            for (int code = 9000 + (int) (System.nanoTime() % 900); ; code++)
                if (!query.locate("Code_", String.valueOf(code)))
                    return String.valueOf(code);
        }
    }

    /**
     * Adds an account through the Append service and fails the test if it is refused. It returns
     * the Code_ the service assigned, which for a child is the parent's code plus a number.
     */
    private static String append(DataRow headIn) {
        ServiceSign svr = call("TAppAccType2.Append", headIn);
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("Code_");
    }

    @Test
    void anAccountGetsNumberedChildren() {
        String code = freeCode();
        // The page is expected to answer a successful append with a 302 redirect.
        assertEquals(302, web.post("TFrmAccType2.append", "Code_", code, "Name_", "测试科目", "Type_", "0", "DrCr_", "false",
                "PLAcc_", "false", "COSub_", "false", "AccAttribute_", "流动资产", "opera", "append").statusCode());
        // 修改 offers 辅助类型 项目, which the ledgers read as ObjType_ -2
        assertTrue(web.get("TFrmAccType2.modify", "code", code).body().contains("<option value='-2'>项目</option>"));
        // The post's own result is not checked; the download on the next line confirms that
        // ObjType_ -2 was stored.
        web.post("TFrmAccType2.modify", "code", code, "Name_", "测试科目", "AccAttribute_", "流动资产", "ObjType_", "-2", "opera", "modify");
        assertEquals(-2, call("TAppAccType2.Download", DataRow.of("Code_", code)).dataOut().getInt("ObjType_"));
        // Children are numbered from 0001 under the parent code, so if the parent is 9417 the
        // children are 94170001 and then 94170002.
        assertEquals(code + "0001", append(DataRow.of("PCode_", code, "Name_", "子一", "ObjType_", -1)));
        assertEquals(code + "0002", append(DataRow.of("PCode_", code, "Name_", "子二", "ObjType_", -1)));

        DataSet parent = call("TAppAccType2.Download", DataRow.of("Code_", code)).dataOut();
        // Children_ on the parent counts its child accounts, which is two after the appends above.
        assertEquals(2, parent.getInt("Children_"));
        DataSet children = call("TAppAccType2.Download", DataRow.of("PCode_", code, "Enable_", true)).dataOut();
        assertEquals(2, children.size());
        // The children report the parent's AccAttribute_ even though Append was not given one, and
        // they report Level_ 1.
        assertEquals("流动资产", children.getString("AccAttribute_"));
        assertEquals(1, children.getInt("Level_"));

        // Enable_ 0 disables the second child, so the enabled-only download finds one child.
        // Children_ drops to 1 only after the delete.
        assertTrue(call("TAppAccType2.Modify", DataRow.of("Code_", code + "0002", "Enable_", "0")).isOk());
        assertEquals(1, call("TAppAccType2.Download", DataRow.of("PCode_", code, "Enable_", true)).dataOut().size());
        assertTrue(call("TAppAccType2.Delete", DataRow.of("Code_", code + "0002")).isOk());
        assertEquals(1, call("TAppAccType2.Download", DataRow.of("Code_", code)).dataOut().getInt("Children_"));
    }

    @Test
    void badCodesAndDeletingUsedAccountsAreRefused() {
        // A two-digit code is refused as a first-level code. The four-digit 1234 passes that check
        // and is refused on the missing name instead.
        assertEquals("请输入正确的一级科目代码！", call("TAppAccType2.Append", DataRow.of("Code_", "12", "Name_", "X")).message());
        assertEquals("科目名称不允许为空！", call("TAppAccType2.Append", DataRow.of("Code_", "1234")).message());
        String code = append(DataRow.of("Code_", freeCode(), "Name_", "有子科目"));
        assertEquals("会计科目 " + code + " 已存在", call("TAppAccType2.Append", DataRow.of("Code_", code, "Name_", "X")).message());
        // The child makes code+0001 exist, which blocks deleting the parent and is also the
        // account given a balance below.
        append(DataRow.of("PCode_", code, "Name_", "子"));
        assertEquals("会计科目 " + code + " 有子科目，不允许删除", call("TAppAccType2.Delete", DataRow.of("Code_", code)).message());
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // The condition 1=0 opens an empty result that still carries the table's columns, so
            // rows can be appended and posted.
            query.add("select * from ac_amount2 where 1=0").open();
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("YM_", "202601").setValue("AccCode_", code + "0001")
                    .setValue("EndAmount_", 10).post();
        }
        // getAccMaximum returning the one inserted row shows that the account now has a balance,
        // which is what the delete below refuses on.
        assertEquals(1, call("TAppAccType2.getAccMaximum", DataRow.of("AccCode_", code + "0001")).dataOut().size());
        assertEquals("会计科目 " + code + "0001 已经使用，不允许删除",
                call("TAppAccType2.Delete", DataRow.of("Code_", code + "0001")).message());
    }

    @Test
    void aParentAccountSumsTheBalancesOfItsChildren() {
        // PLAcc_ true marks the parent as a profit-and-loss account; the Search below reads its
        // income figure.
        String code = append(DataRow.of("Code_", freeCode(), "Name_", "费用", "PLAcc_", "true"));
        append(DataRow.of("PCode_", code, "Name_", "差旅费"));
        append(DataRow.of("PCode_", code, "Name_", "办公费"));
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from ac_amount2 where 1=0").open();
            // Worked figures: child 0001 opens at 10, takes a debit of 5 and ends at 15; child
            // 0002 takes a debit of 7 and a credit of 2 and ends at 5. Each child has a
            // ProfitAmount_ of 5.
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("YM_", "202602").setValue("AccCode_", code + "0001")
                    .setValue("InitAmount_", 10).setValue("DrAmount_", 5).setValue("ProfitAmount_", 5).setValue("EndAmount_", 15).post();
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("YM_", "202602").setValue("AccCode_", code + "0002")
                    .setValue("DrAmount_", 7).setValue("CrAmount_", 2).setValue("ProfitAmount_", 5).setValue("EndAmount_", 5).post();
        }
        DataSet children = call("TAppAccType2.GetAccAmount", DataRow.of("YM_", "202602", "RootCode_", code)).dataOut();
        // There are two child rows plus a trailing 合计 row. Its EndAmount_ is 15 + 5 = 20 and its
        // DrAmount_ is 5 + 7 = 12.
        assertEquals(3, children.size());
        children.last();
        assertEquals("合计", children.getString("AccCode_"));
        assertEquals(20, children.getDouble("EndAmount_"));
        assertEquals(12, children.getDouble("DrAmount_"));

        DataSet income = call("TAppAccType2.Search", DataRow.of("YM_", "202602", "AccCode_", "")).dataOut();
        assertTrue(income.locate("AccCode_", code));
        // The parent's 10 here equals the two ProfitAmount_ values, 5 + 5, not the summed ending
        // balance of 20.
        assertEquals(10, income.getDouble("EndAmount_"));
        DataSet year = call("TAppAccType2.Search_Expenses2", DataRow.of("Year_", "2026", "RootCode_", code)).dataOut();
        // A field list joined by ';' locates on both keys, which finds the second child's row for
        // that month with the debit of 7 written above.
        assertTrue(year.locate("AccCode_;YM_", code + "0002", "202602"));
        assertEquals(7, year.getDouble("DrAmount_"));
    }

    @Test
    void aProductSeriesIsLinkedToOneAccountOnly() {
        String class1 = FormClient.uniqueCode("类");
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from partinfo where 1=0").open();
            // One product row gives the series class1 → 中 → 系, which downloadClass offers while no
            // account links it.
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("Code_", class1).setValue("Class1_", class1)
                    .setValue("Class2_", "中").setValue("Class3_", "系").post();
        }
        String acc1 = append(DataRow.of("Code_", freeCode(), "Name_", "销售收入"));
        String acc2 = append(DataRow.of("Code_", freeCode(), "Name_", "其他收入"));
        // The series is offered once before linking; after the link, the same query returns
        // nothing.
        assertEquals(1, call("SvrAcSuceesion.downloadClass", DataRow.of("Class1_", class1)).dataOut().size());
        // The append service takes the account in the head and one row per series to link.
        DataSet rows = new DataSet();
        rows.head().setValue("AccCode_", acc1);
        rows.append().setValue("Class1_", class1).setValue("Class2_", "中").setValue("Class3_", "系");
        try (AppSession session = new AppSession()) {
            assertTrue(new ServiceSign("SvrAcSuceesion.append").callLocal(new Handle(session), rows).isOk());
            // Both appends share one session, and the same rows are sent again under acc2. They
            // must be refused because the series already belongs to acc1.
            rows.head().setValue("AccCode_", acc2);
            assertEquals("系列 " + class1 + "->中->系 已关联科目 " + acc1,
                    new ServiceSign("SvrAcSuceesion.append").callLocal(new Handle(session), rows).message());
        }
        DataSet linked = call("SvrAcSuceesion.search", DataRow.of("AccCode_", acc1)).dataOut();
        assertEquals("销售收入", linked.getString("acc_name_"));
        assertEquals(0, call("SvrAcSuceesion.downloadClass", DataRow.of("Class1_", class1)).dataOut().size());
        // The delete names the account together with all three class levels of the series.
        assertTrue(call("SvrAcSuceesion.delete", DataRow.of("AccCode_", acc1, "Class1_", class1, "Class2_", "中",
                "Class3_", "系")).isOk());
        assertEquals(0, call("SvrAcSuceesion.search", DataRow.of("AccCode_", acc1)).dataOut().size());
    }
}
