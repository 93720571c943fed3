/*
 * Computes the current month's receivable or payable figures in CNY for the dashboard cards.
 * searchARAPData sums billed, paid and closing amounts into the head of its result, and
 * searchBarData lists up to five counterparties with the largest closing balance. Both pick the
 * side from TB_ in the input head: AR selects customers and the acc.ar.manage passport, and any
 * other value selects suppliers and acc.ap.manage. Both join ARAPamount to that table on company
 * and object code, then narrow rows by the UserAccredit switch and, unless ShowAllCus is on, to
 * objects whose sales or app user is the caller.
 */
package site.obvoro.finance.cash.service;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmTools;

@Component
public class SvrARAPManage implements IService {

    /**
     * Returns an empty body with the three totals in the head. They start at 0, so a caller
     * reading the head gets numbers even when the passport check returns early.
     */
    public DataSet searchARAPData(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        head.setValue("BillAmount_", 0);
        head.setValue("ActualAmount_", 0);
        head.setValue("EndAmount_", 0);
        String tb = headIn.getString("TB_");
        String userCode = handle.getUserCode();
        boolean isAR = TBType.AR.name().equals(tb);
        String passport = isAR ? "acc.ar.manage" : "acc.ap.manage";
        String objTable = isAR ? "cusinfo" : "supinfo";
        PassportRecord ps = new PassportRecord(handle, passport);
        if (!ps.isExecute())
            return dataOut.setState(1);

        // Runs after the passport check, so an empty TB_ is first treated as AP and checked
        // against acc.ap.manage. Only a caller holding that passport reaches this exception.
        if (Utils.isEmpty(tb))
            throw new WorkingException("单别不允许为空！");

        FastDate now = new FastDate();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(ActualAmount_) as ActualAmount_,sum(BillAmount_) as BillAmount_,");
        query.add("sum(EndAmount_) as EndAmount_ from %s a inner join %s c", "ARAPamount", objTable);
        query.add("on a.CorpNo_=c.CorpNo_ and a.ObjCode_=c.Code_");
        // YM_ is matched to the current year-month from FastDate, so the totals cover only this
        // month's rows.
        query.add("where a.CorpNo_='%s' and a.YM_='%s' and a.TB_='%s' and a.Currency_='CNY'",
                handle.getCorpNo(), now.getYearMonth(), tb);

        // 判断是否开启了限制只显示当前员工负责的客户的选项
        // 需要判断当前员工是否存在所属的客户或供应商
        if (PdmTools.enableUserAccredit(handle)) {
            // Added only when user accreditation is enabled. It requires a UserAccredit row for
            // this company and user that passes the prefix test.
            query.add("and exists(select UID_ from %s where CorpNo_='%s' and UserCode_='%s' and left(ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), userCode);
        }
        if (!ShowAllCus.isOn(handle)) {
            query.add("and (c.SalesCode_='%s' or c.AppUser_='%s')", userCode, userCode);
        }
        query.openReadonly();
        // The sum query yields one row, which is read straight into the head over the zero
        // defaults.
        head.setValue("BillAmount_", query.getDouble("BillAmount_"));
        head.setValue("ActualAmount_", query.getDouble("ActualAmount_"));
        head.setValue("EndAmount_", query.getDouble("EndAmount_"));

        return dataOut.setState(1);
    }

    public DataSet searchBarData(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // These five placeholder rows with value 0 are what the caller gets when the passport is
        // missing or the query finds nothing.
        dataOut.append().setValue("XName_", "暂无数据").setValue("Value_", 0);
        dataOut.append().setValue("XName_", "暂无数据").setValue("Value_", 0);
        dataOut.append().setValue("XName_", "暂无数据").setValue("Value_", 0);
        dataOut.append().setValue("XName_", "暂无数据").setValue("Value_", 0);
        dataOut.append().setValue("XName_", "暂无数据").setValue("Value_", 0);

        String tb = headIn.getString("TB_");
        String userCode = handle.getUserCode();
        boolean isAR = TBType.AR.name().equals(tb);
        String passport = isAR ? "acc.ar.manage" : "acc.ap.manage";
        String objTable = isAR ? "cusinfo" : "supinfo";
        PassportRecord ps = new PassportRecord(handle, passport);
        if (!ps.isExecute())
            return dataOut.setState(1);

        FastDate now = new FastDate();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select a.EndAmount_ as Value_,o.Name_ as XName_ from %s a", "ARAPamount");
        query.add("inner join %s o on a.CorpNo_=o.CorpNo_ and a.ObjCode_=o.Code_", objTable);
        query.add("where a.CorpNo_='%s' and a.YM_='%s'", handle.getCorpNo(), now.getYearMonth());
        query.add("and a.TB_='%s' and a.Currency_='CNY'", tb);
        // 判断是否开启了限制只显示当前员工负责的客户的选项
        // 需要判断当前员工是否存在所属的客户或供应商
        if (PdmTools.enableUserAccredit(handle)) {
            query.add("and exists(select UID_ from %s where CorpNo_='%s'", "UserAccredit",
                    handle.getCorpNo());
            query.add("and UserCode_='%s' and left(ObjType_,length(ObjCode_))=ObjCode_)", userCode);
        }
        if (!ShowAllCus.isOn(handle)) {
            query.add("and (o.SalesCode_='%s' or o.AppUser_='%s')", userCode, userCode);
        }
        query.add("order by a.EndAmount_ desc");
        // Ordered by EndAmount_ descending and capped at five, this gives the five largest closing
        // balances.
        query.setMaximum(5).openReadonly();
        if (query.eof())
            return dataOut.setState(1);
        // Returns the query itself, whose columns are the aliases Value_ and XName_ that the card
        // services read.
        return query.setState(1);
    }
}
