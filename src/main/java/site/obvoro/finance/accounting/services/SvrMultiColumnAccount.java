/*
 * Builds a multi-column ledger for a non-leaf account whose columns are its sub-accounts. search
 * reads the voucher lines of every account whose code begins with the chosen code. It separately
 * reads the balances from the amount table for the same accounts up to the month before the start.
 * The balance rows seed an opening row, per-column headings in the head, year-to-date figures and
 * closing balances. The voucher loop then writes one row per line with a running balance and a
 * signed amount in that account's column. Three working rows hold the month total, year-to-date
 * total and closing balance; they are flushed whenever the month changes and once more at the end.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.Arrays;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.entity.Acctype2Entity;

@Component
public class SvrMultiColumnAccount implements IService {

    @DataValidate(value = "AccCode_", message = "会计科目不允许为空！")
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        //起始年月早于开账年月时取开账年月
        String YM = AccGeneralInitYearMonth.isLtAccOpening(handle, handIn.getString("StartYM_")) ? AccGeneralInitYearMonth.getYearMonth(handle) : handIn.getString("StartYM_");
        Datetime startDate = new Datetime(YM).toMonthBof();
        Datetime endDate = new Datetime(handIn.getString("EndYM_")).toMonthEof();

        //核算科目
        String code = handIn.getString("AccCode_");
        Acctype2Entity aEntity = EntityOne.open(handle, Acctype2Entity.class, code).get();
        // Children_ of zero marks a leaf account, which has no sub-accounts to spread into
        // columns, so the request is refused with the code in the message.
        if (aEntity.getChildren_() == 0) {
            throw new WorkingException(String.format("您所选的科目:%s 无法生成多栏账，请选择非明细科目！", code));
        }

        //查询传票数据
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,b.TBNo_,b.AccCode_,b.Desc_,b.DrAmount_,b.CrAmount_,acc.Code_,acc.Name_,acc.DrCr_ from %s h", "AC_TranH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.It_=b.PIt_", "AC_TranB");
        query.add("inner join %s acc on b.CorpNo_=acc.CorpNo_ and b.AccCode_=acc.Code_", "AccType2");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", startDate, endDate);
        if (handIn.hasValue("IsPosting"))
            where.in("h.Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        else
            where.eq("h.Status_", TBStatusEnum.已生效);
        where.build();
        // The prefix match is appended after the built WHERE clause, so it acts as one more AND
        // condition covering the account and every code that starts with it.
        query.add("and b.AccCode_ like '%s'", Utils.safeString(code) + "%");
        // Ordering by date lets the loop below detect a month change by comparing consecutive
        // rows.
        query.add("order by h.TBDate_,b.TBNo_,b.AccCode_");
        query.openReadonly();

        //查询期初余额
        MysqlQuery query21 = new MysqlQuery(handle);
        String startYM = new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth();
        // endYM is the month before the start; startYM comes from cut and falls back to endYM when
        // it is later, so the sums cover a range ending just before the report.
        String endYM = new Datetime(YM).inc(Datetime.DateType.Month, -1).getYearMonth();
        //起始年月晚于上月时以上月为准
        if (Integer.parseInt(startYM) > Integer.parseInt(endYM)) {
            startYM = endYM;
        }
        // InitAmount_ and EndAmount_ take only the endYM row, while DrAmount_ and CrAmount_ sum
        // every month in the range, grouped per account.
        query21.add("select acc.PCode_,acc.Name_,acc.DrCr_,ao.AccCode_,sum(if(YM_='%s',ao.InitAmount_,0)) as InitAmount_,", endYM);
        query21.add("sum(ao.DrAmount_) as DrAmount_,sum(ao.CrAmount_) as CrAmount_,");
        query21.add("sum(if(YM_='%s',ao.EndAmount_,0)) as EndAmount_ from %s ao", endYM, "AC_Amount2");
        query21.add("inner join %s acc on ao.CorpNo_=acc.CorpNo_ and ao.AccCode_=acc.Code_", "AccType2");
        query21.add("where ao.CorpNo_='%s'", handle.getCorpNo());
        query21.add("and ao.YM_ between '%s' and '%s'", startYM, endYM);
        query21.add("and ao.AccCode_ like '%s'", Utils.safeString(code) + "%");
        query21.add("group by ao.AccCode_");
        query21.openReadonly();

        Boolean drCr_ = aEntity.getDrCr_();
        String DrCr = drCr_ ? "贷" : "借";
        // The running balance starts from EndAmount_ of the balance query's first row, or zero
        // when it returned nothing.
        double initAmount = query21.eof() ? 0 : query21.getDouble("EndAmount_");
        //存储数据集
        DataSet dataSet = new DataSet();
        //科目本期合计
        DataRow dataRow1 = new DataRow();
        //科目本年合计
        DataRow dataRow2 = new DataRow();
        //期末余额
        DataRow dataRow3 = new DataRow();
        // The head collects column headings keyed CodeName_ plus account code, set by both loops
        // below.
        DataRow head = dataSet.head();

        //期初余额，无科目名字字段
        if (query21.eof()) {
            // Without balance rows the report still opens with a zero, balanced opening row.
            dataSet.append();
            dataSet.setValue("TBDate_", startDate);
            dataSet.setValue("Desc_", "期初余额");
            dataSet.setValue("DrCr_", "平");
            dataSet.setValue("Amount_", 0);
        }

        while (query21.fetch()) {
            //期初余额的科目是查询的科目
            if (code.equals(query21.getString("AccCode_"))) {
                // The chosen account's own row gives the opening row and seeds Amount_ of the
                // month and year totals; its prior debit and credit enter the year total only when
                // the cut month is not after endYM.
                dataSet.append();
                dataSet.setValue("TBDate_", startDate);
                dataSet.setValue("Desc_", "期初余额");
                dataSet.setValue("DrCr_", initAmount == 0 ? "平" : DrCr);
                dataSet.setValue("Amount_", initAmount);

                dataRow1.setValue("Amount_",initAmount);
                dataRow2.setValue("Amount_",initAmount);
                //如果月份大于扎账期间则不需要累加
                if (Integer.parseInt(new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth()) <= Integer.parseInt(endYM)){
                    dataRow2.setValue("DrAmount_", query21.getDouble("DrAmount_"));
                    dataRow2.setValue("CrAmount_", query21.getDouble("CrAmount_"));
                }
            } else {
                // Any other row is a sub-account column: its heading shows its side, code and
                // name, and the parent's heading and year value are removed so a parent with
                // children keeps no column of its own.
                String Drcr = query21.getBoolean("DrCr_") ? "贷方" : "借方";
                //父类科目标题
                String pcKey = "CodeName_" + query21.getString("PCode_");
                //子类科目标题
                String accKey = "CodeName_" + query21.getString("AccCode_");
                head.remove(pcKey);
                head.setValue(accKey, Drcr + "<br>" + query21.getString("AccCode_") + "<br>" + query21.getString("Name_"));

                // The sub-account's closing balance goes into the current dataset row and into
                // dataRow3 as that column's starting closing balance.
                dataSet.setValue(accKey, query21.getDouble("EndAmount_"));
                dataRow3.setValue(accKey, query21.getString("EndAmount_"));

                dataRow2.remove(pcKey);
                double amoount = 0;
                //如果月份大于扎账期间则不需要累加
                if (Integer.parseInt(new Datetime(YM).cut(Datetime.DateType.Month).getYearMonth()) <= Integer.parseInt(endYM)) {
                    // The prior net is signed by the sub-account's own side, e.g. a debit-side
                    // column with debit 800 and credit 300 starts the year at 500.
                    if (query21.getBoolean("DrCr_"))
                        amoount = query21.getDouble("CrAmount_") - query21.getDouble("DrAmount_");
                    else
                        amoount = query21.getDouble("DrAmount_") - query21.getDouble("CrAmount_");
                }
                dataRow2.setValue(accKey, amoount);
            }
        }
        // bool holds the year-month of the previous voucher line; null means no line has been seen
        // yet, so nothing is flushed before the first.
        String bool = null;
        String dc = drCr_ ? "贷" : "借";
        dc = initAmount == 0 ? "平" : dc;
        dataRow1.setValue("Desc_", "本期合计");
        dataRow1.setValue("DrCr_", dc);
        dataRow2.setValue("Desc_", "本年累计");
        dataRow2.setValue("DrCr_", dc);
        dataRow3.setValue("Desc_", "期末余额");
        dataRow3.setValue("DrCr_", dc);
        while (query.fetch()) {
            //科目标题
            String codeKey = "CodeName_" + query.getString("Code_");

            String Drcr = query.getBoolean("DrCr_") ? "贷方" : "借方";
            head.setValue(codeKey, Drcr + "<br>" + query.getString("AccCode_") + "<br>" + query.getString("Name_"));

            String dateKey = query.getFastDate("TBDate_").getYearMonth();
            //月份变化时插入上月的合计行
            if (bool != null && !bool.equals(dateKey)) {
                // On a month change the month total is written and restarted, the year total is
                // written and restarted only when the year part differs, and the closing-balance
                // row is written but kept, since balances carry on.
                dataSet.append();
                dataSet.copyRecord(dataRow1);
                dataRow1 = new DataRow();

                dataSet.append();
                dataSet.copyRecord(dataRow2);

                //跨年要清空
                if (Integer.parseInt(bool.substring(0, 4)) != Integer.parseInt(dateKey.substring(0, 4))) {
                    dataRow2 = new DataRow();
                }

                dataSet.append();
                dataSet.copyRecord(dataRow3);
            }
            bool = dateKey;

            //借贷代码
            String drCr = drCr_ ? "贷" : "借";
            //结余金额
            if (drCr_) {
                // The running balance follows the chosen account's side, not the line's: for a
                // credit-side account, debit 200 on balance 1000 gives 800.
                if (query.getDouble("DrAmount_") != 0) {
                    initAmount -= query.getDouble("DrAmount_");
                } else {
                    initAmount += query.getDouble("CrAmount_");
                }
            } else {
                if (query.getDouble("DrAmount_") != 0) {
                    initAmount += query.getDouble("DrAmount_");
                } else {
                    initAmount -= query.getDouble("CrAmount_");
                }
            }
            drCr = initAmount == 0 ? "平" : drCr;
            dataSet.append();
            dataSet.setValue("DrCr_", drCr);
            dataSet.setValue("Amount_", initAmount);
            dataSet.setValue("TBDate_", query.getString("TBDate_"));
            dataSet.setValue("TBNo_", query.getString("TBNo_"));
            dataSet.setValue("AccCode_", query.getString("AccCode_"));
            dataSet.setValue("Desc_", query.getString("Desc_"));
            dataSet.setValue("DrAmount_", query.getString("DrAmount_"));
            dataSet.setValue("CrAmount_", query.getString("CrAmount_"));
            // The column amount is signed by the line's own account side, e.g. a credit-side
            // sub-account with credit 150 and debit 0 adds 150 to its column.
            double amount = query.getBoolean("DrCr_") ? query.getDouble("CrAmount_") - query.getDouble("DrAmount_") : query.getDouble("DrAmount_") - query.getDouble("CrAmount_");
            dataSet.setValue(codeKey, amount);

            //科目本期合计
            dataRow1.setValue("Desc_", "本期合计");
            dataRow1.setValue("DrCr_", drCr);
            // Each line adds its debit, credit and column amount into the month and year totals,
            // and both take the latest running balance.
            dataRow1.setValue("DrAmount_", dataRow1.getDouble("DrAmount_") + query.getDouble("DrAmount_"));
            dataRow1.setValue("CrAmount_", dataRow1.getDouble("CrAmount_") + query.getDouble("CrAmount_"));
            dataRow1.setValue(codeKey, dataRow1.getDouble(codeKey) + amount);
            dataRow1.setValue("Amount_", initAmount);

            //科目本年合计
            dataRow2.setValue("Desc_", "本年累计");
            dataRow2.setValue("DrCr_", drCr);
            dataRow2.setValue("DrAmount_", dataRow2.getDouble("DrAmount_") + query.getDouble("DrAmount_"));
            dataRow2.setValue("CrAmount_", dataRow2.getDouble("CrAmount_") + query.getDouble("CrAmount_"));
            dataRow2.setValue(codeKey, dataRow2.getDouble(codeKey) + amount);
            dataRow2.setValue("Amount_", initAmount);

            //科目期末余额
            dataRow3.setValue("Amount_", initAmount);
            dataRow3.setValue("DrCr_", drCr);
            dataRow3.setValue(codeKey, dataRow3.getDouble(codeKey) + amount);
        }
        //增加最后一月的 本期合计和本年累计
        dataSet.append();
        dataSet.copyRecord(dataRow1);
        dataSet.append();
        dataSet.copyRecord(dataRow2);
        //期末余额
        dataSet.append();
        dataSet.copyRecord(dataRow3);

        return dataSet.setState(1);
    }

}
