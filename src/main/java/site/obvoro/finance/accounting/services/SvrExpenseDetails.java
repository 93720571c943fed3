/*
 * Builds a month-by-month expense table for an account code range from confirmed vouchers other
 * than 损益结转凭证. One grouped query fills a map keyed "account|yyyyMM" with debits less credits. The
 * head then receives one caption per month of the range. Each account of the range takes, by code
 * prefix, its month fields and its end-year total from that map.
 */
package site.obvoro.finance.accounting.services;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.entity.TAccType;

/**
 * 费用明细表: for each account of a code range, the expense of each month (debits less credits of the
 * confirmed vouchers, the profit and loss carry-over left out) and the sum of the months of the end year.
 * The head holds one item a month: caption "yyyy年MM月" = the field of that month.
 */
@Component
public class SvrExpenseDetails implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String startYM = headIn.getString("StartYM_").replace("-", ""), endYM = headIn.getString("EndYM_").replace("-", "");
        DataValidateException.stopRun("起始年月不允许为空！", startYM.isEmpty());
        DataValidateException.stopRun("结束年月不允许为空！", endYM.isEmpty());
        // String comparison orders yyyyMM values correctly.
        DataValidateException.stopRun("起始年月不能大于结束年月！", startYM.compareTo(endYM) > 0);
        String startCode = headIn.getString("StartCode_");
        DataValidateException.stopRun("起始科目不允许为空！", Utils.isEmpty(startCode));
        // An empty end code makes the range the start code alone, together with its sub-accounts.
        String endCode = Utils.isEmpty(headIn.getString("EndCode_")) ? startCode : headIn.getString("EndCode_");
        // The read starts at the earlier of startYM and January of the end year, so the year total
        // can include months before the range. For example, start 202402 and end 202403 read from
        // 202401, and January counts only in Amount_.
        String from = startYM.compareTo(endYM.substring(0, 4) + "01") < 0 ? startYM : endYM.substring(0, 4) + "01";
        // month amounts per posted account: key account|yyyyMM
        Map<String, Double> amounts = new HashMap<>();
        for (var row : FinanceDb.query(handle, "select b.AccCode_,date_format(h.TBDate_,'%Y%m') as ym,sum(b.DrAmount_-b.CrAmount_) as a"
                + " from AC_TranH h inner join AC_TranB b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_"
                + " where h.CorpNo_=? and h.Status_=? and h.AccType_<>? and date_format(h.TBDate_,'%Y%m') between ? and ?"
                + " group by b.AccCode_,date_format(h.TBDate_,'%Y%m')", handle.getCorpNo(), TBStatusEnum.已生效.ordinal(),
                TAccType.损益结转凭证.ordinal(), from, endYM))
            amounts.put(row.get("AccCode_") + "|" + row.get("ym"), SvrGeneralIedger.num(row.get("a")));

        DataSet dataOut = new DataSet();
        // Steps one month at a time; each head item maps the caption to the field name YM+yyyyMM.
        for (String ym = startYM; ym.compareTo(endYM) <= 0; ym = new Datetime(ym).inc(Datetime.DateType.Month, 1).getYearMonth())
            dataOut.head().setValue(ym.substring(0, 4) + "年" + ym.substring(4) + "月", "YM" + ym);
        for (var acc : SvrGeneralIedger.accounts(handle, startCode, endCode)) {
            String code = (String) acc.get("Code_");
            int sign = SvrGeneralIedger.bool(acc.get("DrCr_")) ? -1 : 1;
            dataOut.append().setValue("Code_", code).setValue("Name_", acc.get("Name_"));
            double year = 0;
            // Prefix matching means an account also takes its sub-accounts' lines, so 6602
            // includes 660201; only months from startYM fill fields, and only months of the end
            // year add to year.
            for (var item : amounts.entrySet()) {
                String ym = item.getKey().substring(item.getKey().indexOf('|') + 1);
                if (!item.getKey().startsWith(code))
                    continue;
                if (ym.compareTo(startYM) >= 0) {
                    String field = "YM" + ym;
                    // Adds onto the current row, because several matching keys can fall in the
                    // same month.
                    dataOut.setValue(field, SvrGeneralIedger.round(dataOut.getDouble(field) + sign * item.getValue()));
                }
                if (ym.startsWith(endYM.substring(0, 4)))
                    year += sign * item.getValue();
            }
            // Months without lines are set to 0.0, so every row has every month field.
            for (String field : dataOut.head().items().values().stream().map(String::valueOf).toList())
                if (!dataOut.current().hasValue(field))
                    dataOut.setValue(field, 0.0);
            // Credit-direction accounts have every figure multiplied by -1 before rounding.
            dataOut.setValue("Amount_", SvrGeneralIedger.round(year));
        }
        return dataOut.setState(1);
    }
}
