/*
 * Builds a cash journal for one bank over a span of months within one year, and returns it as a
 * DataSet of display rows. The opening balance comes from a monthly balance record, and effective
 * receipts (AR), payments (AP), transfers (BM) and expenses (FY) for that bank are merged into one
 * list sorted by date. Documents dated before the start are folded into the opening balance and
 * then dropped. The rest become one row each with a running balance. Daily and monthly total rows
 * are inserted as the date changes, and a year-to-date row is added at the end.
 */
package site.obvoro.finance.bank.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Apcashh;
import site.obvoro.common.core.entity.Apdepth;
import site.obvoro.common.core.entity.Arcashh;
import site.obvoro.common.core.entity.BankamountEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;

@Component
@LastModified(main = "张三", name = "张三", date = "2024-03-29")
public class SvrCapitalBankJournal implements IService {
    public DataSet search(IHandle handle, DataRow handIn) throws DataValidateException {
        Datetime startYm;
        // A start before the accounting opening month is moved up to the opening month, so no
        // balances or documents before it are read.
        if (AccInitYearMonth.isLtOpening(handle, handIn.getDatetime("StartYM_").getYearMonth())) {
            startYm = new Datetime(AccInitYearMonth.getYearMonth(handle));
        } else {
            startYm = handIn.getDatetime("StartYM_");
        }
        Datetime endYm = handIn.getDatetime("EndYM_");
        String name = handIn.getString("Name_");
        // Name_ is used three ways: as the bank's Name_, as BankCode_ in the balance table, and as
        // BankName_ on the documents.
        DataValidateException.stopRun("银行名称不允许为空！", Utils.isEmpty(name));
        EntityOne<BankInfoEntity> bankOne = EntityOne.open(handle, BankInfoEntity.class, where -> {
            where.eq("Name_", name);
        });
        DataValidateException.stopRun(String.format("该银行：%s，不存在！", name), bankOne.isEmpty());
        DataValidateException.stopRun("不支持跨年查询！", !startYm.getYear().equals(endYm.getYear()));
        // ym picks the balance record that seeds the opening. For a start in March, incYM is
        // February of the same year, and February's closing balance is used. For a start in
        // January, incYM falls in the previous year, so January's own record is used and its
        // InitAmount_ is read instead.
        Datetime incYM = new Datetime(startYm.getYearMonth()).inc(Datetime.DateType.Month,-1);
        String ym;
        if (incYM.getYear().equals(startYm.getYear())) {
            ym = incYM.getYearMonth();
        } else {
            ym = startYm.getYearMonth();
        }
        EntityOne<BankamountEntity> bankAmountOne = EntityOne.open(handle, BankamountEntity.class, where -> {
       where.eq("YM_",ym);
       where.eq("BankCode_",name);
        });
        // All four queries start at the first day of the start month rather than at startYm, so
        // documents earlier in that month can be folded into the opening balance below.
        EntityMany<Apcashh> apMany = EntityMany.open(handle, Apcashh.class, where -> {
            where.between("TBDate_", startYm.toMonthBof(), endYm);
            where.eq("BankName_", name);
            where.eq("Status_", TBStatusEnum.已生效);
        });
        EntityMany<Arcashh> arMany = EntityMany.open(handle, Arcashh.class, where -> {
            where.between("TBDate_", startYm.toMonthBof(), endYm);
            where.eq("BankName_", name);
            where.eq("Status_", TBStatusEnum.已生效);
        });
        EntityMany<Apdepth> bmMany = EntityMany.open(handle, Apdepth.class, where -> {
            where.between("TBDate_", startYm.toMonthBof(), endYm);
            where.eq("TB_", TBType.BM.name());
            where.eq("Status_", TBStatusEnum.已生效);
            where.AND().eq("DeptCode_", bankOne.get().getCode_()).or().eq("BankName_",name);
        });
        EntityMany<Apdepth> fyMany = EntityMany.open(handle, Apdepth.class, where -> {
            where.between("TBDate_", startYm.toMonthBof(), endYm);
            where.eq("TB_", TBType.FY.name());
            where.eq("Status_", TBStatusEnum.已生效);
            where.eq("BankName_", name);
        });
        DataSet arApData = new DataSet();
        arApData.appendDataSet(apMany.dataSet());
        arApData.appendDataSet(arMany.dataSet());
        arApData.appendDataSet(bmMany.dataSet());
        arApData.appendDataSet(fyMany.dataSet());
        // Both loops below depend on date order: the first stops at the first document not before
        // startYm, and the second finds day and month changes by comparing each row with the
        // previous one.
        arApData.setSort(new String[]{"TBDate_"});
        Double initAmount = 0.00;
        double arYearAmount = 0.00;
        double apYearAmount = 0.00;
        // With no balance record, the opening balance and both year totals stay at zero.
        if (bankAmountOne.isPresent()) {
            if (!incYM.getYear().equals(startYm.getYear())) {
                initAmount = bankAmountOne.get().getInitAmount_();
                arYearAmount =0.00;
                apYearAmount = 0.00;
            }else {
                initAmount = bankAmountOne.get().getEndAmount_();
                arYearAmount =bankAmountOne.get().getInAmount_();
                apYearAmount = bankAmountOne.get().getOutAmount_();
            }
        }
        // 起始日期之前的单据计入期初余额后移除
        while (arApData.fetch()) {
            Datetime tbDate = arApData.getDatetime("TBDate_");
            // Since rows are sorted, the first row on or after startYm ends the scan, and every
            // row removed before it is already in initAmount.
            if (!tbDate.before(startYm))
                break;
            double amount = 0.00;
            // Signs: AR adds Amount_ and AP subtracts it. FY subtracts OriAmount_. BM adds
            // OriAmount_ when this bank is the DeptCode_ side and subtracts it when it is the
            // BankName_ side.
            if (arApData.getString("TB_").equals(TBType.AR.name())) {
                amount = arApData.getDouble("Amount_");
            } else if (arApData.getString("TB_").equals(TBType.AP.name())) {
                amount = arApData.getDouble("Amount_") * -1;
            } else if (arApData.getString("TB_").equals(TBType.BM.name())) {
                if (arApData.getString("DeptCode_").equals(bankOne.get().getCode_()) ) {
                    amount = arApData.getDouble("OriAmount_");
                }else if (arApData.getString("BankName_").equals(name)) {
                    amount = arApData.getDouble("OriAmount_") * -1;
                }
            }else if (arApData.getString("TB_").equals(TBType.FY.name())) {
                amount = arApData.getDouble("OriAmount_") * -1;
            }
            // Rounding to two decimals at each step keeps floating-point drift out of the balance.
            initAmount = Utils.roundTo(initAmount+amount, -2);
            arApData.delete();
        }
        // Rewinds so the second pass starts at the first remaining document.
        arApData.first();

        DataSet dataSet = new DataSet();
        dataSet.append();
        dataSet.setValue("TBDate_", startYm); 
        dataSet.setValue("Desc_","期初余额");
        dataSet.setValue("Amount_",getAmount(initAmount));
        double arDayAmount = 0.00;
        double apDayAmount = 0.00;
        double arMonthAmount = 0.00;
        double apMonthAmount = 0.00;
        // dayDate and yearMonth hold the day and month of the previous document. With no documents
        // left they fall back to startYm, so the closing total rows still get a date.
        Datetime dayDate = arApData.eof() ? startYm : arApData.getDatetime("TBDate_");
        Integer yearMonth = arApData.eof() ? Integer.parseInt(startYm.getYearMonth()) : Integer.parseInt(arApData.getDatetime("TBDate_").getYearMonth());
        while (arApData.fetch()) {
            // A date change closes the previous day with a daily-total row carrying the balance as
            // of that day, then resets the daily sums.
            if (dayDate.before(arApData.getDatetime("TBDate_")) || dayDate.after(arApData.getDatetime("TBDate_")) ) {
                dataSet.append();
                dataSet.setValue("TBDate_", dayDate);
                dataSet.setValue("Desc_","本日合计");
                dataSet.setValue("Amount_", getAmount(initAmount));
                dataSet.setValue("ArAmount_",getAmount(arDayAmount));
                dataSet.setValue("ApAmount_", getAmount(apDayAmount));
                dayDate = arApData.getDatetime("TBDate_");
                arDayAmount =0.00;
                apDayAmount = 0.00;
                // A month change is checked only here because it always comes with a date change.
                // The month-total row is dated at the last day of the finished month, using the
                // first ten characters of the month-end date text.
                if (yearMonth != Integer.parseInt(arApData.getDatetime("TBDate_").getYearMonth())) {
                    dataSet.append();
                    dataSet.setValue("TBDate_", new FastDate(""+yearMonth).toMonthEof().toString().substring(0,10));
                    dataSet.setValue("Desc_","本月合计");
                    dataSet.setValue("Amount_", getAmount(initAmount));
                    dataSet.setValue("ArAmount_",getAmount(arMonthAmount));
                    dataSet.setValue("ApAmount_", getAmount(apMonthAmount));
                    yearMonth = Integer.parseInt(arApData.getDatetime("TBDate_").getYearMonth());
                    arMonthAmount =0.00;
                    apMonthAmount = 0.00;
                }
            }
            dataSet.append();
            dataSet.setValue("TBDate_", arApData.getDatetime("TBDate_"));
            dataSet.setValue("TBNo_", arApData.getString("TBNo_"));
            // Each document row shows its type title and fills only one of ArAmount_ and
            // ApAmount_, leaving the other unset.
            String tb = arApData.getString("TB_");
            TBType tbType = TBType.of(tb);
            dataSet.setValue("TBType_", tbType.title());
            if (TBType.AR == tbType) {
                dataSet.setValue("Desc_", arApData.getString("Subject_"));
                dataSet.setValue("ArAmount_", arApData.getString("Amount_"));
            } else if (TBType.AP == tbType) {
                dataSet.setValue("Desc_", arApData.getString("Subject_"));
                dataSet.setValue("ApAmount_", arApData.getString("Amount_"));
            }else if (TBType.FY == tbType) {
                dataSet.setValue("Desc_", arApData.getString("Remark_"));
                dataSet.setValue("ApAmount_", arApData.getString("OriAmount_"));
            } else if (TBType.BM == tbType) {
                dataSet.setValue("Desc_", arApData.getString("Remark_"));
                // DeptCode_ is tested first, so a transfer that matches both sides is shown as an
                // inflow.
                if (arApData.getString("DeptCode_").equals(bankOne.get().getCode_())) {
                    dataSet.setValue("ArAmount_",arApData.getString("OriAmount_"));
                    
                } else if (arApData.getString("BankName_").equals(name)) {
                    dataSet.setValue("ApAmount_",arApData.getString("OriAmount_"));
                    
                }
            }
            // Amount_ on a document row is the balance after that document: an AR row of 30 on a
            // balance of 100.00 gives 130.00.
            initAmount = Utils.roundTo(initAmount + dataSet.getDouble("ArAmount_") - dataSet.getDouble("ApAmount_"),-2);
            dataSet.setValue("Amount_", getAmount(initAmount));
            arDayAmount = Utils.roundTo(arDayAmount + dataSet.getDouble("ArAmount_"),-2);
            apDayAmount = Utils.roundTo(apDayAmount + dataSet.getDouble("ApAmount_"),-2);
            arMonthAmount = Utils.roundTo(arMonthAmount + dataSet.getDouble("ArAmount_"),-2);
            apMonthAmount = Utils.roundTo(apMonthAmount + dataSet.getDouble("ApAmount_"),-2);
            // The year sums keep adding to the InAmount_ and OutAmount_ values seeded from the
            // balance record.
            arYearAmount = Utils.roundTo(arYearAmount + dataSet.getDouble("ArAmount_"),-2);
            apYearAmount = Utils.roundTo(apYearAmount + dataSet.getDouble("ApAmount_"),-2);
        }
        // The last day and month are closed after the loop, then a year-to-date row dated at the
        // end of the last month is added.
        dataSet.append();
        dataSet.setValue("TBDate_", dayDate);
        dataSet.setValue("Desc_","本日合计");
        dataSet.setValue("Amount_", getAmount(initAmount));
        dataSet.setValue("ArAmount_",getAmount(arDayAmount));
        dataSet.setValue("ApAmount_", getAmount(apDayAmount));
        dataSet.append();
        dataSet.setValue("TBDate_", new FastDate(""+yearMonth).toMonthEof().toString().substring(0,10));
        dataSet.setValue("Desc_","本月合计");
        dataSet.setValue("Amount_", getAmount(initAmount));
        dataSet.setValue("ArAmount_",getAmount(arMonthAmount));
        dataSet.setValue("ApAmount_", getAmount(apMonthAmount));
        dataSet.append();
        dataSet.setValue("TBDate_", new FastDate(""+yearMonth).toMonthEof().toString().substring(0,10));
        dataSet.setValue("Desc_","本年累计");
        dataSet.setValue("Amount_", getAmount(initAmount));
        dataSet.setValue("ArAmount_",getAmount(arYearAmount));
        dataSet.setValue("ApAmount_", getAmount(apYearAmount));
        return dataSet.setOk();
    }

    /**
     * Returns blank for zero, so empty totals print nothing; otherwise it returns the plain double
     * text, so 130.5 becomes "130.5".
     */
    private String getAmount(double amount) {
        return amount == 0 ? "" : amount +"";
    }
}
