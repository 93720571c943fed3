/*
 * Result record for one execute type: the type, the state it reached and a remark, each stored as
 * given with no default, so any field never set reads as null.
 */
package site.obvoro.finance.cr.queue.data;

import site.obvoro.common.finance.entity.QFConversionDetailEntity.ExecuteType;
import site.obvoro.common.finance.entity.QFConversionDetailEntity.StateEnum;

/** Outcome of one execute type of a customer change. */
public class ChangeResult {
    private ExecuteType executeType;
    private StateEnum stateEnum;
    /**
     * Free text beside the state; no length limit or trimming here.
     */
    private String remark;

    public ExecuteType getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ExecuteType executeType) {
        this.executeType = executeType;
    }

    public StateEnum getStateEnum() {
        return stateEnum;
    }

    public void setStateEnum(StateEnum stateEnum) {
        this.stateEnum = stateEnum;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
