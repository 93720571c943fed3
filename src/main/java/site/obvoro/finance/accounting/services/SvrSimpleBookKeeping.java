/*
 * Manages a company's daily bookkeeping records in the bookkeeping table, where every query is
 * filtered by the caller's corp number. A blank draft record for today is reused or created with a
 * date-prefixed sequence number, then edited through modify. Confirming a record subtracts
 * redeemed points and adds earned points for the member's mobile through a remote point-change
 * endpoint, then sets Status_ to 1; cancel reverses both and sets Status_ back to 0. The other
 * read methods return one record with the member's balance, a per-day summary, or one day's
 * records. Every remote reply is JSON, and when its "result" is false, its "message" is raised as
 * a WorkingException.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.diaoyou.MimrcMall;

@Description("简易记账")
@Component
@Scope("prototype")
public class SvrSimpleBookKeeping extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(SvrSimpleBookKeeping.class);

    /**
     * Puts a record number for today in the output head's BookNo_. It finds a blank draft (status
     * 0 with no mobile, content or name and a zero amount), or creates one through append.
     */
    public boolean getDraftNo() throws WorkingException {
        String bookNo;

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and TBDate_='%s'", getCorpNo(), new Datetime().getDate());
        ds.add("and ifnull(Mobile_,'')='' and Status_=0 and ifnull(Content_,'')='' and Amount_=0 and ifnull(Name_,'')=''");
        ds.openReadonly();
        // A CreateNew value in the input head forces a new draft even when a blank one exists. If
        // several blank drafts exist, the first row the unordered query returns is used.
        if (ds.eof() || dataIn().head().hasValue("CreateNew")) {
            bookNo = this.append();
        } else {
            bookNo = ds.getString("BookNo_");
        }
        dataOut().head().setValue("BookNo_", bookNo);
        return true;
    }

    /**
     * Returns the record named by BookNo_, then adds the member's point balance and its cash
     * value, read from the record's Mobile_, as TotalIntegral and IntegralAmount_.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        var bookNo = headIn.getString("BookNo_");
        DataValidateException.stopRun("记账编号不允许为空！", Utils.isEmpty(bookNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and BookNo_='%s'", getCorpNo(), bookNo);
        ds.openReadonly();

        dataOut().appendDataSet(ds);

        //获取会员信息
        String mobile = ds.getString("Mobile_");
        // Any failure of the member lookup is only logged, including an empty mobile on a draft or
        // an unknown number, so the record is still returned without the balance fields.
        try {
            DataSet dataSet = getVipInfo(mobile);
            if (!dataSet.eof()) {
                dataOut().setValue("TotalIntegral", dataSet.getDouble("totalIntegral"));
                dataOut().setValue("IntegralAmount_", dataSet.getDouble("integralAmount"));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Writes the editable fields from the input head onto the record. When Confirm is set, it also
     * runs the point redemption and the point award, then marks the record confirmed.
     */
    public boolean modify() throws DataValidateException, IOException, WorkingException {
        DataRow headIn = dataIn().head();
        var bookNo = headIn.getString("BookNo_");
        DataValidateException.stopRun("记账编号不允许为空！", Utils.isEmpty(bookNo));
        String mobile = headIn.getString("Mobile_");
        var confirm = headIn.getBoolean("Confirm");
        // A mobile is required only when confirming; plain edits may leave it empty.
        DataValidateException.stopRun("手机号不允许为空！", confirm && Utils.isEmpty(mobile));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and BookNo_='%s'", getCorpNo(), bookNo);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("记账编号不存在");
        }
        // Only a repeated confirmation is blocked; a record that is already confirmed can still be
        // edited without Confirm.
        if (confirm && ds.getInt("Status_") == 1) {
            throw new WorkingException("记账已确认，不允许重复确认");
        }
        ds.edit();
        ds.setValue("Mobile_", mobile);
        ds.setValue("Name_", headIn.getString("Name_"));
        ds.setValue("Content_", headIn.getString("Content_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("Amount_", headIn.getDouble("Amount_"));
        ds.setValue("PayType_", headIn.getInt("PayType_"));
        ds.setValue("GiveAmount_", headIn.getDouble("GiveAmount_"));
        ds.setValue("Integral_", headIn.getDouble("Integral_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        if (confirm) {
            // Both values come from the caller's input. IntegralAmount_ is expected to be the cash
            // value of the balance, as download returns it, so Integral_ is a cash amount too.
            if (headIn.getDouble("Integral_") > headIn.getDouble("IntegralAmount_")) {
                throw new WorkingException("抵扣金额不允许大于可用金额");
            }
            if (headIn.getDouble("Integral_") > 0) {
                Curl curl = new Curl();
                curl.put("corpNo", getCorpNo());
                curl.put("mobile", mobile);
                // Cash is converted to points at 100 points per unit, matching getVipInfo, so an
                // Integral_ of 2.5 sends 250.0 points to subtract.
                double value = headIn.getDouble("Integral_") * 100;
                curl.put("integral", value);//转换为分后
                curl.put("operate", "subtract");
                curl.put("remark", "积分抵现");
                String hostUrl = MimrcMall.getDiaoyouApiUrl(MimrcMall.CMallUrlEnum.ChangeIntegral);
                String response = curl.doPost(hostUrl);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonNode = mapper.readTree(response);
                if (!jsonNode.get("result").asBoolean()) {
                    throw new WorkingException(jsonNode.get("message").asText());
                }
            }
            if (headIn.getDouble("Amount_") > 0) {
                Curl curl = new Curl();
                curl.put("corpNo", getCorpNo());
                curl.put("mobile", mobile);
                // Earned points are the amount rounded to a whole number, so one point is given
                // per unit spent.
                int value = Utils.round(headIn.getDouble("Amount_") / 1);
                curl.put("integral", value); //转换分
                curl.put("operate", "add");
                curl.put("remark", "消费赠送");
                String hostUrl = MimrcMall.getDiaoyouApiUrl(MimrcMall.CMallUrlEnum.ChangeIntegral);
                String response = curl.doPost(hostUrl);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonNode = mapper.readTree(response);
                if (!jsonNode.get("result").asBoolean()) {
                    throw new WorkingException(jsonNode.get("message").asText());
                }
            }


            // Status_ becomes 1 only after both remote calls succeed; a failed reply throws before
            // this step.
            ds.edit();
            ds.setValue("Status_", 1);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        return true;
    }

    /**
     * Returns one row per day from TBDate_From to TBDate_To, by default the six days before today
     * plus today. Each row carries the sum of Amount_ and the count of distinct mobiles over
     * confirmed records; days with no records keep only TBDate_.
     */
    public boolean searchlastSevenDayCount() throws WorkingException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        Datetime beginDate = headIn.hasValue("TBDate_From") ? headIn.getFastDate("TBDate_From") : new Datetime().inc(Datetime.DateType.Day, -6);
        Datetime toDate = headIn.hasValue("TBDate_To") ? headIn.getFastDate("TBDate_To") : new Datetime();
        // The span is limited by the day difference. The default range has a difference of 6 and
        // yields seven rows; a difference of 7 passes and gives eight rows. If the from date is
        // after the to date, no rows are produced.
        if (toDate.subtract(Datetime.DateType.Day, beginDate) > 7) {
            throw new WorkingException("查询日期有误，只能查询7天以内的信息！");
        }

        // Empty rows are added first so that days without sales still appear. Each later date goes
        // through toFastDate to keep only the date part.
        for (Datetime curDate = beginDate; curDate.compareTo(toDate) <= 0;
             curDate = curDate.inc(Datetime.DateType.Day, 1).toFastDate()) {
            dataOut().append();
            dataOut().setValue("TBDate_", curDate.toString());
        }

        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", beginDate, toDate);
        f.byField("Status_", 1);
        f.add("select TBDate_,sum(Amount_) as Amount_,count(distinct Mobile_) as CusNum_ from %s", "bookkeeping");
        f.setOrderText("group by TBDate_ order by TBDate_");
        f.openReadonly();

        while (f.dataSet().fetch()) {
            // A grouped result is copied only when a placeholder row has the same date text; other
            // dates are skipped.
            if (dataOut().locate("TBDate_", f.dataSet().getFastDate("TBDate_").toString())) {
                dataOut().setValue("Amount_", f.dataSet().getDouble("Amount_"));
                dataOut().setValue("CusNum_", f.dataSet().getDouble("CusNum_"));
            }
        }

        return true;
    }

    /**
     * Lists every record for the input TBDate_, or for today when it is absent, ordered by
     * BookNo_. The Status_ filter is always applied with whatever getInt reads from the input.
     */
    public boolean searchDailyCount() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_")) {
            f.byField("TBDate_", headIn.getFastDate("TBDate_").getDate());
        } else {
            f.byField("TBDate_", new Datetime().getDate());
        }
        f.byField("Status_", headIn.getInt("Status_"));
        f.add("select * from %s", "bookkeeping");
        f.setOrderText("order by BookNo_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Removes the record outright. Unlike cancel, it does not check Status_ and makes no point
     * reversal.
     */
    public boolean delete() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        var bookNo = headIn.getString("BookNo_");
        DataValidateException.stopRun("记账编号不允许为空！", Utils.isEmpty(bookNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and BookNo_='%s'", getCorpNo(), bookNo);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("记账编号不存在");
        }

        ds.delete();
        return true;
    }

    /**
     * Undoes a confirmation using the amounts stored on the record rather than the input. It
     * subtracts the points awarded and adds back the points redeemed.
     */
    public boolean cancel() throws DataValidateException, IOException, WorkingException {
        DataRow headIn = dataIn().head();
        var bookNo = headIn.getString("BookNo_");
        DataValidateException.stopRun("记账编号不允许为空！", Utils.isEmpty(bookNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and BookNo_='%s'", getCorpNo(), bookNo);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("记账编号不存在");
        }
        if (ds.getInt("Status_") != 1) {
            throw new WorkingException("记账未确认，不允许撤销");
        }

        ds.edit();
        // The status change stays in the edit buffer and is posted only after both remote calls
        // succeed.
        ds.setValue("Status_", 0);
        if (ds.getDouble("Amount_") > 0) {
            Curl curl = new Curl();
            curl.put("corpNo", getCorpNo());
            curl.put("mobile", ds.getString("Mobile_"));
            // Uses the same rounding as modify, so exactly the points that were awarded are taken
            // back.
            int value = Utils.round(ds.getDouble("Amount_") / 1);
            curl.put("integral", value);
            curl.put("operate", "subtract");
            curl.put("remark", "消费赠送撤销");
            String hostUrl = MimrcMall.getDiaoyouApiUrl(MimrcMall.CMallUrlEnum.ChangeIntegral);
            String response = curl.doPost(hostUrl);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(response);
            if (!jsonNode.get("result").asBoolean()) {
                throw new WorkingException(jsonNode.get("message").asText());
            }
        }

        if (ds.getDouble("Integral_") > 0) {
            Curl curl = new Curl();
            curl.put("corpNo", getCorpNo());
            curl.put("mobile", ds.getString("Mobile_"));
            // Uses the same 100-points-per-unit factor as modify, so the redeemed points are
            // returned in full.
            double value = ds.getDouble("Integral_") * 100;
            curl.put("integral", value);
            curl.put("operate", "add");
            curl.put("remark", "积分抵现撤销");
            String hostUrl = MimrcMall.getDiaoyouApiUrl(MimrcMall.CMallUrlEnum.ChangeIntegral);
            String response = curl.doPost(hostUrl);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(response);
            if (!jsonNode.get("result").asBoolean()) {
                throw new WorkingException(jsonNode.get("message").asText());
            }
        }

        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        return true;
    }

    /**
     * Creates today's draft and returns its number. The number is today as yyMMdd followed by a
     * sequence one past that of today's most recently inserted record (highest UID_).
     */
    private String append() throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "bookkeeping");
        ds.add("where CorpNo_='%s' and TBDate_='%s'", getCorpNo(), new Datetime().getDate());
        ds.add("order by UID_ desc");
        ds.open();
        // The sequence is read with Utils.copy from position 7 of the last number. When there is
        // no record today, or the text does not parse, the sequence starts from 0.
        int lastNo = ds.eof() ? 0 : Utils.strToIntDef(Utils.copy(ds.getString("BookNo_"), 7, (ds.getString("BookNo_").length())), 0);
        var newNo = new Datetime().format("yyMMdd") + getNewNo(lastNo);

        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("BookNo_", newNo);
        ds.setValue("TBDate_", new Datetime().getDate());
        ds.setValue("Status_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

        return newNo;
    }

    /**
     * Returns lastNo + 1 padded to at least three digits: 7 gives "008", 41 gives "042" and 123
     * stays "123". A lastNo of 99999 or more throws, which caps the sequence at five digits.
     */
    private String getNewNo(int lastNo) throws WorkingException {
        if (lastNo >= 99999) {
            throw new WorkingException("自动编码失败：总编码长度已超出最大长度13位！");
        }

        var strNo = Utils.intToStr(lastNo + 1);
        if (strNo.length() == 1) {
            strNo = "00" + strNo;
        } else if (strNo.length() == 2) {
            strNo = "0" + strNo;
        }

        return strNo;
    }

    /**
     * Posts corpNo and mobile to the member-info endpoint and returns one row with name,
     * totalIntegral (the balance) and integralAmount (the balance divided by 100, rounded to two
     * decimals, so 1234 points gives 12.34). It returns an empty DataSet when the reply has no
     * usable data.
     */
    private DataSet getVipInfo(String mobile) throws Exception {
        if (Utils.isEmpty(mobile)) {
            throw new WorkingException("手机号码不允许为空");
        }

        String hostUrl = MimrcMall.getDiaoyouApiUrl(MimrcMall.CMallUrlEnum.DiaoyouUserInfo);
        Curl curl = new Curl();
        curl.put("corpNo", getCorpNo());
        curl.put("mobile", mobile);
        String response = curl.doPost(hostUrl);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonNode = mapper.readTree(response);
        if (!jsonNode.get("result").asBoolean()) {
            throw new WorkingException(jsonNode.get("message").asText());
        }
        DataSet dataSet = new DataSet();
        if (!jsonNode.has("data")) {
            return dataSet;
        }
        // The data field must be text that holds JSON. With Jackson, asText on a nested object
        // returns an empty string, which also leads to the empty result.
        String data = jsonNode.get("data").asText();
        if (Utils.isEmpty(data)) {
            return dataSet;
        }
        dataSet.setJson(data);
        DataRow headOut = dataSet.head();
        DataSet dataSet2 = new DataSet();
        dataSet2.append();
        dataSet2.setValue("name", headOut.getString("name"));
        double totalIntegral = headOut.getDouble("balance");
        dataSet2.setValue("totalIntegral", totalIntegral);
        //100积分可抵扣1元
        double integralAmount = Utils.roundTo(totalIntegral / 100, -2);
        dataSet2.setValue("integralAmount", integralAmount);
        return dataSet2;
    }
}
