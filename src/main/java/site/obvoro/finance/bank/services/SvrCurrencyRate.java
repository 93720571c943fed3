/*
 * Maintains currencies and their dated exchange rates for the current corporation, using head rows
 * in currencyh and rate lines in currencyb. Callers can list, load, add, edit and enable or
 * disable currencies. Each head change calls CurrencyRate.del so later lookups do not use stale
 * data. Editing rewrites the rate lines inside a transaction and then recomputes the currently
 * effective rate. That rate is stored on the head and copied into this month's bank balance rows
 * for banks that use the currency.
 */
package site.obvoro.finance.bank.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;

@Description("外币汇率维护")
@Component
@Scope("prototype")
public class SvrCurrencyRate extends CustomService {
    
    /**
     * Lists head rows, narrowed by SearchText_ matched against Code_ and Name_ and by Disable_;
     * each filter is added only when the input carries a value for it.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] {"Code_", "Name_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Disable_"))
            f.byField("Disable_", headIn.getBoolean("Disable_"));
        f.add("select * from %s", "currencyh");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 下载币别明细
     * 
     * @throws DataValidateException
     * 
     * @throws WorkingException
     */
    public boolean download() throws DataValidateException, WorkingException {
        // Throws when Code_ is empty or no head row exists. Head fields are copied to the output
        // head, with AppName and UpdateName looked up from UserList, and rate lines go to the
        // output body ordered by EffectDate_.
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("币别代码不允许为空！", "".equals(code));
        // 表头数据
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "currencyh");
        dsH.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        dsH.open();
        if (dsH.eof())
            throw new WorkingException("币别代码不存在！");
        dataOut().head().copyValues(dsH.current());
        // 建档人员姓名
        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        // 更新人员姓名
        String updateUser = dsH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        // 明细数据
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "currencyb");
        dsB.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        dsB.add("order by EffectDate_");
        dsB.open();
        dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * 外币添加
     * 
     * @throws DataValidateException
     * 
     * @throws WorkingException
     */
    public boolean append() throws DataValidateException, WorkingException {
        // Checks the name, the code and a non-negative Point_, then inserts a head keyed by the
        // code; an existing code raises WorkingException instead. A new head starts enabled with
        // NewRate_ 0, since it has no rate lines yet.
        DataRow headIn = this.dataIn().head();
        String name = headIn.getString("Name_");
        DataValidateException.stopRun("币别名称不允许空！", "".equals(name));
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("币别代码不允许空！", "".equals(code));
        int point = headIn.getInt("Point_");
        DataValidateException.stopRun("小数位不允许小于0！", point < 0);
        String remark = headIn.getString("Remark_");
        EntityOne.open(this, CurrencyHeadEntity.class, code) //
                .isPresentThrow(() -> new WorkingException(String.format("外币 %s 已存在，不允许重复添加！", code))) //
                .orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setCode_(code);
                    item.setName_(name);
                    item.setPoint_(point);
                    item.setDisable_(false);
                    item.setDefault_(headIn.getBoolean("Default_"));
                    item.setRemark_(remark);
                    item.setNewRate_(0.0);
                });
        CurrencyRate.del(this);
        // The new code is returned in the output head.
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /**
     * 币别修改
     * 
     * @throws DataValidateException
     * 
     * @throws WorkingException
     */
    public boolean modify() throws DataValidateException, WorkingException {
        // The body rows of dataIn are the complete desired list of rate lines, matched to stored
        // lines by It_.
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("币别代码不允许为空！", "".equals(code));
        if ("".equals(headIn.getString("Name_")))
            throw new WorkingException("币别名称不允许为空！");
        if (headIn.getInt("Point_") < 0)
            throw new WorkingException("小数位不允许小于0！");
        // Head and line changes share one transaction that is committed only at the end, so any
        // exception in the loop leaves before the commit.
        try (Transaction tx = new Transaction(this)) {
            EntityOne.open(this, CurrencyHeadEntity.class, code) //
                    .isEmptyThrow(() -> new WorkingException("币别不存在，无法修改！")) //
                    .update(item -> {
                        item.setName_(headIn.getString("Name_"));
                        item.setPoint_(headIn.getInt("Point_"));
                        item.setRemark_(headIn.getString("Remark_"));
                        // 刷新缓存
                        CurrencyRate.del(this);
                    });
            // 修改汇率表
            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s", "currencyb");
            dsB.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
            dsB.open();
            while (dsB.fetch()) {
                if (!dataIn.locate("It_", dsB.getInt("It_")))
                    dsB.delete();
            }
            dsB.first();
            dataIn.first();
            while (dataIn.fetch()) {
                // A matching It_ edits the stored line; otherwise a new line is appended for this
                // corporation and code.
                if (dsB.locate("It_", dataIn.getInt("It_"))) {
                    dsB.edit();
                } else {
                    dsB.append();
                    dsB.setValue("CorpNo_", getCorpNo());
                    dsB.setValue("Code_", code);
                    dsB.setValue("It_", dataIn.getInt("It_"));
                }
                if (dataIn.getDouble("Rate_") <= 0)
                    throw new WorkingException("汇率不允许小于等于0！");

                dsB.setValue("Rate_", dataIn.getDouble("Rate_"));

                if (!dataIn.current().hasValue("EffectDate_"))
                    throw new WorkingException("生效日期不允许为空！");

                // oldDate is read before the new date is written, so the check below can compare
                // the two.
                String oldDate = dsB.getFastDate("EffectDate_").getDate();
                String newDate = dataIn.getFastDate("EffectDate_").getDate();

                // 查询数据库中是否存在相同的日期
                if (existsDate(dataIn.getString("EffectDate_"), code)) {
                    if (!oldDate.equals(newDate)) {
                        throw new WorkingException(String.format("币别 %s 生效日期 %s 已存在，不允许重复修改！", code,
                                dataIn.getFastDate("EffectDate_")));
                    }
                }
                dsB.setValue("EffectDate_", dataIn.getString("EffectDate_"));
                dsB.post();
            }
            // Runs after every line is posted, so the current rate is chosen from the new set of
            // lines.
            updateCodeRate(code);
            dsB.first();
            while (dsB.fetch()) {
                dsB.edit();
                dsB.setValue("It_", dsB.recNo());
                dsB.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Sets the head's Disable_ from the input, throwing when the code is empty or unknown, then
     * clears CurrencyRate data.
     */
    public boolean updateDisable() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("币别代码不允许为空！", "".equals(code));
        EntityOne.open(this, CurrencyHeadEntity.class, code) //
                .isEmptyThrow(() -> new WorkingException("币别代码不存在，无法启用/停用！")) //
                .update(item -> {
                    item.setDisable_(headIn.getBoolean("Disable_"));
                });
        CurrencyRate.del(this);
        return true;
    }

    /**
     * Takes the rate of the line with the latest EffectDate_ on or before today, or 0 when none is
     * effective yet, and stores it as NewRate_. It then writes the same rate as EndExRate_ on this
     * month's BankAmount rows for each bank whose scmbank Currency_ is this code, joining on bank
     * name.
     */
    private void updateCodeRate(String code) {
        MysqlQuery dsB = new MysqlQuery(this);
        // One row combined with descending date order keeps only the newest effective line.
        dsB.setMaximum(1);
        dsB.add("select Rate_ from %s", "currencyb");
        dsB.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        dsB.add("and EffectDate_<='%s' ", new Datetime().getDate());
        dsB.add("order by EffectDate_ desc");
        dsB.open();
        double rate = dsB.eof() ? 0 : dsB.getDouble("Rate_");
        EntityOne.open(this, CurrencyHeadEntity.class, code).update(item -> {
            item.setNewRate_(rate);
            // 刷新货币缓存
            CurrencyRate.del(this);
        });
        // 修改银行汇率
        MysqlQuery sql = new MysqlQuery(this);
        sql.add("select b.* from %s b", "BankAmount");
        sql.add("inner join %s s on b.CorpNo_=s.CorpNo_ and b.BankCode_=s.Name_", "scmbank");
        sql.addWhere()
                .eq("b.CorpNo_", getCorpNo())
                .eq("b.YM_", new Datetime().getYearMonth())
                .eq("s.Currency_", code)
                .build();
        sql.open();
        while (sql.fetch()) {
            sql.edit();
            sql.setValue("EndExRate_", rate);
            sql.post();
        }
    }

    /**
     * Returns true when any stored line of this currency has exactly this effective date; an empty
     * date throws instead.
     */
    private boolean existsDate(String effectDate, String code) throws WorkingException {
        if ("".equals(effectDate))
            throw new WorkingException("生效日期不允许为空！");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "currencyb");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).eq("EffectDate_", effectDate).build();
        ds.open();
        return !ds.eof();
    }
}
