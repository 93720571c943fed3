/*
 * Builds customer receivable reports by reading filter values from the request head, turning them
 * into conditions on the cusinfo table with BuildQuery, and writing the results into dataOut. One
 * entry point returns only the count of matching customers. Another returns one page of customers
 * whose amounts come from SQL functions called per row, optionally preceded by category summary
 * rows. The newest lists customers and fills their amounts from one grouped query over ARAPamount,
 * matched to each customer by code. The helpers share dataOut and its current row, and escape text
 * that is formatted into SQL.
 */
package site.obvoro.finance.ar.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.pdm.PdmTools;

/**
 * Prototype scope makes Spring create a new instance of this service on each lookup of the bean.
 */
@Component
@Scope("prototype")
public class TAppCusYMCheck extends CustomService {

    // 统计符合条件的客户数量
    public boolean Download1() {
        // Uses the same customer filters as the listing methods and puts the number of matches
        // into the dataOut head as count_. With an empty input head, only the company and
        // Disable_=false conditions remain.
        DataRow headIn = this.dataIn().head();
        BuildQuery bq = new BuildQuery(this);// 建立SQL指令产生器
        bq.byField("c.CorpNo_", this.getCorpNo());
        bq.byField("c.Disable_", false);
        // These checks only test that the key is present. A key sent with an empty value is still
        // passed on to byField or byLink, unlike the hasValue checks in getCusYMDetailed_new.
        if (this.dataIn().head().exists("Code_")) {
            bq.byField("c.Code_", this.dataIn().head().getString("Code_"));
        }
        if (this.dataIn().head().exists("SearchText_")) {
            // The single search text is handed to byLink together with ten customer columns, from
            // code and short name through to address.
            bq.byLink(new String[]{"c.Code_", "c.PYCode_", "c.ERPCode_", "c.ShortName_", "c.Name_", "c.CorpNo_", "c.Contact_",
                    "c.Tel1_", "c.Mobile_", "c.Address_"}, this.dataIn().head().getString("SearchText_"));
        }


        if (this.dataIn().head().exists("OutUPLevel_")) {
            bq.byField("c.OutUPLevel_", this.dataIn().head().getInt("OutUPLevel_"));
        }
        if (this.dataIn().head().exists("CusType_")) {
            bq.byField("c.CusType_", this.dataIn().head().getString("CusType_"));
        }

        if (this.dataIn().head().exists("SalesCode_")) {
            // Matches customers through the CusSales link table rather than c.SalesCode_. The
            // sales code has its quotes and backslashes escaped because it is formatted straight
            // into the SQL text.
            bq.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and SalesCode_='%s')", "CusSales", this.getCorpNo(),
                    quoteText(this.dataIn().head().getString("SalesCode_"))));
        }
        // The category filter applies only when SearchText_ is blank after trimming. For example,
        // SearchText_ "  " trims to "" and adds the ObjType_ condition, while any typed search
        // text makes ObjType_ ignored.
        if (this.dataIn().head().exists("ObjType_")) {
            String objType = headIn.getString("SearchText_").trim();
            if ("".equals(objType)) {
                bq.byField("c.ObjType_", this.dataIn().head().getString("ObjType_"));
            }
        }
        // When user accreditation is on, a customer is kept only if its ObjType_ starts with some
        // ObjCode_ granted to the current user. The left(...)=ObjCode_ test is a prefix match, so
        // ObjCode_ "01" admits ObjType_ "0102".
        if (PdmTools.enableUserAccredit(this)) {
            bq.byParam(String.format("exists(select CorpNo_ from %s where CorpNo_=N'%s' and UserCode_=N'%s'"
                    + " and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        if (this.dataIn().head().exists("MaxRecord_")) {
            bq.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }

        // The select text is added after all conditions. count(*) yields a single row, so count_
        // is read from the first row.
        bq.add("select count(*) as count_ ");
        bq.add("from %s c ", "cusinfo");

        MysqlQuery cdsTmp = bq.open();
        // If no row comes back, count_ is left unset in the output head and the call still reports
        // success.
        if (cdsTmp.eof()) {
            return true;
        }
        this.dataOut().head().setValue("count_", bq.dataSet().getInt("count_"));
        return true;
    }

    // 获取客户资金统计表
    public boolean getCusYMDetailed() {
        // AMin_ and AMax_ become the offset and the row limit of the page. Date_From and Date_To
        // are the period that is passed into every amount function. Each customer column below is
        // computed by a SQL function called with the company, the customer code and these dates.
        DataRow headIn = this.dataIn().head();
        int AMin = headIn.getInt("AMin_");
        int AMax = headIn.getInt("AMax_");
        Datetime AMinDate = headIn.getFastDate("Date_From");
        Datetime AMaxDate = headIn.getFastDate("Date_To");
        BuildQuery bq = new BuildQuery(this);// 建立SQL指令产生器
        bq.byField("c.CorpNo_", this.getCorpNo());
        bq.byField("c.Disable_", false);
        if (headIn.exists("Code_")) {
            bq.byField("c.Code_", headIn.getString("Code_"));
        }
        if (headIn.exists("SearchText_")) {
            bq.byLink(new String[]{"c.Code_", "c.PYCode_", "c.ERPCode_", "c.ShortName_", "c.Name_", "c.CorpNo_", "c.Contact_",
                    "c.Tel1_", "c.Mobile_", "c.Address_"}, headIn.getString("SearchText_"));
        }
        if (headIn.exists("OutUPLevel_")) {
            bq.byField("c.OutUPLevel_", headIn.getInt("OutUPLevel_"));
        }
        if (headIn.exists("CusType_")) {
            bq.byField("c.CusType_", headIn.getString("CusType_"));
        }
        if (headIn.exists("SalesCode_")) {
            bq.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and SalesCode_='%s')", "CusSales", this.getCorpNo(),
                    quoteText(headIn.getString("SalesCode_"))));
        }
        if (headIn.exists("ObjType_")) {
            String objType = headIn.getString("SearchText_").trim();
            if ("".equals(objType)) {
                bq.byField("c.ObjType_", headIn.getString("ObjType_"));
            }
        }
        if (PdmTools.enableUserAccredit(this)) {
            bq.byParam(String.format("exists(select CorpNo_ from %s where CorpNo_=N'%s' and UserCode_=N'%s'"
                    + " and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        bq.add("select ");
        bq.add("c.Code_,c.ShortName_,c.OutUPLevel_,c.CusType_,c.Currency_,c.Tel1_,c.Fax_,c.SalesCode_,");
        bq.add("c.Contact_,c.Mobile_,c.Email_,c.Address_,c.Remark_,c.ERPCode_,c.SalesArea_,");

        // Date_From 取上期期未余额
        bq.add("GetTARInitAmount('%s',c.Code_,'%s') as InitAmount_,", this.getCorpNo(), AMinDate.getDate());
        // B本期数
        bq.add("GetTBCLastMonthAmount('%s',c.Code_,'%s') + ", this.getCorpNo(), AMinDate.getDate());
        // BLastMonthAmount_ adds the TBC and TBE last-month results, and Amount_ below adds the
        // two in-period results the same way.
        bq.add("GetTBELastMonthAmount('%s',c.Code_,'%s') as BLastMonthAmount_, ", this.getCorpNo(), AMinDate.getDate()); // 上期
        bq.add("GetTBCAmount('%s',c.Code_,'%s','%s') + ", this.getCorpNo(), AMinDate.getDate(), AMaxDate.getDate());
        bq.add("GetTBEAmount('%s',c.Code_,'%s','%s') as Amount_,", this.getCorpNo(), AMinDate.getDate(),
                AMaxDate.getDate());
        bq.add("GetTBCBEYearAmount('%s',c.Code_,'%s') as BCBEYearAmount_, ", this.getCorpNo(), AMinDate.getDate());
        // A本期数
        bq.add("GetTARLastMonthAmount('%s',c.Code_,'%s') as ARLastMonthAmount_, ", this.getCorpNo(), AMinDate.getDate());
        bq.add("GetTARAmount('%s',c.Code_,'%s','%s') as ARAmount_, ", this.getCorpNo(), AMinDate.getDate(),
                AMaxDate.getDate());
        bq.add("GetTARYearAmount('%s',c.Code_,'%s') as ARYearAmount_, ", this.getCorpNo(), AMinDate.getDate());
        // G本期数
        bq.add("GetTAGLastMonthAmount('%s',c.Code_,'%s') as AGLastMonthAmount_, ", this.getCorpNo(), AMinDate.getDate());
        bq.add("GetTAGAmount('%s',c.Code_,'%s','%s') as RAmount_,", this.getCorpNo(), AMinDate.getDate(),
                AMaxDate.getDate());
        bq.add("GetTAGYearAmount('%s',c.Code_,'%s') as AGYearAmount_, ", this.getCorpNo(), AMinDate.getDate());
        // RAB本期数
        bq.add("GetTRABLastMonthAmount('%s',c.Code_,'%s') as RABLastMonthAmount_, ", this.getCorpNo(),
                AMinDate.getDate());
        bq.add("GetTRABAmount('%s',c.Code_,'%s','%s') as RABAmount_, ", this.getCorpNo(), AMinDate.getDate(),
                AMaxDate.getDate());
        bq.add("GetTRABYearAmount('%s',c.Code_,'%s') as RABYearAmount_, ", this.getCorpNo(), AMinDate.getDate());
        // This is the last select item, so it has no trailing comma. A column added after it needs
        // a comma here.
        bq.add("getLastBCDate('%s',c.Code_ )as LastBCDate_", this.getCorpNo());
        bq.add("from %s c ", "cusinfo");
        // The ordering ends with Code_, which keeps the page order fixed. For example, AMin_=20
        // and AMax_=20 return the 21st to 40th customers of that order.
        bq.setOrderText("order by c.OutUPLevel_,c.CusType_,c.Code_");
        bq.setOffset(AMin).setMaximum(AMax);
        MysqlQuery cdsTmp = bq.open();
        // No matching customers means an empty dataOut. No category rows are produced in that
        // case, even when ObjType_ was given.
        if (cdsTmp.eof()) {
            return true;
        }

        // 增加客户类型标记字段
        this.dataOut().fields().add("IsType_");
        // 统计客户类别
        if (headIn.exists("ObjType_")) {
            // getObjTypeList is given dataOut, the requested ObjType_ and "ShortName_". The loop
            // then reads each dataOut row's Code_ as a category code. These rows come before the
            // customer rows, which are appended afterwards.
            PdmTools.getObjTypeList(this, dataOut(), headIn.getString("ObjType_"), "ShortName_");
            this.dataOut().first();
            while (!this.dataOut().eof()) {
                // GetObjTypeAmount writes into whatever dataOut row is current. That is why the
                // loop moves dataOut's own cursor instead of iterating over a copy.
                GetObjTypeAmount(this.dataOut().getString("Code_"), AMinDate, AMaxDate);
                this.dataOut().next();
            }
        }
        // Rewinds the customer query before the fetch loop, because the eof check above only
        // tested for emptiness.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // Each customer becomes a new dataOut row carrying every query column. SalesName_ is
            // looked up from SalesCode_, and EAmount_ is computed as InitAmount_ + Amount_ −
            // RAmount_ − ARAmount_ − RABAmount_. For example, 1000 + 500 − 200 − 300 − 0 = 1000.
            this.dataOut().append().current().copyValues(cdsTmp.current());
            // 设置业务员名称
            String salesCode = cdsTmp.getString("SalesCode_");
            this.dataOut().setValue("SalesName_", UserList.getName(salesCode));

            // 期未金额
            this.dataOut().setValue("EAmount_",
                    this.dataOut().getDouble("InitAmount_") + this.dataOut().getDouble("Amount_")
                            - this.dataOut().getDouble("RAmount_") - this.dataOut().getDouble("ARAmount_")
                            - this.dataOut().getDouble("RABAmount_"));
        }

        return true;
    }

    /**
     * 导出客户资金统计表 新方法
     */
    public boolean getCusYMDetailed_new() throws ParseException {
        // YMFrom and YMTo are year-month strings handed to getARTotal. Filters here use hasValue,
        // so empty inputs add no condition. Unlike getCusYMDetailed, this method has no ObjType_
        // filter, no paging offset and no category rows, and it reads LastBCDate_ from the stored
        // column.
        DataRow headIn = this.dataIn().head();
        String ymFrom = headIn.getString("YMFrom");
        String ymTo = headIn.getString("YMTo");
        BuildQuery bq = new BuildQuery(this);// 建立SQL指令产生器
        bq.byField("c.CorpNo_", this.getCorpNo());
        bq.byField("c.Disable_", false);
        if (headIn.hasValue("Code_"))
            bq.byField("c.Code_", headIn.getString("Code_"));
        if (headIn.hasValue("SearchText_")) {
            bq.byLink(new String[]{"c.Code_", "c.PYCode_", "c.ERPCode_", "c.ShortName_", "c.Name_", "c.CorpNo_", "c.Contact_",
                    "c.Tel1_", "c.Mobile_", "c.Address_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("OutUPLevel_"))
            bq.byField("c.OutUPLevel_", headIn.getInt("OutUPLevel_"));
        if (headIn.hasValue("CusType_"))
            bq.byField("c.CusType_", headIn.getString("CusType_"));
        if (headIn.hasValue("SalesCode_")) {
            bq.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and SalesCode_='%s')", "CusSales", this.getCorpNo(),
                    quoteText(headIn.getString("SalesCode_"))));
        }
        if (PdmTools.enableUserAccredit(this)) {
            bq.byParam(String.format("exists(select CorpNo_ from %s where CorpNo_=N'%s' and UserCode_=N'%s'" + " and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        // MaxRecord_ limits only the customer rows. getARTotal still totals every customer of the
        // company.
        if (headIn.hasValue("MaxRecord_")) {
            bq.setMaximum(headIn.getInt("MaxRecord_"));
        }
        bq.add("select c.Code_,c.ShortName_,c.OutUPLevel_,c.CusType_,c.Currency_,c.Tel1_,c.Fax_,c.Contact_,c.LastBCDate_,");
        bq.add("c.Mobile_,c.Email_,c.Address_,c.Remark_,c.ERPCode_,c.SalesArea_,c.AppDate_,c.SalesCode_");
        bq.add("from %s c ", "cusinfo");
        bq.setOrderText("order by c.OutUPLevel_,c.CusType_,c.Code_");

        MysqlQuery cdsTmp = bq.open();
        if (cdsTmp.eof()) {
            return true;
        }

        DataSet dataOut = this.dataOut();
        // The totals for all customers are loaded once before the loop. They are then matched to
        // each customer row by its code instead of being queried per customer.
        DataSet dsBuff = getARTotal(ymFrom, ymTo);
        cdsTmp.first();
        dsBuff.first();
        while (cdsTmp.fetch()) {
            dataOut.append().current().copyValues(cdsTmp.current());
            // 设置业务员名称
            String salesCode = cdsTmp.getString("SalesCode_");
            dataOut.setValue("SalesName_", UserList.getName(salesCode));

            // 写入该客户的汇总金额
            String cusCode = dataOut.getString("Code_");
            // A customer with no ARAPamount rows in the range fails locate, so none of the amount
            // fields below are set on its row.
            if (dsBuff.locate("ObjCode_", cusCode)) {
                dataOut.setValue("InitAmount_", dsBuff.getDouble("InitAmount_"));
                dataOut.setValue("LastMonthOutAmount_", dsBuff.getDouble("LastMonthOutAmount_"));
                dataOut.setValue("Amount_", dsBuff.getDouble("Amount_"));
                dataOut.setValue("YearOutAmount_", dsBuff.getDouble("YearOutAmount_"));
                dataOut.setValue("LastMonthARAmount_", dsBuff.getDouble("LastMonthARAmount_"));
                dataOut.setValue("ARAmount_", dsBuff.getDouble("ARAmount_"));
                dataOut.setValue("YearARAmount_", dsBuff.getDouble("YearARAmount_"));
                dataOut.setValue("LastMonthAGAmount_", dsBuff.getDouble("LastMonthAGAmount_"));
                dataOut.setValue("AGAmount_", dsBuff.getDouble("AGAmount_"));
                dataOut.setValue("YearAGAmount_", dsBuff.getDouble("YearAGAmount_"));
                dataOut.setValue("LastMonthRABAmount_", dsBuff.getDouble("LastMonthRABAmount_"));
                dataOut.setValue("RABAmount_", dsBuff.getDouble("RABAmount_"));
                dataOut.setValue("YearRABAmount_", dsBuff.getDouble("YearRABAmount_"));
                // EndAmount_ is taken as stored for the YMTo month, not recomputed from the other
                // amounts the way EAmount_ is in getCusYMDetailed.
                dataOut.setValue("EndAmount_", dsBuff.getDouble("EndAmount_"));
            }
        }
        return true;
    }

    /**
     * Derives three bounds from YMFrom's year: beginYM is that year's January, lastMonthYM is the
     * month before YMFrom, and endYM is that year's December. For YMFrom=202405 and YMTo=202407
     * this gives 202401, 202404 and 202412. For YMFrom=202401, lastMonthYM is 202312, so every
     * "between 202401 and 202312" sum is 0.
     */
    private DataSet getARTotal(String ymFrom, String ymTo) throws ParseException {
        String beginYM = new Datetime(ymFrom).format("yyyy") + "01";
        String lastMonthYM = new Datetime(ymFrom).inc(Datetime.DateType.Month, -1).getYearMonth();
        String endYM = new Datetime(ymFrom).format("yyyy") + "12";
        // The inputs are escaped only after the Datetime parsing above, so the derived bounds are
        // built from the raw strings.
        ymFrom = quoteText(ymFrom);
        ymTo = quoteText(ymTo);
        MysqlQuery ds = new MysqlQuery(this);
        // InitAmount_ sums only the YMFrom month itself, since both bounds are YMFrom. EndAmount_
        // at the end likewise sums only the YMTo month.
        ds.add("select ObjCode_,sum(case when YM_ between '%s' and '%s' then InitAmount_ else 0 end) as InitAmount_,", ymFrom, ymFrom);
        ds.add("sum(case when YM_ between '%s' and '%s' then AddAmount_ else 0 end) as LastMonthOutAmount_,", beginYM, lastMonthYM);
        ds.add("sum(case when YM_ between '%s' and '%s' then AddAmount_ else 0 end) as Amount_,", ymFrom, ymTo);
        // The year columns run to endYM, but the where clause stops at ymTo. With YMTo=202407, the
        // year total therefore covers only 202401 to 202407.
        ds.add("sum(case when YM_ between '%s' and '%s' then AddAmount_ else 0 end) as YearOutAmount_,", beginYM, endYM);
        ds.add("sum(case when YM_ between '%s' and '%s' then ActualAmount_ else 0 end) as LastMonthARAmount_,", beginYM, lastMonthYM);
        ds.add("sum(case when YM_ between '%s' and '%s' then ActualAmount_ else 0 end) as ARAmount_,", ymFrom, ymTo);
        ds.add("sum(case when YM_ between '%s' and '%s' then ActualAmount_ else 0 end) as YearARAmount_,", beginYM, endYM);
        ds.add("sum(case when YM_ between '%s' and '%s' then BackAmount_ else 0 end) as LastMonthAGAmount_,", beginYM, lastMonthYM);
        ds.add("sum(case when YM_ between '%s' and '%s' then BackAmount_ else 0 end) as AGAmount_,", ymFrom, ymTo);
        ds.add("sum(case when YM_ between '%s' and '%s' then BackAmount_ else 0 end) as YearAGAmount_,", beginYM, endYM);
        ds.add("sum(case when YM_ between '%s' and '%s' then AdjAmount_ else 0 end) as LastMonthRABAmount_,", beginYM, lastMonthYM);
        ds.add("sum(case when YM_ between '%s' and '%s' then AdjAmount_ else 0 end) as RABAmount_,", ymFrom, ymTo);
        ds.add("sum(case when YM_ between '%s' and '%s' then AdjAmount_ else 0 end) as YearRABAmount_,", beginYM, endYM);
        ds.add("sum(case when YM_ between '%s' and '%s' then EndAmount_ else 0 end) as EndAmount_", ymTo, ymTo);
        ds.add("from %s ", "ARAPamount");
        // Rows of both TB_ kinds, AR and AS, are added into the same sums per ObjCode_.
        ds.add("where CorpNo_='%s' and (TB_='AR' or TB_='AS')", this.getCorpNo());
        ds.add("and YM_ between '%s' and '%s' ", beginYM, ymTo);
        ds.add("group by ObjCode_");
        ds.open();
        return ds;
    }

    /**
     * Returns "" for null. Otherwise it doubles each backslash and each single quote, so a'b\c
     * becomes a''b\\c and can sit inside a quoted SQL literal.
     */
    private static String quoteText(String text) {
        if (text == null)
            return "";
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    // 统计指定客户类别的金额，写入当前行
    private void GetObjTypeAmount(String ObjType, Datetime AMinDate, Datetime AMaxDate) {
        // Sums the per-customer amount functions over the company's active customers in one
        // category and writes the totals into dataOut's current row. Only CorpNo_, Disable_ and
        // ObjType_ filter this sum; the request's other filters do not apply here.
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("Disable_", false);
        // A code without '*' gets one appended before it is passed to byField, so "01" becomes
        // "01*". A code that already holds '*' is passed as it is.
        if (Utils.pos("*", ObjType) == 0) {
            ObjType = ObjType + "*";
        }
        bq.byField("ObjType_", ObjType);
        bq.add("select ");
        // Date_From 取上期期未余额
        bq.add("sum(GetTARInitAmount('%s',Code_,'%s')) as InitAmount_,", this.getCorpNo(), AMinDate.getDate());
        // B本期数
        bq.add("sum(GetTBCLastMonthAmount('%s',Code_,'%s') + ", this.getCorpNo(), AMinDate.getDate());
        bq.add("GetTBELastMonthAmount('%s',Code_,'%s')) as BLastMonthAmount_, ", this.getCorpNo(), AMinDate.getDate());

        bq.add("sum(GetTBCAmount('%s',Code_,'%s','%s') + ", this.getCorpNo(), AMinDate.getDate(), AMaxDate.getDate());
        bq.add("GetTBEAmount('%s',Code_,'%s','%s')) as Amount_,", this.getCorpNo(), AMinDate.getDate(),
                AMaxDate.getDate());
        bq.add("sum(GetTBCBEYearAmount('%s',Code_,'%s')) as BCBEYearAmount_, ", this.getCorpNo(), AMinDate.getDate());

        // A本期数
        bq.add("sum(GetTARLastMonthAmount('%s',Code_,'%s')) as ARLastMonthAmount_, ", this.getCorpNo(),
                AMinDate.getDate());
        bq.add("sum(GetTARAmount('%s',Code_,'%s','%s')) as ARAmount_, ", this.getCorpNo(), AMinDate.getDate(),
                AMaxDate.getDate());
        bq.add("sum(GetTARYearAmount('%s',Code_,'%s')) as ARYearAmount_, ", this.getCorpNo(), AMinDate.getDate());
        // G本期数
        bq.add("sum(GetTAGLastMonthAmount('%s',Code_,'%s')) as AGLastMonthAmount_, ", this.getCorpNo(),
                AMinDate.getDate());
        bq.add("sum(GetTAGAmount('%s',Code_,'%s','%s')) as RAmount_,", this.getCorpNo(), AMinDate.getDate(),
                AMaxDate.getDate());
        bq.add("sum(GetTAGYearAmount('%s',Code_,'%s')) as AGYearAmount_, ", this.getCorpNo(), AMinDate.getDate());
        // RAB本期数
        bq.add("sum(GetTRABLastMonthAmount('%s',Code_,'%s')) as RABLastMonthAmount_, ", this.getCorpNo(),
                AMinDate.getDate());
        bq.add("sum(GetTRABAmount('%s',Code_,'%s','%s')) as RABAmount_, ", this.getCorpNo(), AMinDate.getDate(),
                AMaxDate.getDate());
        bq.add("sum(GetTRABYearAmount('%s',Code_,'%s')) as RABYearAmount_ ", this.getCorpNo(), AMinDate.getDate());
        bq.add("from %s  ", "cusinfo");
        // Without a group by, the sums come back as one row. The fields are written only when that
        // row exists.
        MysqlQuery cdsAmount = bq.open();
        if (!cdsAmount.eof()) {
            this.dataOut().setValue("InitAmount_", cdsAmount.getDouble("InitAmount_"));
            this.dataOut().setValue("BLastMonthAmount_", cdsAmount.getDouble("BLastMonthAmount_"));
            this.dataOut().setValue("Amount_", cdsAmount.getDouble("Amount_"));
            this.dataOut().setValue("BCBEYearAmount_", cdsAmount.getDouble("BCBEYearAmount_"));
            this.dataOut().setValue("ARLastMonthAmount_", cdsAmount.getDouble("ARLastMonthAmount_"));
            this.dataOut().setValue("ARAmount_", cdsAmount.getDouble("ARAmount_"));
            this.dataOut().setValue("ARYearAmount_", cdsAmount.getDouble("ARYearAmount_"));
            this.dataOut().setValue("AGLastMonthAmount_", cdsAmount.getDouble("AGLastMonthAmount_"));
            this.dataOut().setValue("RAmount_", cdsAmount.getDouble("RAmount_"));
            this.dataOut().setValue("AGYearAmount_", cdsAmount.getDouble("AGYearAmount_"));
            this.dataOut().setValue("RABLastMonthAmount_", cdsAmount.getDouble("RABLastMonthAmount_"));
            this.dataOut().setValue("RABAmount_", cdsAmount.getDouble("RABAmount_"));
            this.dataOut().setValue("RABYearAmount_", cdsAmount.getDouble("RABYearAmount_"));
            // EAmount_ uses the same formula as the customer rows, so category rows and customer
            // rows can be compared column for column.
            this.dataOut().setValue("EAmount_",
                    this.dataOut().getDouble("InitAmount_") + this.dataOut().getDouble("Amount_")
                            - this.dataOut().getDouble("RAmount_") - this.dataOut().getDouble("ARAmount_")
                            - this.dataOut().getDouble("RABAmount_"));
        }
    }
}
