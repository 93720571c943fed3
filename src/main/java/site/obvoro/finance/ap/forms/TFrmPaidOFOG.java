/*
 * Fills in the TFrmPaid getters with fixed other-payables settings: the supplier lookup service,
 * the supplier dialog and Chinese labels. TFrmPaidOF and TFrmPaidOG inherit these unchanged and
 * add only the document type and menu caption.
 */
package site.obvoro.finance.ap.forms;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.DialogConfig;
import site.obvoro.finance.reports.TFrmPaid;

/**
 * 其他应付款最基本的功能,通常不可单独使用，一般在子类中 加了 Webform() 后才可使用
 */
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Component
public abstract class TFrmPaidOFOG extends TFrmPaid {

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
        // This label and the due-date label are the only values that differ from TFrmPaidECED and
        // TFrmPaidPAPB. The rest must be kept in step by hand.
        return "其他应付款对象";
    }

    @Override
    public String getDateLabel() {
        return "付款日期";
    }

    @Override
    public String getDueDateLabel() {
        return "其他应付日期";
    }

    @Override
    public String getFuncDialog() {
        return DialogConfig.showSupDialog();
    }
}
