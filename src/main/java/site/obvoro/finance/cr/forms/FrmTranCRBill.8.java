package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.StrongItem;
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

import java.io.IOException;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    /**
     * 显示指定客户的收款明细
     */
    public IPage showARDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle("收款明细");
        UIToolbar toolBar = jspPage.getToolBar(this);
        // 使用说明
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定客户的收款明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCRBill.showARDetail")) {
            // 声明客户代码、查询日期范围
            String cusCode = jspPage.getValue(buff, "cusCode");
            // The customer code comes from the request or the buffer, and without it there is
            // nothing to query, so the page returns with only a message.
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // An empty month falls back to the current month, so the first visit shows this
            // month's receipts.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            final String childCorpNo = jspPage.getValue(buff, "childCorpNo");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Non-strict mode lets the form render even though the row does not declare every
            // field in advance.
            search.action("FrmTranCRBill.showARDetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showARDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle
                            .getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)));
            // 建立“日期查询”的初始值
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());
            // 查询客户简称
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            search.addBlock(formStyle.getString("客户简称", "ObjCode__name").readonly(true));
            search.addBlock(formStyle.getHiddenField("客户代码", "ObjCode_"));
            dataIn.setValue("ObjCode_", cusCode);
            // The customer code and name are also written to the buffer so they persist between
            // requests to this page.
            search.buffer().setValue("ObjCode_", cusCode);
            dataIn.setValue("ObjCode__name", cusName);
            search.buffer().setValue("ObjCode__name", cusName);
            search.loadConfig(this);
            // readAll runs after the defaults are placed in dataIn, so submitted values override
            // them.
            search.readAll(this.getRequest(), "submit");

            final DataRow headIn = search.dataRow();

            // 查询收款明细，指定了其它子企业时查询子企业数据
            ServiceSign svr = null;
            DataSet dataSet = new DataSet();
            // A child company is queried only when one is given and it differs from the current
            // company; an empty value or the own company number falls through to the local service
            // call.
            if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                try {
                    dataSet = this.searchChildData(jspPage, cusCode,
                            childCorpNo, headIn, dataSet, svr, FinanceServices.SvrTranCRBill.getARDetail,
                            "ObjCode_");
                } catch (WorkingException e) {
                    // A failure while fetching child company data is shown as the page message and
                    // no result section is drawn.
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            } else {
                // The service receives the row after readAll, so dates submitted by the user take
                // precedence over the month defaults set above.
                svr = FinanceServices.SvrTranCRBill.getARDetail.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataSet = svr.dataOut();
            }
            // Held in a final variable because the row-rendering lambdas below read it after this
            // method has built the page.
            final DataSet dataOut = dataSet;
            // 设置合计金额
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);
            double totalAmount = 0;
            // The cursor is reset to the first row before summing, so the total always covers
            // every returned row. An empty result gives a total of 0.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("Amount_");
            }
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // The same child-company test as the query. Child rows show the owning company and
                // a plain receipt number, while only own-company rows get a link built by
                // getTBlinkField.
                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(chunkStyle.getIt());
                    block21.slot1(chunkStyle.getRowString2("收款单号", "TBNo_").hideTitle(true));
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowString2("所属企业", "ChildName"));
                } else {
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getIt());
                    // The lambda reads dataOut.current() when each row is rendered, so it links
                    // the row being drawn, not the row current at build time.
                    block3.slot1(chunkStyle2.getCustomString("", "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                }
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("收款日期", "TBDate_"));
                block21.slot1(chunkStyle2.getCustomString("金额", "Amount_",
                        () -> "" + dataOut.getDouble("Amount_", -2)));
                block21.slot2(chunkStyle.getString2("对账单号", "BillNo_"));
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_showARDetail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                grid.strict(false);
                grid.addBlock(style.getIt());
                // The column layout must match the chunk layout for phones: the company column
                // appears only for child-company data.
                if (!Utils.isEmpty(childCorpNo) && !(this.getCorpNo().equals(childCorpNo))) {
                    grid.addBlock(style.getString("所属企业", "ChildName", 4));
                    grid.addBlock(style.getString("收款单号", "TBNo_", 6));
                } else {
                    grid.addBlock(style2.getCustomString("收款单号", "TBNo_",
                            () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")
                            , 4));
                }
                grid.addBlock(style.getString("收款日期", "TBDate_", 5));
                grid.addBlock(
                        style.getString("金额", "Amount_", 4).align(AlginEnum.right));
                grid.addBlock(style.getString("对账单号", "BillNo_", 5));
                grid.addBlock(style.getString("备注", "Remark_", 6));
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmTranCRBill", "应收对账单");
        build.addMenuPath("FrmTranCRBill.modify", "修改应收对账单");
        build.setFormId("FrmTranCRBill");
        // The upload, uploadFile and deleteFile entries all share the form id FrmTranCRBill, so
        // attachments are stored and looked up under the same key.
        build.isNewStatusEnum();
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCRBill");
        build.isNewStatusEnum();
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmTranCRBill");
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    /**
     * 自定义表格设置
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCRBill", "应收对账单");
        page.addMenuPath("FrmTranCRBill.modify", "修改");
        // The grid settings are saved for the modify page, and this action is the one that posts
        // them back.
        page.setOwnerPage("FrmTranCRBill.modify");
        page.setAction("FrmTranCRBill.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage applyForInvoicing() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");
            String cusCode = getRequest().getParameter("CusCode_");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode_", cusCode);

            // With no bills selected, the service is not called. The message goes through the
            // buffer because the response is a redirect.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", "请选择需要申请开票的对账单！");
                return new RedirectPage(this, new UrlRecord().setSite("FrmTranCRBill").getUrl());
            }

            // Each selected bill number becomes one body row, and the customer code travels once
            // in the head.
            for (var tbNo : tbNos) {
                dataIn.append();
                dataIn.setValue("tbNo_", tbNo);
            }

            ServiceSign svr = FinanceServices.SvrTranCRBill.applyForInvoicing.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // The service returns the new invoice numbers as one comma-separated string in
                // TBNo_.
                String url = svr.dataOut().head().getString("TBNo_");
                String msg = "";

                // Each number becomes a link to its invoice detail page, followed by a full-width
                // comma separator.
                for (var item : url.split(",")) {
                    msg += String.format("<a href='%s'>%s</a> ，", UrlRecord.builder("FrmTranCRInvoice.modify")
                            .put("tbNo", item).build().getUrl(), item);
                }

                // The last character is dropped to remove the trailing full-width comma. The loop
                // always runs at least once, since split returns one element even for an empty
                // string, so msg is never empty here.
                buff.setValue("msg", "开票成功！点击发票单号跳转到明细页面" + msg.substring(0, msg.length() - 1));
            }
        }
        // Both outcomes redirect back to the bill list, where the buffered message is shown.
        return new RedirectPage(this, new UrlRecord().setSite("FrmTranCRBill").getUrl());
    }
}
