/*
 * Collects day-detail rows in a DataSet, appending one record for each add call;
 * TTodayBase.getDetail calls add once for each row its query returns.
 */
package site.obvoro.common.finance.core.today;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;

/** Collects the detail rows of a day total (TB_, TBNo_, TBDate_, Value_, Remark_, PayRemark_, ObjType_, ObjCode_, ObjName_). */
@Component
@Scope("prototype")
public class TTodayDetailRecord {
    /**
     * Prototype scope gives each bean lookup its own instance, and with it its own DataSet.
     */
    private DataSet dataset = new DataSet();

    /**
     * add calls after this one append to the given DataSet, and rows added before it stay in the
     * previous one.
     */
    public void setDataset(DataSet dataset) {
        this.dataset = dataset;
    }

    public void add(String tb, String tbNo, String tbDate, double value, String remark, String payRemark, int objType, String objCode,
            String objName) {
        dataset.append().setValue("TB_", tb).setValue("TBNo_", tbNo).setValue("TBDate_", tbDate).setValue("Value_", value)
                .setValue("Remark_", remark).setValue("PayRemark_", payRemark).setValue("ObjType_", objType).setValue("ObjCode_", objCode)
                .setValue("ObjName_", objName);
    }
}
