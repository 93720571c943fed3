/*
 * Answers two daily-profit requests, each reading parameters from the head of dataIn and writing
 * to dataOut. Download reads TodayTotal rows for the caller's corporation within a date range. It
 * merges rows sharing ObjType_ and ObjCode_ into one output row by adding fourteen amount fields,
 * and keeps their total in SumAmount. GetDetail maps a requested amount field name to a TToday*
 * calculator class and gives it the date range and session. The calculator fills a detail data
 * set, which is appended to dataOut together with the calculator's TB name.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.AllowViewProfit;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.core.today.TTodayAB;
import site.obvoro.common.finance.core.today.TTodayAD;
import site.obvoro.common.finance.core.today.TTodayAG;
import site.obvoro.common.finance.core.today.TTodayAP;
import site.obvoro.common.finance.core.today.TTodayAR;
import site.obvoro.common.finance.core.today.TTodayBA;
import site.obvoro.common.finance.core.today.TTodayBC;
import site.obvoro.common.finance.core.today.TTodayBE;
import site.obvoro.common.finance.core.today.TTodayBG;
import site.obvoro.common.finance.core.today.TTodayBase;
import site.obvoro.common.finance.core.today.TTodayDetailRecord;
import site.obvoro.common.finance.core.today.TTodayFY;

/**
 * 每日利润汇总
 */
