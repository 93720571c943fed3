/*
 * Lists FB-type asset requisition progress and opens or closes FB lines. search takes confirmed
 * headers (Status_ 1) of the caller's corporation, joins them to their lines and to ware_basic for
 * the current Stock_, then adds department, user and class names from batch caches. update_finish
 * applies a target Finish_ to each input line inside one transaction. It checks rights from a
 * PassportRecord on "ware.tran.inout" and logs each change through WarePlanLogs. Unlike the DC
 * variant, the supplier name comes straight from the header, and the class name is looked up after
 * the query rather than joined.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.entity.WareClassEntity;
import site.obvoro.common.finance.pa.core.WareFinish;
import site.obvoro.common.hr.entity.PhrEntity;

/**
 * Prototype scope gives each lookup a fresh service instance with its own input and output data.
 */
@Description("资产请购进度")
@Component
@Scope("prototype")
public class SvrPlanTranFB extends CustomService {

    /**
     * Optional head fields add conditions only when present. Without them, the result is every
     * confirmed FB line of the corporation, ordered by date and then document number.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);

        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Status_", 1);
        // TBDate_To is used as the upper bound only when TBDate_From has a value.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("TB_", TBType.FB.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Finish_")) {
            f.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // The search text is matched only against the header remark, number and user code and
            // the line remark.
            f.byLink(new String[]{"h.Remark_", "h.TBNo_", "h.UserCode_", "b.Remark_"}, headIn.getString("SearchText_"));
        }

        f.add("select b.*,s.Stock_,h.TBDate_,h.UserCode_,h.DeptCode_,h.SupName_ from %s h", "ware_fbh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_fbb");
        // The inner join keeps only lines whose ware code exists in ware_basic, which supplies
        // Stock_.
        f.add("inner join ware_basic s on s.CorpNo_=b.CorpNo_ and s.WareCode_=b.WareCode_");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        f.open();
        // Rows go to dataOut first, so the loop below writes DeptName_, UserName_ and WareName_
        // onto the output rows.
        DataSet dataOut = dataOut().appendDataSet(f.dataSet());
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);//部门
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        var wareBatch = EntityQuery.findBatch(this, WareClassEntity.class);
        while (dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            var userName = phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_"));
            dataOut.setValue("UserName_", userName);
            // WareName_ is filled with the class name found by the line's ClassCode_, and
            // getOrDefault falls back when the class is not cached.
            var wareName = wareBatch.getOrDefault(WareClassEntity::getClassName_, dataOut.getString("ClassCode_"));
            dataOut.setValue("WareName_", wareName);
        }
        return true;
    }

    /**
     * Input rows give TBNo_, It_, the target Finish_ in Value and FinishRemark_. For example,
     * Value 0 on a closed line needs isCancel rights, then stores the 未完成 ordinal and logs the
     * reopening. Value 0 on a line already at 0 is skipped.
     */
    public boolean update_finish() throws DataValidateException, WorkingException {
        DataSet dataIn = dataIn();

        PassportRecord ps = new PassportRecord(this, "ware.tran.inout");
        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                int it = dataIn.getInt("It_");
                int finish = dataIn.getInt("Value");
                String finishRemark = dataIn.getString("FinishRemark_");

                MysqlQuery cdsTranB = new MysqlQuery(this);
                cdsTranB.add("select * from %s", "ware_fbb");
                // Only effective lines (Final_ 1) of this corporation match, so a missing, draft
                // or voided line is reported as not found.
                cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("Final_", 1).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsTranB.open();

                String errorMsg = String.format("订单 %s-%s 不存在", tbNo, it);
                DataValidateException.stopRun(errorMsg, cdsTranB.eof());

                if (!cdsTranB.getBoolean("Final_")) {
                    return fail("草稿或作废状态的单据不允许结案");
                }

                // Skipping an unchanged status keeps repeated requests from writing duplicate
                // logs.
                if (cdsTranB.getInt("Finish_") == finish) {
                    // 状态相同不做处理
                    continue;
                }

                switch (finish) {
                    case 0:
                        // 取消结案
                        if (!ps.isCancel()) {
                            // This fail return happens before tx.commit, so the batch is not
                            // committed.
                            return fail("您没有请购单反结案的权限");
                        }
                        // edit, setValue and post write the remark and the new state to the loaded
                        // line.
                        cdsTranB.edit();
                        cdsTranB.setValue("FinishRemark_", finishRemark);
                        cdsTranB.setValue("Finish_", WareFinish.未完成.ordinal());
                        cdsTranB.post();

                        new WarePlanLogs(this)
                                .setCorpNo(this.getCorpNo())
                                .setTb(TBType.FB.name())
                                .setTbNo(tbNo)
                                .setIt(it)
                                .setWareCode(cdsTranB.getString("WareCode_"))
                                .setUpdateUser(this.getUserCode())
                                .setContent("取消请购单结案")
                                .save();
                        break;
                    case 2:
                        // 结案
                        if (!ps.isFinish()) {
                            return fail("您没有请购单结案的权限");
                        }
                        cdsTranB.edit();
                        cdsTranB.setValue("FinishRemark_", finishRemark);
                        cdsTranB.setValue("Finish_", WareFinish.已结案.ordinal());
                        cdsTranB.post();

                        // The closing log records the FB document type, the line, its ware code
                        // and the acting user.
                        new WarePlanLogs(this)
                                .setCorpNo(this.getCorpNo())
                                .setTb(TBType.FB.name())
                                .setTbNo(tbNo)
                                .setIt(it)
                                .setWareCode(cdsTranB.getString("WareCode_"))
                                .setUpdateUser(this.getUserCode())
                                .setContent("请购单已结案")
                                .save();
                        break;
                    default:
                        // Targets other than 0 or 2 are rejected for the whole batch.
                        throw new WorkingException("非法的状态变更!");
                }
            }
            // The commit is reached only if every input row was skipped or applied.
            tx.commit();
        }
        return true;
    }
}
