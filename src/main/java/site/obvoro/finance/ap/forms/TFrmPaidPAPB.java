/*
 * Fills in the TFrmPaid getters with fixed payables settings: the supplier lookup service, the
 * supplier dialog and Chinese labels. TFrmPaidPA and TFrmPaidPB inherit these unchanged.
 */
package site.obvoro.finance.ap.forms;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.DialogConfig;
import site.obvoro.finance.reports.TFrmPaid;

/**
 * 应付款最基本的功能,通常不可单独使用，一般在子类中 加了 Webform() 后才可使用
 */
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Component
public abstract class TFrmPaidPAPB extends TFrmPaid {

    @Override
    public String getBaseService() {
        return "TAppSupInfo.Download";
    }

    @Override
    public String getSaleLabel() {
        return "经手人员";
    }

    @Override
    public String getBaseInfo() {
        return "SelectSupInfo";
    }

    @Override
    public String getObjLabel() {
        // Unlike the counterpart labels in TFrmPaidECED and TFrmPaidOFOG, this one has no
        // qualifier before the payment term. Together with the due-date label, it is the only
        // value that varies among the three bases.
        return "付款对象";
    }

    @Override
    public String getDateLabel() {
        return "付款日期";
    }

    @Override
    public String getDueDateLabel() {
        return "应付日期";
    }

    @Override
    public String getFuncDialog() {
        return DialogConfig.showSupDialog();
    }
}
