/*
 * Covers change documents for receipts and transfers. newDocument inserts a receipt (ARCashH) or
 * transfer (APDeptH) head with remark 旧备注, and changeOf builds the change request whose oldData
 * names that remark. The services create a change numbered after the document, the screens edit
 * its lines, and confirming it writes the new remark back onto the source. Confirmed changes
 * refuse voiding and saving until set back to status 0.
 */
package site.obvoro.finance.bank.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.bank.BankTestData.call;
import static site.obvoro.finance.bank.BankTestData.newBank;
import static site.obvoro.finance.bank.BankTestData.value;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.finance.FormClient;

/** 银行收支变更单 (and 转账变更单): a change of a receipt recorded, edited, and written back when it takes effect. */
class FrmBankAdjustTest {
    private final FormClient web = FormClient.start();

    /** A document row of the table (ARCashH, APDeptH) with a remark, as its screen leaves it. */
    static String newDocument(String table, String tb, String bank) {
        // The document number gets the tb prefix, so the change number can be derived from it.
        String tbNo = FormClient.uniqueCode(tb);
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            // A query with where 1=0 returns no rows but gives the table's columns, which lets
            // append build a new row.
            query.add("select * from %s where 1=0", table).open();
            // Status_ 1 and Remark_ 旧备注 leave the row as an effective document whose remark
            // matches oldData in changeOf.
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("TBNo_", tbNo).setValue("TB_", tb)
                    .setValue("TBDate_", new FastDate()).setValue("BankName_", bank).setValue("Remark_", "旧备注")
                    .setValue("Status_", 1).post();
        }
        return tbNo;
    }

    /**
     * oldData is always 旧备注, so passing that as newRemark gives a change with no difference. type
     * 单据头 marks a change to the document head.
     */
    static DataRow changeOf(String tbNo, String tb, String bank, String newRemark) {
        return DataRow.of("tbNo", tbNo, "bankName", bank, "changeReason", "写错了", "newData",
                DataRow.of("Remark_", newRemark).json(), "oldData", DataRow.of("Remark_", "旧备注").json(), "tb", tb,
                "tbDate", new FastDate().toString(), "type", ChangeFactory.ChangeTypeEnum.单据头);
    }

    @Test
    void aReceiptChangeIsRecordedEditedAndWrittenBack() {
        String bank = newBank();
        String arNo = newDocument("ARCashH", "AR", bank);
        var svr = call("SvrBankAdjust.change", changeOf(arNo, "AR", bank, "新备注"));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("tbNo");
        // The first change of a document is numbered with its number plus "-1".
        assertEquals(arNo + "-1", tbNo);

        String page = web.get("FrmBankAdjust.modify", "tbNo", tbNo).body();
        assertTrue(page.contains("新备注") && page.contains(bank), page);
        // appendBody adds a line to the change open on the screen, which is why modify is loaded
        // first.
        web.post("FrmBankAdjust.appendBody", "subject", "手续费", "amount", "12");
        DataSet edit = new DataSet();
        edit.head().setValue("remark_", "银行扣费");
        // it_ 2 edits the appended line; the download later shows two lines with that one renamed
        // and amount 12.
        edit.append().setValue("it_", 2).setValue("subject_", "手续费2").setValue("new_value_", "12");
        String saved = web.post("FrmBankAdjust.saveData", "data", edit.json()).body();
        assertTrue(saved.contains("保存成功！"), saved);
        DataSet doc = call("SvrBankAdjust.download", DataRow.of("tb_no_", tbNo)).dataOut();
        assertEquals(2, doc.size());
        assertEquals("银行扣费", doc.head().getString("remark_"));
        assertTrue(doc.locate("it_", 2));
        assertEquals("手续费2", doc.getString("subject_"));
        assertEquals(12, doc.getDouble("amount_"));
        // bank_change_ comes out as 收入 for a receipt change.
        assertEquals("收入", doc.head().getEnum("bank_change_",
                site.obvoro.common.finance.accounting.change.bank.BankChangeExecute.BankChangeEnum.class).name());
        // status_ -2 lists changes of every status for the bank, so the draft is found.
        assertTrue(call("SvrBankAdjust.search", DataRow.of("bank_name_", bank, "status_", "-2")).dataOut()
                .locate("tb_no_", tbNo));
        assertTrue(web.get("FrmBankAdjust").body().contains(tbNo));

        assertTrue(call("SvrBankAdjust.deleteBody", DataRow.of("tb_no_", tbNo, "it_", 2)).isOk());
        // Confirming (status 1) writes the new remark back onto ARCashH, which the next query
        // checks.
        assertTrue(call("SvrBankAdjust.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 1)).isOk());
        assertEquals("新备注", value("select Remark_ from ARCashH where CorpNo_='%corp' and TBNo_='" + arNo + "'"));
        assertEquals("您不可以直接作废已生效的单据！",
                call("SvrBankAdjust.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 2)).message());
        assertEquals("调用错误，不能保存已生效的数据！", call("SvrBankAdjust.save", doc).message());
        // Setting status back to 0 first is what allows the void (status 2) afterwards.
        assertTrue(call("SvrBankAdjust.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 0)).isOk());
        assertTrue(call("SvrBankAdjust.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 2)).isOk());
        assertEquals(TBStatusEnum.已作废.ordinal(),
                call("SvrBankAdjust.download", DataRow.of("tb_no_", tbNo)).dataOut().head().getInt("status_"));
    }

    @Test
    void aChangeWithoutReasonOrDifferenceIsRefused() {
        String bank = newBank();
        String arNo = newDocument("ARCashH", "AR", bank);
        DataRow noReason = changeOf(arNo, "AR", bank, "新");
        noReason.setValue("changeReason", "");
        assertEquals("变更原因不允许为空！", call("SvrBankAdjust.change", noReason).message());
        // newRemark equal to oldData leaves nothing to change.
        assertEquals("没有需要变更的内容！", call("SvrBankAdjust.change", changeOf(arNo, "AR", bank, "旧备注")).message());
        // SvrBankAdjust accepts only receipt documents; transfers go through SvrBmChange below.
        assertEquals("不支持的单别：BM", call("SvrBankAdjust.change", changeOf(arNo, "BM", bank, "新")).message());
    }

    @Test
    void aTransferChangeIsWrittenBackToTheTransfer() {
        // Transfers have no bank here, so the bank is empty.
        String bmNo = newDocument("APDeptH", "BM", "");
        var svr = call("SvrBmChange.change", changeOf(bmNo, "BM", "", "转账新备注"));
        assertTrue(svr.isOk(), svr.message());
        String tbNo = svr.dataOut().head().getString("tbNo");
        assertTrue(web.get("FrmBmChange.modify", "tbNo", tbNo).body().contains("转账新备注"));
        assertTrue(call("SvrBmChange.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 1)).isOk());
        assertEquals("转账新备注", value("select Remark_ from APDeptH where CorpNo_='%corp' and TBNo_='" + bmNo + "'"));
        // A second confirm of the same change is refused.
        assertEquals("不可以重复确认单据！", call("SvrBmChange.updateStatus", DataRow.of("tb_no_", tbNo, "status_", 1)).message());
    }
}
