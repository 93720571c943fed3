/*
 * Lists the DC-type asset progress rows and opens or closes individual DC lines. search filters
 * confirmed headers (Status_ 1) of the caller's corporation, joins each header to its lines and
 * each line to its ware class, then fills department, supplier and user names from batch caches.
 * update_finish walks the input rows, loads each effective line and switches its Finish_ between
 * the open and closed states. It checks the caller's rights from a PassportRecord on
 * "ware.tran.inout" and writes a WarePlanLogs entry for each change. The single transaction is
 * committed only after every input row has passed.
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
import site.obvoro.common.finance.pa.core.WareFinish;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so the dataIn and dataOut
 * buffers are not reused across lookups.
 */
@Description("资产请购进度")
@Component
@Scope("prototype")
public class SvrPlanTranDC extends CustomService {

    /**
     * The filters are registered before the SQL text. Each optional head field adds a condition
     * only when it has a value, so an empty head lists every confirmed DC line of the corporation,
     * ordered by document date and then number.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Status_", 1);
        // The range applies only when TBDate_From is given, and TBDate_To is read as its upper
        // bound.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("TB_", TBType.DC.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Finish_")) {
            f.byField("b.Finish_", headIn.getInt("Finish_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        // byLink matches the search text against the header remark, number and user code, the line
        // remark, the class name and the line spec.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.Remark_", "h.TBNo_", "h.UserCode_",
                    "b.Remark_", "wc.WareName_", "b.WareSpec_"}, headIn.getString("SearchText_"));
        }

        f.add("select b.*,h.TOriAmount_,h.TBDate_,h.UserCode_,h.DeptCode_,wc.WareName_,h.SupCode_");
        f.add("from %s h", "ware_dch");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ware_dcb");
        f.add("inner join %s wc on b.CorpNo_=wc.CorpNo_ and b.ClassCode_=wc.ClassCode_", "ware_class");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        f.open();

        // The query rows are copied into dataOut first, so the name lookups below add their
        // columns to the output rows.
        DataSet dataOut = dataOut().appendDataSet(f.dataSet());
        // Each cache resolves a code to a name, and getOrDefault returns a default instead of
        // failing when a department, supplier or user code has no entity.
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);//部门
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);//供应商信息
        BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
        while (dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            dataOut.setValue("DeptName_", deptName);
            var userName = phrBatch.getOrDefault(PhrEntity::getName_, dataOut.getString("UserCode_"));
            dataOut.setValue("UserName_", userName);
        }

        return true;
    }

    /**
     * Each input row carries TBNo_, It_ (line number), Value (the target Finish_) and
     * FinishRemark_. For example, Value 2 on a line whose Finish_ is 0 needs isFinish rights, then
     * stores the 已结案 ordinal and writes a log. Value 1 on a line already at 1 is skipped, and
     * Value 1 on any other line throws WorkingException.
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
                cdsTranB.add("select * from %s", "ware_dcb");
                // Only effective lines (Final_ 1) are loaded, so a draft or voided line ends up in
                // the not-found error below.
                cdsTranB.addWhere().eq("CorpNo_", getCorpNo()).eq("Final_", 1).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsTranB.open();

                String errorMsg = String.format("订单 %s-%s 不存在", tbNo, it);
                // stopRun throws when the query found no line, and the message names the document
                // and the line.
                DataValidateException.stopRun(errorMsg, cdsTranB.eof());

                if (!cdsTranB.getBoolean("Final_")) {
                    return fail("草稿或作废状态的单据不允许结案");
                }

                // The raw Value is compared with the stored Finish_, so repeating a request
                // changes nothing and writes no log.
                if (cdsTranB.getInt("Finish_") == finish) {
                    // 状态相同不做处理
                    continue;
                }

                switch (finish) {
                    case 0:
                        // 取消结案
                        if (!ps.isCancel()) {
                            // Returning fail leaves the method before tx.commit is reached, and
                            // commit is called only when every input row passes.
                            return fail("您没有采购单反结案的权限");
                        }
                        cdsTranB.edit();
                        cdsTranB.setValue("FinishRemark_", finishRemark);
                        cdsTranB.setValue("Finish_", WareFinish.未完成.ordinal());
                        cdsTranB.post();

                        // The log keeps the document type, number, line, ware code and the acting
                        // user for the reopening.
                        new WarePlanLogs(this)
                                .setCorpNo(this.getCorpNo())
                                .setTb(TBType.DC.name())
                                .setTbNo(tbNo)
                                .setIt(it)
                                .setWareCode(cdsTranB.getString("WareCode_"))
                                .setUpdateUser(this.getUserCode())
                                .setContent("取消采购单结案")
                                .save();
                        break;
                    case 2:
                        // 结案
                        if (!ps.isFinish()) {
                            return fail("您没有采购单结案的权限");
                        }
                        cdsTranB.edit();
                        cdsTranB.setValue("FinishRemark_", finishRemark);
                        cdsTranB.setValue("Finish_", WareFinish.已结案.ordinal());
                        cdsTranB.post();

                        new WarePlanLogs(this)
                                .setCorpNo(this.getCorpNo())
                                .setTb(TBType.DC.name())
                                .setTbNo(tbNo)
                                .setIt(it)
                                .setWareCode(cdsTranB.getString("WareCode_"))
                                .setUpdateUser(this.getUserCode())
                                .setContent("采购单已结案")
                                .save();
                        break;
                    default:
                        // Any target other than 0 or 2 aborts the whole batch with
                        // WorkingException, also before commit.
                        throw new WorkingException("非法的状态变更!");
                }
            }
            // The commit runs once, after the loop has handled all input rows.
            tx.commit();
        }
        return true;
    }
}
