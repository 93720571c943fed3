package site.obvoro.common.trade.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;

/** 销售单 (tranb1h/tranb1b, TB_ BC; 零售单 BE and 销售退货单 AG are in tranb2h) as other modules read them. */
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService {

    /** The lines of the sale TBNo_; an unknown sale fails. */
    public boolean download() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from tranb1h");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        head.openReadonly();
        // Checked before copying, so an unknown number fails instead of returning an empty head.
        DataValidateException.stopRun(String.format("销售单 %s 不存在！", tbNo), head.eof());
        dataOut().head().copyValues(head.current());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from tranb1b");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        dataOut().appendDataSet(body.openReadonly());
        // Leaves the cursor on the first line for the caller.
        dataOut().first();
        return true;
    }

    /**
     * The effective documents of TBDate_From..TBDate_To: purchases (chkIn, trana2h: Amount3, Amount4 = paid; a purchase
     * return BG negative), sales (chkOutBC, tranb1h) and retail sales (chkOutBE, tranb2h) (Amount1, Profit_, Amount2 =
     * received), paid or received in full with PayType_ 0 (现金), else in cash (and bank); Diff = Amount2 - Amount4; with
     * ObjName and user names.
     */
    public boolean Search2() {
        DataRow headIn = dataIn().head();
        FastDate from = headIn.getFastDate("TBDate_From"), to = headIn.getFastDate("TBDate_To");
        if (headIn.getBoolean("chkIn")) {
            // A purchase return counts negative, so in sums it takes away from purchases.
            String amount = "(case when h.TB_='BG' then -h.TOriAmount_ else h.TOriAmount_ end)";
            // With PayType_ 0 the whole signed amount counts as paid. Otherwise a return counts as
            // nothing paid and a purchase as its CashAmount_.
            String paid = String.format("(case when h.PayType_=0 then %s when h.TB_='BG' then 0 else h.CashAmount_ end)", amount);
            MysqlQuery query = new MysqlQuery(this);
            query.add("select h.*,h.SupCode_ as ObjCode_,s.ShortName_ as ObjName,%s as Amount3,0 as Amount2,", amount);
            // Nothing is received on purchases (Amount2 0), so Diff is minus what was paid.
            query.add("%s as Amount4,-%s as Diff from trana2h h", paid, paid);
            query.add("left join supinfo s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_");
            query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Status_", TBStatusEnum.已生效.ordinal()).gte("h.TBDate_", from)
                    .lte("h.TBDate_", to).build();
            append(query.openReadonly());
        }
        for (String tb : new String[] { "BC", "BE" }) {
            if (!headIn.getBoolean("chkOut" + tb))
                continue;
            // With PayType_ 0 the sale counts as received in full, otherwise as cash plus bank.
            String received = "(case when h.PayType_=0 then h.TOriAmount_ else h.CashAmount_+h.BankAmount_ end)";
            MysqlQuery query = new MysqlQuery(this);
            query.add("select h.*,h.CusCode_ as ObjCode_,c.ShortName_ as ObjName,h.TOriAmount_ as Amount1,");
            // BC reads tranb1h and BE tranb2h; the TB_ condition keeps other kinds in those tables
            // out.
            query.add("%s as Amount2,0 as Amount4,%s as Diff from %s h", received, received, "BC".equals(tb) ? "tranb1h" : "tranb2h");
            query.add("left join cusinfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_");
            query.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Status_", TBStatusEnum.已生效.ordinal()).eq("h.TB_", tb)
                    .gte("h.TBDate_", from).lte("h.TBDate_", to).build();
            append(query.openReadonly());
        }
        // Purchases and sales are appended in separate passes; this sort interleaves them by date,
        // then number.
        dataOut().setSort(new String[] { "TBDate_", "TBNo_" });
        return true;
    }

    /** The lines (TBNo_, It_) of the sales BCNos (comma separated) with the receivable statement line (CRNo_, CRIt_) they are on. */
    public boolean searchBCAndCR() {
        withCR(this, "TBNo_", dataIn().head().getString("BCNos"));
        return true;
    }

    /** Rows of the sale lines whose field is one of the comma separated numbers, with CRNo_/CRIt_ from crbillb (SrcNo_). */
    static void withCR(CustomService service, String field, String numbers) {
        // A blank list adds nothing rather than querying with an empty IN.
        if (numbers.isBlank())
            return;
        MysqlQuery query = new MysqlQuery(service);
        query.add("select b.*,ifnull(c.TBNo_,'') as CRNo_,ifnull(c.It_,0) as CRIt_ from tranb1b b");
        // The join is on SrcNo_ alone, so a line appears once for each crbillb row of its
        // document. With none, CRNo_ is '' and CRIt_ is 0.
        query.add("left join crbillb c on c.CorpNo_=b.CorpNo_ and c.SrcNo_=b.TBNo_");
        // Split on commas as given: "A,B" gives A and B, and spaces stay part of a number.
        query.addWhere().eq("b.CorpNo_", service.getCorpNo()).in("b." + field, List.of(numbers.split(","))).build();
        query.add("order by b.TBNo_,b.It_");
        service.dataOut().appendDataSet(query.openReadonly());
    }

    /**
     * Each row is copied whole, plus the names of its AppUser_ and UpdateUser_.
     */
    private void append(MysqlQuery query) {
        for (DataRow row : query)
            dataOut().append().copyRecord(row).setValue("AppUserName", UserList.getName(row.getString("AppUser_")))
                    .setValue("UpdateUserName", UserList.getName(row.getString("UpdateUser_")));
    }
}
