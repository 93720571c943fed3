/*
 * Builds and writes one row of the ware_info_logs table, and reads back an earlier effective log
 * for an asset. Callers set fields through the chained setters and then call save(), which
 * validates the fields and inserts them as a new row. getLastLog() does not use those fields. It
 * returns the newest row whose Action_ equals the ordinal of ActionType.生效, excluding one document
 * type.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/**
 * 用于资产影响信息操作记录
 *
 */
public class SvrWareInfoLogs extends Handle {
    /**
     * 帐套代码
     */
    private String corpNo;
    /**
     * 资产编号
     */
    private String assetNo;
    /**
     * 当前责任部门
     */
    private String deptCode;
    /**
     * 当前责任人
     */
    private String userCode;
    /**
     * 行为方式
     */
    private int action;
    /**
     * 行为时间
     */
    private Datetime actionTime;
    /**
     * 当前单据类型
     */
    private String tb;
    /**
     * 当前单据编号
     */
    private String tbNo;
    /**
     * 当前单据行号
     */
    private int it;
    /**
     * 备注说明
     */
    private String remark;
    private String incMethod;

    public SvrWareInfoLogs(IHandle handle) {
        super(handle);
    }

    /**
     * Every setter returns this, so a log entry can be filled in one chained expression that ends
     * in save().
     */
    public SvrWareInfoLogs setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public SvrWareInfoLogs setAssetNo(String assetNo) {
        this.assetNo = assetNo;
        return this;
    }

    public SvrWareInfoLogs setDeptCode(String deptCode) {
        this.deptCode = deptCode;
        return this;
    }

    public SvrWareInfoLogs setUserCode(String userCode) {
        this.userCode = userCode;
        return this;
    }

    public SvrWareInfoLogs setAction(int action) {
        this.action = action;
        return this;
    }

    public SvrWareInfoLogs setActionTime(Datetime actionTime) {
        this.actionTime = actionTime;
        return this;
    }

    public SvrWareInfoLogs setTb(String tb) {
        this.tb = tb;
        return this;
    }

    public SvrWareInfoLogs setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    public SvrWareInfoLogs setIt(int it) {
        this.it = it;
        return this;
    }

    /**
     * The remark is built at once with String.format, so format and args must match or the call
     * throws.
     */
    public SvrWareInfoLogs setRemark(String format, Object... args) {
        this.remark = String.format(format, args);
        return this;
    }

    public SvrWareInfoLogs setIncMethod(String incMethod) {
        this.incMethod = incMethod;
        return this;
    }

    public void save() throws DataValidateException {
        // Account set, department, user and action time are required. assetNo, tbNo and the other
        // fields are written as they are, even when unset.
        DataValidateException.stopRun("帐套代码 不允许为空", Utils.isEmpty(corpNo));
        DataValidateException.stopRun("部门代码 不允许为空", Utils.isEmpty(deptCode));
        DataValidateException.stopRun("用户代码 不允许为空", Utils.isEmpty(userCode));
        DataValidateException.stopRun("操作时间 不允许为空", actionTime == null || Utils.isEmpty(actionTime.toString()));

        // A missing document type is stored as an empty string instead of null.
        if (this.tb == null) {
            this.tb = "";
        }

        var logs = new MysqlQuery(this);
        logs.add("select * from %s", "ware_info_logs");
        // A maximum of 0 opens the table with no rows, only to get an empty set to which the new
        // row is appended.
        logs.setMaximum(0);
        logs.open();
        logs.append();
        logs.setValue("CorpNo_", corpNo);
        logs.setValue("DeptCode_", deptCode);
        logs.setValue("UserCode_", userCode);
        logs.setValue("AssetNo_", assetNo);
        logs.setValue("Action_", action);
        logs.setValue("ActionTime_", actionTime.toString());
        logs.setValue("TB_", tb);
        logs.setValue("TBNo_", tbNo);
        logs.setValue("It_", it);
        logs.setValue("Remark_", remark);
        logs.setValue("IncMethod_", incMethod);
        // post() writes the appended row. Each save() inserts a new row and never updates an
        // existing one.
        logs.post();
    }

    // 读取历史日志信息
    public DataRow getLastLog(String corpNo, String assetNo, String tb) throws DataValidateException {
        // Filters by corpNo and assetNo, skips rows whose TB_ equals tb, and keeps only rows whose
        // Action_ equals the ordinal of 生效, which is 1.
        var logs = new MysqlQuery(this);
        logs.add("select * from %s", "ware_info_logs");
        logs.addWhere()
                .eq("CorpNo_", corpNo)
                .eq("AssetNo_", assetNo)
                .neq("TB_", tb)
                .eq("Action_", ActionType.生效.ordinal())
                .build();
        // Sorting by UID_ descending with a maximum of 1 returns only the most recently inserted
        // matching row.
        logs.add("order by UID_ desc");
        logs.setMaximum(1);
        logs.open();
        // Throws when no matching row exists, so a successful call always returns a positioned
        // row.
        DataValidateException.stopRun(String.format("%s 操作记录异常，没有找到历史操作记录", assetNo), logs.eof());

        return logs.current();
    }

    /**
     * getLastLog compares Action_ against ordinal(): 撤销=0, 生效=1, 作废=2. Reordering or inserting
     * constants changes which stored values match.
     */
    enum ActionType {
        撤销,
        生效,
        作废,
    }
}
