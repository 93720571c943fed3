package site.obvoro.finance.cr.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

//应收对账单
@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈晓峰", name = "周明远", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 明细
     */
    public IPage showCRDetail() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        UIToolbar toolBar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询客户原始业务单据明细");
        // The form values come from a per-user buffer, so calling pages can pass url, cusCode,
        // months, currency and childCorpNo in advance.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.showCRDetail")) {
            var srcUrl = jspPage.getValue(buff, "url");
            // Without a source url the back link goes to the statement list; otherwise it returns
            // to the page that opened this one.
            if (Utils.isEmpty(srcUrl)) {
                header.addLeftMenu("FrmTranCRBill", "应收对账单");
            } else {
                header.addLeftMenu(srcUrl, "返回上级");
            }
            header.setPageTitle("应收对账明细");
            var currency = jspPage.getValue(buff, "currency");
            var cusCode = jspPage.getValue(buff, "cusCode");

            var ymFrom = jspPage.getValue(buff, "ymFrom");
            var ymTo = jspPage.getValue(buff, "ymTo");
            // A missing month falls back to the current year-month, so the default range covers
            // this month only.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            String childCorpNo = jspPage.getValue(buff, "childCorpNo");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmTranCRBill.showCRDetail").buffer(buff).dataRow(dataIn).strict(false);
            // The status and currency filters stay hidden on phones; on PC they can be turned on,
            // and a separate PC template id keeps the two layouts apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_showCRDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_showCRDetail_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getCodeName("客户简称", "CusCode_", new String[]{DialogConfig.showCusDialog(), "true"})
                    .placeholder("请点击获取客户")));
            // A customer passed in through the buffer is preset in both the form row and the
            // buffer, with its short name shown in the dialog field.
            if (!Utils.isEmpty(cusCode)) {
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                var cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                dataIn.setValue("CusCode_", cusCode);
                search.buffer().setValue("CusCode_", cusCode);
                dataIn.setValue("CusCode__name", cusName);
                search.buffer().setValue("CusCode__name", cusName);
            }
            search.addBlock(formStyle
                    .getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The year-months become whole-month dates, for example ymFrom and ymTo of 2024-03
            // give 2024-03-01 to 2024-03-31.
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());
            search.addBlock(formStyle.getNumber("冲账状态", "ARStatus_").toList(CRBillBEntity.ARStatusEnum.values()))
                    .option("_addAll", "true").display(display);
            // The default filter shows only entries still waiting to be settled; readAll below may
            // replace it with the submitted value.
            dataIn.setValue("ARStatus_", CRBillBEntity.ARStatusEnum.待冲账.ordinal());
            // The currency filter is added only when the company has ordered the exchange-rate
            // menu.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                Map<String, String> currencyMap = new LinkedHashMap<>();
                // loadToMap fills currencyMap with the choices and returns the default currency; a
                // currency passed through the buffer then overrides that default.
                dataIn.setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString("币别", "Currency_").toMap(currencyMap))
                        .display(display);
                if (!Utils.isEmpty(currency)) {
                    dataIn.setValue("Currency_", currency);
                }
            }

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // Without a customer the detail query is not run and only a prompt is shown, so the
            // service is never called with an empty CusCode_.
            if (!search.dataRow().hasValue("CusCode_")) {
                jspPage.setMessage("请选择客户进行查询！");
                return jspPage;
            }
            DataRow headIn = search.dataRow();
            DataSet dataSet = new DataSet();
            ServiceSign svr = null;
            // Data belongs to another company only when childCorpNo is set and differs from the
            // login company; then it is fetched through searchChildData instead of the local
            // service.
            if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                try {
                    // A WorkingException from the other company's query is shown as the page
                    // message instead of rendering a grid.
                    dataSet = searchChildData(jspPage, cusCode, childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getCRYMDetail, "CusCode_");
                } catch (WorkingException e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }

            } else {
                svr = FinanceServices.SvrTranCRBill.getCRYMDetail.callLocal(this, search.dataRow());
                // If the local service fails, its message is shown and no grid is drawn.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                dataSet = svr.dataOut();
            }
            //小计
            DataSet dataOut = dataSet;
            // Sums the six amount columns over every detail row into one appended row, for example
            // AddAmount_ values 100 and 50 give a subtotal of 150.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("AddAmount_", "ReduceAmount_", "Amount_", "TaxAmount_", "BillAmount_", "RemainAmount");
            sum.run(true);
            // After sum.run(true) the current record is the appended subtotal row, so this labels
            // that row; the ARStatus_ renderers below rely on this "小计" text to leave its status
            // blank.
            dataOut.setValue("Subject_", "小计");

            // Rewind to the first row so the chunk or grid renders from the top, including the
            // subtotal row at the end.
            dataOut.first();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();


                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle.getRowString2("业务单号", "SrcNo_").hideTitle(true));

                    var block1 = new VuiBlock1101(chunk);
                    block1.slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    var block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    block2.slot1(chunkStyle2.getCustomRowString("业务单号", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                }
                var block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle2.getCustomRowString("对账单号", "TBNo_", () -> {
                    // Rows from another company are shown as plain "TBNo_-It_" text, for example
                    // "AR001-3", since a link would point into the login company's own bills.
                    if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                        return dataOut.getString("TBNo_") + "-" + dataOut.getString("It_");
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }
                }));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("单据类型", "TBName_"));
                block2.slot1(chunkStyle.getRowNumber("增加额", "AddAmount_"));
                block2.ratio(2, 1);

                var block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle.getNumber("减少额", "ReduceAmount_"));
                block31.slot1(chunkStyle.getNumber("本期应收", "Amount_"));
                block31.slot2(chunkStyle.getNumber("销项税", "TaxAmount_"));

                var block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString("冲账状态", "ARStatus_", () -> {
                    // Same rule as the grid: the "小计" row gets no status name, because its
                    // ARStatus_ is not a real enum value.
                    if (!"小计".equals(dataOut.getString("Subject_")))
                        return dataOut.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class).name();
                    return "";
                }));
                block4.slot1(chunkStyle.getNumber("冲账金额", "BillAmount_"));
                block4.slot2(chunkStyle.getNumber("待冲金额", "RemainAmount"));

                var block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_showCRDetail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                grid.strict(false);
                grid.addBlock(style.getIt());
                if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo))
                    grid.addBlock(style.getString("所属企业", "ChildName", 4));
                grid.addBlock(style2.getCustomString("对账单号", "TBNo_", () -> {
                    // The same plain-text rule as the phone view applies for another company's
                    // rows; only local rows get a link to the bill.
                    if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                        return String.join("-", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }
                }, 4));
                grid.addBlock(style.getString("单据类型", "TBName_", 4));
                grid.addBlock(style2.getCustomString("业务单号", "SrcNo_", () -> {
                    // A business number from another company is shown as text without a link, for
                    // the same reason as the bill number.
                    if (!Utils.isEmpty(childCorpNo) && !this.getCorpNo().equals(childCorpNo)) {
                        return dataOut.getString("SrcNo_");
                    } else {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                    }
                }, 4));
                grid.addBlock(style.getString("摘要", "Subject_", 10));
                grid.addBlock(style.getNumber("增加额", "AddAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("减少额", "ReduceAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("本期应收", "Amount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("冲账金额", "BillAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("待冲金额", "RemainAmount", 4).align(AlginEnum.right));
                grid.addBlock(style.getNumber("销项税", "TaxAmount_", 4).align(AlginEnum.right));
                grid.addBlock(style2.getCustomString("冲账状态", "ARStatus_", () -> {
                    // The subtotal row has no real ARStatus_, so converting it to the enum is
                    // skipped and an empty cell is shown instead.
                    if (!"小计".equals(dataOut.getString("Subject_")))
                        return dataOut.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class).name();
                    return "";
                }, 4));
                grid.loadConfig(this);
            }
            // The payment request button uses the buffered customer code, so it appears only when
            // a customer was passed in.
            if (Utils.isNotEmpty(cusCode)) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("请款", UrlRecord.builder("FrmARCashApply.createRF").put("code", cusCode).build().getUrl(), "FrmARCashApply.createRF")
                        .setTarget("1");
            }
        }
        return jspPage;
    }

}
