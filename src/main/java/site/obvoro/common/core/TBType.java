package site.obvoro.common.core;

import site.obvoro.common.core.other.TBNotSupportException;

/**
 * The document types; the constant's name is the type code (also the prefix of its numbers),
 * title() its Chinese caption.
 */
public enum TBType implements ITBConfig {
    /**
     * Stands for an empty or unknown code; of() returns it instead of null.
     */
    NULL("未知单据"),
    AA("进货单"), AB("采购入库单"), AC("会计凭证"), AD("委外完工入库单"), AE("费用分摊单"), AF("资产进库单"),
    AG("销售退货单"), AI("零售退货单"), AJ("资产还库单"), AL("费用摊提单"), AP("付款单"), AR("收款单"),
    AT("物品还库单"), AU("物品入库单"), BC("销售单"), BD("资产领用单"), BE("零售单"), BF("资产处置单"),
    BG("采购退货单"), BL("物品报废单"), BM("转帐单"), BU("物品领用单"), BX("报销单"), BY("费用记录单"),
    CP("应付对账单"), CR("应收对账单"), CV("转换单"), DA("采购订单"), DC("资产采购单"), EA("预收调整单"),
    /**
     * Some pairs share one caption (EA/EB, EC/ED, OA/OB, OF/OG, PA/PB, RA/RB), so a title does not
     * lead back to one type.
     */
    EB("预收调整单"), EC("预付调整单"), ED("预付调整单"), ER("费用报销单"), FB("资产请购单"), FC("物品请购单"),
    FY("费用单"), GP("进货调整单"), GR("销售调整单"), IF("发票申请单"), IV("发票登记单"), MK("收款开票单"),
    OA("其他应收调整单"), OB("其他应收调整单"), OD("销售订单"), OF("其他应付调整单"), OG("其他应付调整单"),
    PA("应付调整单"), PB("应付调整单"), PF("付款申请单"), PR("应付转账单"), PZ("资产变动单"), RA("应收调整单"),
    RB("应收调整单"), RF("收款申请单"), RM("物品交接单"), RP("应收转账单"), RS("要货排程单"), TC("派车单"), VP("进项发票"),
    VR("销项发票");

    private final String title;

    TBType(String title) {
        this.title = title;
    }

    /** The Chinese caption of the type. */
    public String title() {
        return title;
    }

    /** The page that shows a document of this type (parameter tbNo). */
    public String detailUrl() {
        // Example: BC gives FrmTranBC.modify and PA gives TFrmPaidPA.modify; unlisted types, NULL
        // included, fall to the default.
        return switch (this) {
        case AC -> "TFrmAccBook.modify";
        case AP, AR, BM, EC, ED, FY, OF, OG, PA, PB -> "TFrmPaid" + name() + ".modify";
        case AT, AU, BL, BU, FC, RM -> "FrmChargeTran" + name() + ".modify";
        case AF, AJ, BD, BF, DC, FB, PZ -> "FrmWareTran" + name() + ".modify";
        case CP -> "FrmTranCPBill.modify";
        case CR -> "FrmTranCRBill.modify";
        case VP -> "FrmTranCPInvoice.modify";
        case VR -> "FrmTranCRInvoice.modify";
        case ER -> "FrmChargeReimbursed.modify";
        case IV -> "FrmInvoiceInfo.modify";
        case IF -> "FrmCPInvoiceApply.modify";
        case PF -> "FrmAPCashApply.modify";
        case RF -> "FrmARCashApply.modify";
        default -> "FrmTran" + name() + ".modify";
        };
    }

    /** The type of this code; NULL when the code is empty or unknown. */
    public static TBType of(String code) {
        // The code is trimmed but compared case-sensitively: " AA " gives AA, "aa" gives NULL.
        if (code != null)
            for (TBType item : values())
                if (item.name().equals(code.trim()))
                    return item;
        return NULL;
    }

    /** The type of this code, or a TBNotSupportException when there is none. */
    public static TBType ofElseThrow(String code) throws TBNotSupportException {
        // The code "NULL" also throws, since it maps to the NULL constant.
        TBType result = of(code);
        if (result == NULL)
            throw new TBNotSupportException(code);
        return result;
    }
}
