/*
 * Manages asset disposal sheets across several linked pages. The list page searches sheets and can
 * create a new one. The detail page edits or views one sheet and changes its status, and helper
 * actions add, save or delete body rows or print the sheet. Body changes always download the whole
 * sheet by number, alter that DataSet in memory and send it back whole to the modify service.
 * Per-user MemoryBuffers carry state between requests: the list buffer holds a pending message,
 * the modify buffer holds the current sheet number and messages, and the selectProduct buffer
 * holds the department that filters assets. So the detail page has to be opened before
 * selectProduct, appendBody, saveData or deleteBody, which read those buffers.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.WareBFHEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.pa.report.TranBFReport;

/**
 * Page controller for the disposal sheet; each public method is a separate page or action reached
 * by its name after the class name, such as FrmWareTranBF.modify. It implements ShoppingForm, so
 * the shared cart flow hands it the chosen asset numbers through appendBody. Prototype scope gives
 * a new instance for each bean lookup, and the class keeps no fields, so every piece of state
 * between requests goes through MemoryBuffer.
 */
@Webform(module = "pa", name = "资产处置单", group = MenuGroupEnum.日常操作)
@Description("选择资产资料添加资产处置单")
@Permission(value = "ware.tran.bf")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-04-08")
public class FrmWareTranBF extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page. It reads search conditions from the request and the user buffer, calls
     * SvrWareTranBF.search, and shows the result as chunks on a phone or as a grid on a PC. Each
     * sheet number links to modify.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产处置单");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("资产处置单维护");

        PassportRecord ps = new PassportRecord(this, "ware.tran.bf");
        // The "add sheet" footer button appears only for users whose passport for ware.tran.bf
        // allows append, and it posts straight to appendHead.
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加单据", "FrmWareTranBF.appendHead");
        }

        // This buffer key is also used by appendHead, which leaves its failure message here. That
        // message is picked up and shown at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            DataRow headIn = new DataRow();
            // Default search conditions for the first visit: numbers matching BF*, dates from the
            // first of the current month to today, and Status_ -2. For example, on the 17th of a
            // month the range covers day 1 to day 17.
            headIn.setValue("TBNo_", "BF*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);

            // The department block starts hidden on a phone. On a PC it switches to the selectable
            // display, and the template id switches to the PC search template.
            int display = ViewDisplay.默认隐藏.ordinal();
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranBF");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            form.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("处置单号", "TBNo_")).fixed(form);
            form.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getNumber("处置方式", "DisposalMode_").toList(WareBFHEntity.DisposalModeEnum.values()))
                    .option("_addAll", "true");
            form.addBlock(style.getCodeName("部门", "DeptCode_", "showDepartmentDialog")).display(display);
            form.addBlock(StatusField.get("Status_"));
            form.loadConfig(this);
            // After readAll the whole form row is copied into the search head. Every block's
            // field, including the defaults set above, therefore reaches the service as a search
            // condition.
            form.readAll(getRequest(), "submit");

            LocalService svr = new LocalService(this, "SvrWareTranBF.search");
            svr.dataIn().head().copyValues(form.dataRow());
            // If the search fails, only the message is shown, and the page comes back without a
            // result area.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Wraps the result list in a form named form2 that targets appendHead, so the list and
            // the create action share one page.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("FrmWareTranBF.appendHead");
            acForm.addHidden("disposalMode", "");

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 headBlock = new VuiBlock2101(chunk);
                headBlock.slot0(blockStyle.getIt());
                // The URL supplier reads TBNo_ from dataOut each time it is called. It therefore
                // links whichever row is current while the chunk renders each record.
                headBlock.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranBF.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 dateBlock = new VuiBlock3201(chunk);
                dateBlock.slot0(blockStyle.getString2("日期", "TBDate_"));
                dateBlock.slot1(blockStyle.getString2("金额", "TOriAmount_"));
                dateBlock.slot2(blockStyle.getString2("税金", "Tax_"));

                VuiBlock2201 modeBlock = new VuiBlock2201(chunk);
                modeBlock.slot0(blockStyle.getNumber("处置方式", "DisposalMode_").toList(WareBFHEntity.DisposalModeEnum.values()));
                modeBlock.slot1(blockStyle.getRowString2("处置人", "UserName_"));

                VuiBlock1101 deptBlock = new VuiBlock1101(chunk);
                deptBlock.slot0(blockStyle.getRowString2("部门", "DeptName_"));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(blockStyle.getRowString2("备注", "Remark_"));

            } else {
                VuiGrid grid = new VuiGrid(acForm);
                grid.templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                grid.dataSet(dataOut);
                grid.strict(false);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // Same number link as on the phone. The 6 passed here is a column width argument
                // like the widths given to the other grid blocks.
                grid.addBlock(gridStyleCommon.getTBNo(dataOut, "单号", "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranBF.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("日期", "TBDate_"));
                grid.addBlock(gridStyle.getString("部门", "DeptName_", 4));
                grid.addBlock(gridStyle.getString("处置人", "UserName_", 4));
                grid.addBlock(gridStyle.getOption("处置方式", "DisposalMode_", 4, WareBFHEntity.DisposalModeEnum.values()));
                grid.addBlock(gridStyle.getDouble("金额", "TOriAmount_"));
                grid.addBlock(gridStyle.getDouble("税金", "Tax_"));
                grid.addBlock(gridStyle.getString("备注", "Remark_", 10));
                grid.loadConfig(this);
            }

            // A message left in the list buffer, for example by a failed appendHead, is shown once
            // and then blanked, so it does not come back on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates an empty sheet through SvrWareTranBF.append with no input fields. On failure the
     * message goes into the list buffer and the user is sent back to the list, where execute
     * displays it. On success the user goes straight to modify with the new number.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF")) {
            LocalService svr = new LocalService(this, "SvrWareTranBF.append");
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranBF");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmWareTranBF.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Detail page for one sheet. It shows the header fields, applies a status button the user
     * clicked, reloads the sheet, and renders the body as phone chunks or an editable grid. It
     * also keeps the cart entry and the asset-selection department in step with the sheet.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBF", "资产处置单");
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "FrmWareTranBF.modify")) {
            // The sheet number comes through getValue with the modify buffer. saveData, deleteBody
            // and appendBody read the same buffer key, so they act on whichever sheet this page
            // was last opened with.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // Header fields bind to the head row of the downloaded sheet through setRecord further
            // down. Totals such as original value, net value, tax and clean income or cost are
            // read-only here.
            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            CodeNameField fdDeptCode = new CodeNameField(search, "部门名称", "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder("请点击获取部门");
            fdDeptCode.setDialog("showDepartmentDialog");

            CodeNameField fdAppUser = new CodeNameField(search, "处置人员", "UserCode_");
            fdAppUser.setNameField("UserName_");
            fdAppUser.setPlaceholder("请点击选取处置人员");
            fdAppUser.setDialog("showWorker");
            fdAppUser.setRequired(true);

            OptionField fdDisposal = new OptionField(search, "处置方式", "DisposalMode_");
            fdDisposal.copyValues(WareBFHEntity.DisposalModeEnum.values());
            CodeNameField fdCus = new CodeNameField(search, "客户", "CusCode_");
            fdCus.setNameField("CusName_");
            fdCus.setDialog(DialogConfig.showCusDialog());
            new DoubleField(search, "总原值", "TOriAmount_").setReadonly(true);
            new DoubleField(search, "总净值", "TNetValue_").setReadonly(true);
            new DoubleField(search, "税金", "Tax_").setReadonly(true);
            new DoubleField(search, "税率", "TaxRate_").setOninput("onThEdit(this)");
            new DoubleField(search, "清理收入", "TCleanInc_").setReadonly(true);
            new DoubleField(search, "清理费用", "TCleanCost_").setReadonly(true);
            new StringField(search, "备注", "Remark_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            // All four buttons share the field name "status", and their data is the value that
            // readAll returns for the clicked one. "Take effect" posts 1 and "revoke" posts 0,
            // both through updateStatus(). "Void" posts -1 through cancelAlter. "Save" instead
            // runs saveTran, which calls saveData.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmWareTranBF.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // The first download only decides whether the disposal mode may change. Once the sheet
            // has any body row the option is read-only, which matches the help line below.
            LocalService svr = new LocalService(this, "SvrWareTranBF.download");
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            fdDisposal.setReadonly(dataOut.size() > 0);

            // readAll returns the clicked status button, or null when the page is just being
            // opened. Its data is parsed as the new status; for example, clicking "take effect"
            // sends Status_ 1 with this sheet number to update_status.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                LocalService svr2 = new LocalService(this, "SvrWareTranBF.update_status");
                DataRow headIn2 = svr2.dataIn().head();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    // Both outcomes are reported with the button's name. On failure the service
                    // message is appended, and the page still goes on to render the sheet.
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // The sheet is downloaded again after any status change, so the header, the status,
            // the buttons and the body all show what the service now holds rather than the copy
            // taken before the update.
            LocalService svr3 = new LocalService(this, "SvrWareTranBF.download");
            DataRow headIn3 = svr3.dataIn().head();
            headIn3.setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // The disposal mode is read back from the option field after setRecord has filled it.
            // The customer field stays visible only when the mode is 1.
            int disposalMode = fdDisposal.getInt();
            if (disposalMode != 1) {
                fdCus.setHidden(true);
            }
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranBF_modify.js");
            // The page script gets the reloaded status and the auto-save interval from the
            // TranAutoSave user option. page_main can then lock or unlock editing on the client to
            // match the server.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Button rules: status 0 keeps save, take effect and void, and drops revoke. Status -1
            // drops all four. Any other status, for example 1, keeps only revoke.
            if (status == 0) {
                header.setPageTitle("修改资产处置单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看资产处置单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranBF.deleteBody");
            // Phone layout. The delete link appears only while the status is 0, and it passes the
            // row's It_ to deleteAlter, which targets deleteBody.
            if (getClient().isPhone()) {
                DataSet dataDetail = dataOut;
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataDetail);
                chunk.strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("资产名称", "WareName_"));
                if (status == 0) {
                    block1.slot2(chunkStyle.getCustomString("", "opera", () -> String.format("<a href=\"javascript:deleteAlter('FrmWareTranBF.deleteBody',%s)\">删除</a>", dataDetail.getInt("It_"))));
                }

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // Each asset number links to the asset card page for that number.
                block4.slot0(blockStyle.getRowString2("资产编号", "AssetNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareCardManage.modify").putParam("assetNo", dataDetail.getString("AssetNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString2("型号", "WareSpec_"));
                block2.slot1(blockStyle.getString2("单位", "Unit_"));
                block2.slot2(chunkStyle.getCustomString("数量", "Num_", () -> dataDetail.getDouble("Num_", -2) + ""));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getCustomString("原值", "Price_", () -> dataDetail.getDouble("Price_", -2) + ""));
                block3.slot1(chunkStyle.getCustomString("净值", "OriAmount_", () -> dataDetail.getDouble("OriAmount_", -2) + ""));
                block3.slot2(chunkStyle.getCustomString("清理费用", "CleanCost_", () -> dataDetail.getDouble("CleanCost_", -2) + ""));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getCustomString("税金", "Tax_", () -> dataDetail.getDouble("Tax_", -2) + ""));
                // Clean income is left out of the phone chunk when the disposal mode is 0, the
                // same rule that hides its grid column on a PC.
                if (disposalMode != 0) {
                    block5.slot1(chunkStyle.getCustomString("清理收入", "CleanInc_", () -> dataDetail.getDouble("CleanInc_", -2) + ""));
                }

                block5.ratio(1, 2);

            } else {
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps the whole body on one page, so the client-side totals
                // and edits see every row unless a sheet goes past that size.
                grid.getPages().setPageSize(10000);
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center").setShortName("");

                StringField col0 = new StringField(grid, "资产编号", "AssetNo_", 4);
                col0.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify")
                        .putParam("assetNo", record.getString("AssetNo_")));

                StringField col1 = new StringField(grid, "资产名称", "WareName_", 6);
                col1.setShortName("").setReadonly(true);

                StringField col2 = new StringField(grid, "型号", "WareSpec_", 6);
                col2.setReadonly(true);

                StringField col3 = new StringField(grid, "单位", "Unit_", 3);
                col3.setReadonly(true);

                DoubleField col4 = new DoubleField(grid, "数量", "Num_");
                col4.setReadonly(true);

                DoubleField col5 = new DoubleField(grid, "原值", "Price_");
                col5.setReadonly(true);

                DoubleField col6 = new DoubleField(grid, "净值", "OriAmount_");
                col6.setReadonly(true);

                // Clean income and clean cost are the only body amounts wired to onGridEdit() for
                // client recalculation. Clean income is read-only when the mode equals the ordinal
                // of 报废 (scrap) and hidden when the mode is 0, while clean cost always stays
                // editable.
                DoubleField col7 = new DoubleField(grid, "清理收入", "CleanInc_");
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(disposalMode == WareBFHEntity.DisposalModeEnum.报废.ordinal());
                col7.setHidden(disposalMode == 0);

                new DoubleField(grid, "税金", "Tax_");

                DoubleField col8 = new DoubleField(grid, "清理费用", "CleanCost_");
                col8.getEditor().setOnUpdate("onGridEdit()");
                col8.setReadonly(false);

                OperaField fdDelete = null;
                // The delete column exists only for status 0, so sheets that are in effect or
                // voided cannot lose rows from this grid.
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('FrmWareTranBF.deleteBody',%s)", record.getInt("It_"))));
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                // The remark button toggles the element with id tr{recNo}_1, which is the second
                // grid line of that record; for example, record 3 toggles tr3_1.
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");

                StringField col12 = new StringField(line1, "备注", "Remark_", 2);
                col12.setReadonly(status != 0);

                // The second line holds a blank cell and then the remark cell, which spans every
                // master column but one. If the master line has 13 fields, the remark spans 12
                // columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark line is output only for rows whose Remark_ is not empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIFooter footer = jspPage.getFooter();
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护资产处置单的内容");
            section1.addLine("注：存在单身不可更改处置方式！");
            section1.addLine("资产处置单凭证：单据生效后自动抛转到会计总账待抛转业务凭证");

            // The totals panel appears only when the sheet has rows. SumRecord adds Num_ and
            // OriAmount_ over every row; for example, two rows with quantities 1 and 2 show a
            // quantity total of 3.
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");

                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName("净值汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // While the sheet is still a draft, its department is written into the selectProduct
            // buffer. The asset picker reads it there as its filter, and without it selectProduct
            // sends the user back here with an error.
            if (status == 0) {
                try (MemoryBuffer bfSelectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.selectProduct")) {
                    bfSelectBuff.setValue("DeptCode_", dataOut.head().getString("DeptCode_"));
                    bfSelectBuff.setValue("DeptName_", dataOut.head().getString("DeptName_"));
                }
                footer.addButton("增加", "FrmWareTranBF.selectProduct?tbNo=" + tbNo);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Only a sheet with status 1 gets a print link. It also gets an accounting voucher
            // link when ToAcc_ is 1, built from ToAccNo_ plus "-1"; for example, ToAccNo_ X links
            // to X-1.
            if (status == 1) {
                UrlRecord url = section3.addUrl();
                url.setName("打印处置单");
                url.setSite("FrmWareTranBF.printPDF");
                url.putParam("tbNo", tbNo);
                if (dataOut.head().getInt("ToAcc_") == 1) {
                    section3.addUrl().setName("跳转到会计凭证").setSite("TFrmAccBook.modify")
                            .putParam("tbNo", String.format("%s-1", dataOut.head().getString("ToAccNo_")));
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // The cart entry for this sheet follows the status. A draft is registered with its
            // current row count so the cart can add to it, and any other status removes the entry.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.BF, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.BF, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Asset picker for a draft sheet. It lists assets of the sheet's department, each with a
     * checkbox carrying AssetNo_. The footer's add button posts the checked numbers with TBType
     * BF, and that post ends up in appendBody.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBF", "资产处置单");
        header.addLeftMenu("FrmWareTranBF.modify", "修改资产处置单");
        header.setPageTitle("选择资产资料");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择资产资料添加资产处置单");
        section.addLine("注：非固定资产结案否查询条件无效！");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.BF.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            // The department filter comes from this page's buffer, where modify, for a draft, or
            // saveData has written it.
            String deptCode = jspPage.getValue(buff, "DeptCode_");

            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.action("FrmWareTranBF.selectProduct");
            // Initial form values: UseStatus_ 0 and AssetType_ 1. The usage status choices are the
            // ordinals of three AssetStatus values.
            form.dataRow(DataRow.of("UseStatus_", 0, "AssetType_", 1));
            form.strict(false);
            form.templateId(this.getClass().getSimpleName().concat("_selectProduct_search"));
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getString("查询条件", "SearchText_"));
            form.addBlock(style.getString("部门名称", "DeptName_")).display(0);
            form.addBlock(style.getString("使用状态", "UseStatus_")
                    .toMap(String.valueOf(AssetStatus.可领用.ordinal()), AssetStatus.可领用.name())
                    .toMap(String.valueOf(AssetStatus.被领用.ordinal()), AssetStatus.被领用.name())
                    .toMap(String.valueOf(AssetStatus.停用中.ordinal()), AssetStatus.停用中.name())).display(0);
            form.addBlock(style.getString("结案否", "Finish_").toMap("", "全部").toMap("0", "未结案").toMap("1", "已结案"));
            form.addBlock(style.getBoolean("固定资产", "AssetType_"));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            headIn.copyValues(form.dataRow());
            // SearchStock is sent with every asset search here and in appendBody.
            headIn.setValue("SearchStock", true);

            // With no department known, the message is stored in the modify buffer and the user is
            // redirected there, where modify shows it and clears it.
            if (Utils.isEmpty(deptCode)) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.modify")) {
                    buff2.setValue("msg", "部门不允许为空！");
                }
                return new RedirectPage(this, "FrmWareTranBF.modify");
            }

            // The department from the buffer is always added to the search, so only that
            // department's assets are offered.
            headIn.setValue("DeptCode_", deptCode);
            ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) ->
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("AssetNo_"))
            );

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "资产编号", "AssetNo_", 4);

            StringField col2 = new StringField(grid, "资产类型", "AssetType_", 4);
            col2.setAlign("center");
            // AssetType_ 0 is shown as an expense asset (费用资产), and any other value as a fixed
            // asset (固定资产).
            col2.createText(((record, html) -> {
                int assetType = record.getInt("AssetType_");
                html.print(assetType == 0 ? "费用资产" : "固定资产");
            }));

            StringField col3 = new StringField(grid, "资产名称", "WareName_", 6);
            col3.setShortName("");

            StringField col4 = new StringField(grid, "型号", "WareSpec_", 6);

            StringField col5 = new StringField(grid, "单位", "Unit_", 3);

            DoubleField col6 = new DoubleField(grid, "原值", "OriginalValue_", 4);

            DoubleField col7 = new DoubleField(grid, "数量", "Num_", 2);

            StringField col8 = new StringField(grid, "部门名称", "DeptName_", 4);

            // On a phone the columns are regrouped into five lines per record. On a PC the grid
            // keeps its default single line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
            return jspPage;
        }
    }

    /**
     * Cart callback that adds the chosen assets to the sheet whose number is in the modify buffer.
     * An empty list returns at once without a message or a result. Any exception is turned into a
     * cart message instead of being thrown.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> shoppingRecords) throws IOException {
        if (shoppingRecords.size() == 0) {
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("缓存出错，找不到您的资产处置单号！");
                return;
            }

            ServiceSign svr1 = FinanceServices.SvrWareTranBF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                sh.addMessage(svr1.message());
                return;
            }
            DataSet dataBF = svr1.dataOut();

            // The sheet's disposal mode is read as a DisposalModeEnum before any asset is added.
            WareBFHEntity.DisposalModeEnum disposalMode = (WareBFHEntity.DisposalModeEnum) dataBF.head().getEnum("DisposalMode_", WareBFHEntity.DisposalModeEnum.class);

            if (Utils.isEmpty(disposalMode.name())) {
                sh.addMessage("资产处置方式不允许为空！");
                return;
            }

            // Each asset is looked up on its own. More than one match, or a number already on the
            // sheet, stops the whole batch. Because modify is called only after the loop, a stop
            // at any point leaves the stored sheet as it was.
            for (ShopRecord item : shoppingRecords) {

                String assetNo = item.getPartCode();
                ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, DataRow.of("SearchStock", true, "AssetNo_", assetNo));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();

                //校验数据
                if (data.size() > 1) {
                    sh.addMessage("查询条件错误，出现重复的固定资产编号");
                    return;
                }

                if (dataBF.locate("AssetNo_", assetNo)) {
                    sh.addMessage(String.format("资产 [%s,%s] %s 已存在！", data.getString("WareName_"), data.getString("WareSpec_"), assetNo));
                    return;
                }

                // append adds a new row and makes it current, so the setValue calls that follow
                // fill that row.
                dataBF.append();

                // It_ takes the new row's record number, so appended rows follow on from the rows
                // already downloaded.
                dataBF.setValue("It_", dataBF.recNo());
                dataBF.setValue("TBNo_", tbNo);
                dataBF.setValue("Num_", data.getDouble("Num_"));

                //赋值明细值
                dataBF.setValue("Final_", false);
                dataBF.setValue("Remark_", "");

                //赋值资产信息
                dataBF.setValue("WareCode_", data.getString("WareCode_"));
                dataBF.setValue("WareSpec_", data.getString("WareSpec_"));
                dataBF.setValue("ClassCode_", data.getString("ClassCode_"));
                dataBF.setValue("Unit_", data.getString("Unit_"));
                dataBF.setValue("AssetNo_", assetNo);
                dataBF.setValue("AssetType_", data.getInt("AssetType_"));
                dataBF.setValue("DeprecationMethod_", data.getInt("DeprecationMethod_"));
                // Price_ takes the asset's original value and OriAmount_ its salvage value. Clean
                // income and clean cost start at 0, to be filled in later on the detail grid.
                dataBF.setValue("Price_", data.getString("OriginalValue_"));
                dataBF.setValue("CleanInc_", 0);
                dataBF.setValue("CleanCost_", 0);
                dataBF.setValue("OriAmount_", data.getDouble("SalvageValue_"));
            }

            // The whole sheet, old rows and new, is sent back in one modify call.
            ServiceSign svr2 = FinanceServices.SvrWareTranBF.modify.callLocal(this, dataBF);

            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }

            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            // The count reported to the cart is the sheet's total row count after the append; for
            // example, 3 existing rows plus 2 added give 5. The cart entry is updated to the same
            // figure.
            sh.setNum(dataBF.size());

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.BF, tbNo, dataBF.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }


    //保存
    public Object saveData() throws IOException, ServiceExecuteException {
        // Save action behind the detail page's save button. The request parameter "data" carries
        // the edited sheet as DataSet JSON.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.modify")) {
            // The sheet number is read straight from the modify buffer. An empty value is answered
            // with a printed message and no save.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            LocalService svr1 = new LocalService(this, "SvrWareTranBF.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Head values posted by the page overwrite the downloaded head. Body rows are merged
            // separately below.
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();

            // Each posted row is matched to the stored row with the same It_, and only clean
            // income, clean cost, tax and remark are copied. For example, posting It_ 2 with a new
            // CleanCost_ changes that row's cost while its quantity and prices stay as downloaded.
            // An It_ not found on the sheet stops before anything is saved.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;

                }
                dataOut.copyRecord(dataSet.current(), new String[]{"CleanInc_", "CleanCost_", "Tax_", "Remark_"});
            }
            ServiceSign svr = FinanceServices.SvrWareTranBF.modify.callLocal(this, dataOut);
            // On success the page is told to reload. The saved sheet's department code, together
            // with its name looked up through TAppDept, replaces the asset picker's filter, so a
            // changed department applies to the next selection.
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage("保存成功！");

                try (MemoryBuffer bfSelectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.selectProduct")) {
                    String deptCode = svr.dataOut().head().getString("DeptCode_");
                    bfSelectBuff.setValue("DeptCode_", svr.dataOut().head().getString("DeptCode_"));
                    String deptName = PdmServices.TAppDept.downloadSingle.callLocal(this, DataRow.of("Code_", deptCode)).getHeadOutElseThrow().getString("Name_");
                    bfSelectBuff.setValue("DeptName_", deptName);
                }

            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    //删除
    public IPage deleteBody() throws IOException {
        // Deletes body rows by It_. Every "it" request value found on the sheet is removed, and
        // values that are not found are skipped. The remaining sheet is then saved whole. The
        // answer is printed straight to the response, and the method returns null.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranBF.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = FinanceServices.SvrWareTranBF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsAF = svr1.dataOut();

            String[] its = getRequest().getParameterValues("it");
            // With no "it" values nothing is removed, but the sheet is still sent to modify
            // unchanged.
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }

            ServiceSign svr2 = FinanceServices.SvrWareTranBF.modify.callLocal(this, dsAF);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }

            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    //打印PDF
    public void printPDF() throws IOException, DocumentException {
        // The number comes from the request parameter, not from the modify buffer, so the print
        // link carries it. If getDetailData fails, a PDF holding the error message is sent instead
        // of the report.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "SvrWareTranBF.getDetailData");
        if (!svr.exec("TBNo_", tbNo)) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        TranBFReport export = new TranBFReport(getResponse());
        export.export(svr.dataOut());
    }

    /**
     * Passes the function id to the base class dispatcher callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
