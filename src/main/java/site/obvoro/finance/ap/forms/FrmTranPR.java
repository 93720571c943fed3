/*
 * Payables transfer form built on the shared offset page from FrmArApOffset. Each hook chooses by
 * OffsetType: for 应付冲应付 both sides are suppliers, so the labels read as transfer-out and
 * transfer-in, and both pickers and info pages are supplier ones. For any other type the target
 * side switches to customer labels, dialog and info, and the adjustment names become payable and
 * receivable adjustments. The document type is PR.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.entity.ArApOffsetHEntity.OffsetType;
import site.obvoro.finance.reports.FrmArApOffset;

@Webform(module = "FrmAPManage", name = "应付转账作业", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class FrmTranPR extends FrmArApOffset {
    @Override
    protected String sourceLabel(OffsetType type) {
        return type == OffsetType.应付冲应付 ? "转出供应商" : "供应商简称";
    }

    @Override
    protected String targetLabel(OffsetType type) {
        return type == OffsetType.应付冲应付 ? "转入供应商" : "客户简称";
    }

    @Override
    protected String sourceDialog(OffsetType type) {
        // The source side is a supplier for every offset type, so the type is ignored here.
        return DialogConfig.showSupDialog();
    }

    @Override
    protected String targetDialog(OffsetType type) {
        return type == OffsetType.应付冲应付 ? DialogConfig.showSupDialog() : DialogConfig.showCusDialog();
    }

    @Override
    protected String sourceAdjust(OffsetType type) {
        return type == OffsetType.应付冲应付 ? "转出调整单" : "应付调整单";
    }

    @Override
    protected String targetAdjust(OffsetType type) {
        return type == OffsetType.应付冲应付 ? "转入调整单" : "应收调整单";
    }

    @Override
    protected String getTB() {
        // The PR type name links this page to payables transfer documents.
        return TBType.PR.name();
    }

    @Override
    protected String sourceInfo() {
        return "SupInfo";
    }

    @Override
    protected String targetInfo(OffsetType type) {
        // Only the target info page depends on the type; the source is fixed to SupInfo above.
        return type == OffsetType.应付冲应付 ? "SupInfo" : "CusInfo";
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