@Component
@Scope("prototype")
public class TAppTodayTotal extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTodayTotal.class);

    /**
     * Reads TBDate_From and TBDate_To from the input head. The only return is true, so an empty
     * result shows up as an empty dataOut, not a false return.
     */
    public boolean Download() throws WorkingException, ServiceExecuteException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", dataIn().head().getFastDate("TBDate_From"), dataIn().head().getFastDate("TBDate_To"));

        // 无权查看利润时排除对象类别 120
        if (!AllowViewProfit.isOn(this))
            f.byParam(String.format("ObjType_<>%d", 120));

        f.add("select * from %s", "TodayTotal");

        /**
         * 同一对象存在多条记录时，汇总为一条
         */
        f.setOrder("order by ObjType_");

        // Each fetched row is looked up in dataOut by ObjType_ and ObjCode_. When found, the
        // setValue calls below act on the located row, so locate must leave dataOut positioned on
        // the match.
        MysqlQuery cdsTmp = f.openReadonly();
        while (cdsTmp.fetch()) {
            // Example: two fetched rows with the same type and code and BCAmount_ 100 and 30 end
            // up as one output row with BCAmount_ 130. Only the first row's non-amount fields are
            // kept.
            if (dataOut().locate("ObjType_;ObjCode_", cdsTmp.getString("ObjType_"),
                    cdsTmp.getString("ObjCode_"))) {
                // 表示已存在，则现在需要进行汇总
                this.dataOut().setValue("BCAmount_",
                        dataOut().getDouble("BCAmount_") + cdsTmp.getDouble("BCAmount_"));
                this.dataOut().setValue("BEAmount_",
                        dataOut().getDouble("BEAmount_") + cdsTmp.getDouble("BEAmount_"));
                this.dataOut().setValue("RAAmount_",
                        dataOut().getDouble("RAAmount_") + cdsTmp.getDouble("RAAmount_"));
                this.dataOut().setValue("RBAmount_",
                        dataOut().getDouble("RBAmount_") + cdsTmp.getDouble("RBAmount_"));
                this.dataOut().setValue("AGAmount_",
                        dataOut().getDouble("AGAmount_") + cdsTmp.getDouble("AGAmount_"));
                this.dataOut().setValue("ARAmount_",
                        dataOut().getDouble("ARAmount_") + cdsTmp.getDouble("ARAmount_"));
                this.dataOut().setValue("ABAmount_",
                        dataOut().getDouble("ABAmount_") + cdsTmp.getDouble("ABAmount_"));
                this.dataOut().setValue("BGAmount_",
                        dataOut().getDouble("BGAmount_") + cdsTmp.getDouble("BGAmount_"));
                this.dataOut().setValue("APAmount_",
                        dataOut().getDouble("APAmount_") + cdsTmp.getDouble("APAmount_"));
                this.dataOut().setValue("PAAmount_",
                        dataOut().getDouble("PAAmount_") + cdsTmp.getDouble("PAAmount_"));
                this.dataOut().setValue("PBAmount_",
                        dataOut().getDouble("PBAmount_") + cdsTmp.getDouble("PBAmount_"));
                this.dataOut().setValue("FYAmount_",
                        dataOut().getDouble("FYAmount_") + cdsTmp.getDouble("FYAmount_"));
                this.dataOut().setValue("BAAmount_",
                        dataOut().getDouble("BAAmount_") + cdsTmp.getDouble("BAAmount_"));
                this.dataOut().setValue("ADAmount_",
                        dataOut().getDouble("ADAmount_") + cdsTmp.getDouble("ADAmount_"));
            } else {
                // A new key copies the whole source row. Index_ takes the source record number, so
                // merged rows leave gaps: if the second fetched row merges into the first, the
                // next new row still carries the third row's number. AppUser_ is turned into a
                // display name through UserList.
                dataOut().append().current().copyValues(cdsTmp.current());
                dataOut().setValue("Index_", cdsTmp.recNo());

                String appUser = cdsTmp.getString("AppUser_");
                dataOut().setValue("AppName", UserList.getName(appUser));
            }

            // This is recomputed after every fetched row from the current dataOut row, so after
            // the last merge SumAmount holds the total of all fourteen accumulated fields for that
            // object.
            double sumAmount = dataOut().getDouble("BCAmount_") + dataOut().getDouble("BEAmount_")
                    + dataOut().getDouble("RAAmount_") + dataOut().getDouble("RBAmount_")
                    + dataOut().getDouble("AGAmount_") + dataOut().getDouble("ARAmount_")
                    + dataOut().getDouble("ABAmount_") + dataOut().getDouble("BGAmount_")
                    + dataOut().getDouble("APAmount_") + dataOut().getDouble("PAAmount_")
                    + dataOut().getDouble("PBAmount_") + dataOut().getDouble("FYAmount_")
                    + dataOut().getDouble("BAAmount_") + dataOut().getDouble("ADAmount_");

            dataOut().setValue("SumAmount", sumAmount);
        }

        return true;
    }

    /**
     * 业务明细数据
     */
    public boolean GetDetail() throws ServiceException {
        // Reads FieldCode, TBDateFrom, TBDateTo, ObjType and ObjCode from the input head; the date
        // keys differ from Download's TBDate_From and TBDate_To. Every failure path throws, so a
        // completed call returns true.
        boolean result = false;

        // cdsView defines the seven detail columns. The calculator fills it through
        // TTodayDetailRecord, and its rows are later appended to dataOut.
        DataSet cdsView = new DataSet();
        cdsView.fields().add("TB_");
        cdsView.fields().add("TBNo_");
        cdsView.fields().add("Value_");
        cdsView.fields().add("Remark_");
        cdsView.fields().add("PayRemark_");
        cdsView.fields().add("ObjCode_");
        cdsView.fields().add("ObjName_");

        String fieldCode = dataIn().head().getString("FieldCode");

        Datetime from = dataIn().head().getFastDate("TBDateFrom");
        Datetime to = dataIn().head().getFastDate("TBDateTo");
        int objType = dataIn().head().getInt("ObjType");
        String objCode = dataIn().head().getString("ObjCode");
        String tb = "";

        // Selects the calculator class from the amount field name. FY, RA, RB, PA and PB all map
        // to TTodayFY and differ only in tb. For example, RBAmount_ gives TTodayFY with tb "RB". A
        // new field of that kind needs both a branch and a tb value. Unknown names throw
        // WorkingException before anything is created.
        Class<?> AClass = null;
        if ("BCAmount_".equals(fieldCode)) { // 销售出货
            AClass = TTodayBC.class;
        } else if ("BEAmount_".equals(fieldCode)) { // 零售出货
            AClass = TTodayBE.class;
        } else if ("AGAmount_".equals(fieldCode)) { // 出货退回
            AClass = TTodayAG.class;
        } else if ("ARAmount_".equals(fieldCode)) { // 收入登记
            AClass = TTodayAR.class;
        } else if ("FYAmount_".equals(fieldCode)) { // 营业费用
            tb = TBType.FY.name();
            AClass = TTodayFY.class;
        } else if ("RAAmount_".equals(fieldCode)) {
            tb = TBType.RA.name();
            AClass = TTodayFY.class;
        } else if ("RBAmount_".equals(fieldCode)) {
            tb = TBType.RB.name();
            AClass = TTodayFY.class;
        } else if ("PAAmount_".equals(fieldCode)) {
            tb = TBType.PA.name();
            AClass = TTodayFY.class;
        } else if ("PBAmount_".equals(fieldCode)) {
            tb = TBType.PB.name();
            AClass = TTodayFY.class;
        } else if ("ABAmount_".equals(fieldCode)) { // 采购入库
            AClass = TTodayAB.class;
        } else if ("BGAmount_".equals(fieldCode)) { // 进货退回
            AClass = TTodayBG.class;
        } else if ("APAmount_".equals(fieldCode)) { // 支出登记
            AClass = TTodayAP.class;
        } else if ("BAAmount_".equals(fieldCode)) {
            AClass = TTodayBA.class;
        } else if ("ADAmount_".equals(fieldCode)) {
            AClass = TTodayAD.class;
        } else {
            throw new WorkingException(String.format("暂不支持的字段: %s", fieldCode));
        }

        try {
            Object obj;
            // Only TTodayFY receives tb; for the other classes tb stays empty and is not passed
            // on. Every class is created through its no-argument constructor, so each must have
            // one.
            if (AClass == TTodayFY.class) {
                TTodayFY objFY = (TTodayFY) AClass.getDeclaredConstructor().newInstance();
                objFY.setTb(tb);
                obj = objFY;
            } else {
                obj = (TTodayBase) AClass.getDeclaredConstructor().newInstance();
            }

            // The detail record comes from the application context for this service and is bound
            // to cdsView. The date range and session are set on the calculator next, before
            // getDetail writes rows through the record.
            TTodayDetailRecord item = (TTodayDetailRecord) Application.getBean(this, TTodayDetailRecord.class);
            item.setDataset(cdsView);

            // 设置日期范围
            ((TTodayBase) obj).setTBDateFrom(from.getDate());
            ((TTodayBase) obj).setTBDateTo(to.getDate());
            ((TTodayBase) obj).setSession(this.getSession());
            ((TTodayBase) obj).getDetail(item, objType, objCode);

            // Copies the filled detail rows into dataOut and puts the calculator's TB name in the
            // output head.
            dataOut().appendDataSet(cdsView);
            dataOut().head().setValue("TBName", ((TTodayBase) obj).getTBName());
            result = true;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                 | NoSuchMethodException | SecurityException e) {
            // Any reflection failure is logged with its stack trace, then rethrown as
            // WorkingException carrying only the message text.
            log.error(e.getMessage(), e);
            throw new WorkingException(e.getMessage());
        }

        return result;
    }

}
