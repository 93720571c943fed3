/*
 * Supplies the link to the material purchase-receipt-and-return source as an APDataSourceImpl
 * Spring component, pointing at the FrmTranCPBill.selectCP entry under the given owner.
 */
package site.obvoro.finance.cp.forms;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.stereotype.Component;

import site.obvoro.finance.cp.APDataSourceImpl;

/**
 * <h3>数据来源类型</h3>
 */
@Component
public class AADataSource implements APDataSourceImpl {

    @Override
    public UIUrl getForm(UIComponent owner) {
        return new UIUrl(owner)
                .setText("料品进货与退回")
                .setSite("FrmTranCPBill.selectCP");
    }
}
