/*
 * Fills in the TFrmPaid getters with fixed prepayment settings. These are a supplier lookup
 * service, a supplier dialog, and Chinese labels for the handler, the counterpart and the dates.
 * Every getter returns a constant, and TFrmPaidED adds the document type and menu caption.
 */
package site.obvoro.finance.ap.forms;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.DialogConfig;
import site.obvoro.finance.reports.TFrmPaid;

/**
 * 预付款最基本的功能,通常不可单独使用，一般在子类中 加了 Webform() 后才可使用
 */
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Component
public abstract class TFrmPaidECED extends TFrmPaid {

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
        // Only this label and the due-date label differ from TFrmPaidOFOG and TFrmPaidPAPB. The
        // other five values are identical there, so a change meant for all three bases must be
        // repeated in each.
        return "预付款对象";
    }

    @Override
    public String getDateLabel() {
        return "付款日期";
    }

    @Override
    public String getDueDateLabel() {
        return "预付日期";
    }

    @Override
    public String getFuncDialog() {
        return DialogConfig.showSupDialog();
    }
}
