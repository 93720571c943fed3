package site.obvoro.finance;

import cn.cerc.ui.ssr.form.VuiForm;

/**
 * Optional extra search conditions of the receipt and payment screens (TFrmPaidAP, TFrmPaidAR,
 * FrmTranCPBill, FrmTranCRBill, FrmBillAR). When a bean of this type is registered, those screens
 * let it add its own search fields and show the management number (ManageNo_) column.
 */
public interface ARAPSearchCondition {
    /** Adds the extra search fields to the search form. */
    void appendSearch(VuiForm form);
}
