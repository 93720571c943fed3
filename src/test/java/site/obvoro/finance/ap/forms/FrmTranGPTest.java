/*
 * Creates a 进货调整单 from the page and checks its head through SvrPsiAdjust.download. It then writes
 * a purchase AB and an open statement CP straight into the tables so the sheet has a source. A
 * line of -10, made effective, must lower the purchase, its statement line and the statement head
 * from 50 to 40, and add a -10 line on the purchase. A second confirmation, a second sheet that
 * would go below zero, and an unknown supplier each end in a message.
 */
package site.obvoro.finance.ap.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.ap.ApData.CORP;
import static site.obvoro.finance.ap.ApData.sql;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import site.obvoro.finance.FormClient;

/** 进货调整单: a sheet for a supplier is created from the page; made effective, its line lowers the purchase and the
 * supplier's statement; a sheet taking a purchase below zero, a second confirmation and an unknown supplier are refused. */
class FrmTranGPTest {
    private final FormClient web = FormClient.start();

    @Test
    void aSheetIsCreatedForTheSupplierAndMadeEffective() {
        // A new supplier is added through TAppSupInfo.Append, so its code is the one the service
        // gives back.
        ServiceSign sup = TFrmPaidAPTest.call("TAppSupInfo.Append", DataRow.of("ShortName_", FormClient.uniqueCode("供")));
        assertTrue(sup.isOk(), sup.message());
        String supCode = sup.dataOut().head().getString("Code_");

        var res = web.get("FrmTranGP.appendHead", "code", supCode);
        String location = res.headers().firstValue("Location").orElse("");
        // appendHead answers with a redirect to the modify page. The new number is the text after
        // tbNo= (five characters) in the Location.
        assertTrue(location.contains("FrmTranGP.modify?tbNo=GP"), location + res.body());
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);

        DataSet ds = TFrmPaidAPTest.call("SvrPsiAdjust.download", DataRow.of("tb_no_", tbNo)).dataOut();
        assertEquals("GP", ds.head().getString("tb_"));
        assertEquals(supCode, ds.head().getString("obj_code_"));
        assertEquals(0, ds.head().getInt("status_"));
        assertEquals("管理员", ds.head().getString("create_name_"));
        assertEquals("管理员", ds.head().getString("update_name_"));
        assertTrue(web.get("FrmTranGP.modify", "tbNo", tbNo).body().contains(tbNo));

        // a purchase of 50 on the supplier's open statement (对账单) is offered as the source and lowered by 10
        String ab = FormClient.uniqueCode("AB");
        String cp = FormClient.uniqueCode("CP");
        String part = FormClient.uniqueCode("P");
        String today = new FastDate().toString();
        // The purchase is one line of 10 x 5 = 50, with Status_ and Final_ set to 1. BillNo_ ties
        // it to the statement cp written next.
        sql("insert into trana2h (CorpNo_,TBNo_,TB_,TBDate_,SupCode_,Status_,Final_,BillNo_,Currency_,Amount_,TOriAmount_) values (?,?,'AB',?,?,1,1,?,'CNY',50,50)",
                CORP, ab, today, supCode, cp);
        sql("insert into trana2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,OriAmount_,SpareNum_,Final_) values (?,?,1,?,'调整商品',10,5,50,0,1)",
                CORP, ab, part);
        sql("insert into cpbillh (CorpNo_,TBNo_,TBDate_,SupCode_,Currency_,Amount_,Status_) values (?,?,?,?,'CNY',50,1)", CORP, cp, today, supCode);
        sql("insert into cpbillb (CorpNo_,TBNo_,It_,SrcTB_,SrcNo_,SrcIt_,Amount_,APStatus_,IVAmount_) values (?,?,1,'AB',?,1,50,0,0)", CORP, cp, ab);
        DataSet src = TFrmPaidAPTest.call("SvrPsiAdjust.selectSrc", DataRow.of("obj_code_", supCode, "tb_", "GP", "adjNo", tbNo)).dataOut();
        assertEquals(1, src.size());
        assertEquals(ab, src.getString("TBNo_"));
        assertEquals(cp, src.getString("BillNo_"));
        assertEquals(50.0, src.getDouble("OriAmount_"));

        ServiceSign svr = TFrmPaidAPTest.call("SvrPsiAdjust.save", adjustment(tbNo, part, ab, -10));
        assertTrue(svr.isOk(), svr.message());
        // The saved head total is the sum of its lines, here the single -10.
        assertEquals(-10.0, svr.dataOut().head().getDouble("amount_"));
        svr = TFrmPaidAPTest.call("SvrPsiAdjust.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 1));
        assertTrue(svr.isOk(), svr.message());
        ds = TFrmPaidAPTest.call("SvrPsiAdjust.download", DataRow.of("tb_no_", tbNo)).dataOut();
        assertEquals(1, ds.head().getInt("status_"));
        // After confirmation the purchase head is 50 - 10 = 40. A purchase line tagged with this
        // AdjustNo_ holds -10, and the statement line and head are both 40.
        assertEquals(40.0, ((Number) sql("select Amount_ from trana2h where CorpNo_=? and TBNo_=?", CORP, ab)).doubleValue());
        assertEquals(-10.0, ((Number) sql("select OriAmount_ from trana2b where CorpNo_=? and TBNo_=? and AdjustNo_=?", CORP, ab, tbNo)).doubleValue());
        assertEquals(40.0, ((Number) sql("select Amount_ from cpbillb where CorpNo_=? and TBNo_=?", CORP, cp)).doubleValue());
        assertEquals(40.0, ((Number) sql("select Amount_ from cpbillh where CorpNo_=? and TBNo_=?", CORP, cp)).doubleValue());
        assertEquals("不可以重复确认单据！",
                TFrmPaidAPTest.call("SvrPsiAdjust.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 1)).message());

        // a second sheet may not take the purchase below zero (50 - 10 - 45)
        var res2 = web.get("FrmTranGP.appendHead", "code", supCode).headers().firstValue("Location").orElse("");
        String tbNo2 = res2.substring(res2.indexOf("tbNo=") + 5);
        assertTrue(TFrmPaidAPTest.call("SvrPsiAdjust.save", adjustment(tbNo2, part, ab, -45)).isOk());
        assertEquals(String.format("单据 %s-1，金额不足以调整！", ab),
                TFrmPaidAPTest.call("SvrPsiAdjust.updateStatus", DataRow.of("tb_no_", tbNo2, "status_", 1)).message());
    }

    private static DataSet adjustment(String tbNo, String part, String srcNo, double amount) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("tb_no_", tbNo).setValue("tb_", "GP");
        dataIn.append().setValue("part_code_", part).setValue("desc_", "调整商品").setValue("src_no_", srcNo)
                .setValue("src_it_", 1).setValue("amount_", amount).setValue("subject_", "价格调整");
        return dataIn;
    }

    @Test
    void anUnknownSupplierIsRefused() {
        String code = FormClient.uniqueCode("S");
        // The page itself carries the message naming the unknown code.
        String body = web.get("FrmTranGP.appendHead", "code", code).body();
        assertTrue(body.contains("供应商 " + code + " 不存在"), body);
    }
}
