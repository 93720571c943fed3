/*
 * Runs the opening-balance entry screen for the general ledger, for the opening year-month that
 * AccGeneralInitYearMonth supplies. execute lists the balances for that period, as a grid on
 * desktop or as stacked card blocks on a phone, and links to the other actions. append,
 * stockImport, takeEffect, delete and deleteAll each call one SvrAcGeneralInit service with that
 * period, then usually redirect back to the list. They pass a result text through a per-user
 * MemoryBuffer entry "msg", which the list or append page shows once and then clears. export,
 * exportData and the IimportExcel methods move data through Excel, and importExecute saves one
 * imported row per call.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.entity.AcGeneralInitEntity;
import site.obvoro.common.finance.config.AccConfigFactory;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Spring creates this form as a prototype-scoped component, so each request gets a fresh instance.
 * It is registered under module TAcc and is reachable only with the acc.data.init permission.
 */
@Webform(module = "TAcc", name = "总帐期初录入", group = MenuGroupEnum.基本设置)
@Description("总帐数据录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-01-15")
public class FrmAcGeneralInit extends CustomForm implements IimportExcel {

    /**
     * Builds the list page in a fixed order: search form, service query, toolbar links,
     * device-specific rendering, totals, and last the buffered message. A failed query returns
     * early with only the search form.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/accounting/FrmAccountingVoucher.js");

        // 标题信息
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("总帐期初录入");

        // 顶部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        PageHelp.get(toolbar, "TFrmInitInput");

        // Every action method opens a buffer with this same user and form key. A message written
        // by an action before it redirects is therefore the one read at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            // This period drives the query, the read-only field and the stock-import link. The
            // user cannot edit it here.
            String ym = AccGeneralInitYearMonth.getYearMonth(this);

            // 设置查询内容初值
            buff.setValue("ym", ym);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff)
                    .action("FrmAcGeneralInit")
                    .dataRow(new DataRow())
                    .strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true));

            // The subject filter starts hidden, which is meant for phones. Non-phone clients
            // switch it to selectable display and use a separate template id, so the two layouts
            // keep separate saved templates.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 根据设备来改变显示方式，pc端默认显示，手机端默认隐藏
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 期初年月
            search.addBlock(style.getString("期初年月", "ym").readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());
            // The value is written straight into the form row, so the read-only period field
            // always shows the configured period, not a submitted value.
            search.dataRow().setValue("ym", ym);

            // 科目查询
            search.addBlock(style.getString("会计科目", "AccCode_"))
                    .display(display);

            search.loadConfig(this);
            // After this call, search.dataRow() holds the submitted subject and search text, which
            // are read next.
            search.readAll(getRequest(), "submit", "search");

            // 查询条件
            String accCode = search.dataRow().getString("AccCode_");
            String searchText = search.dataRow().getString("SearchText_");

            // YM_ is always sent. The other filters are added only when non-blank, so input made
            // only of spaces, such as "   ", is treated as no filter.
            DataRow head = new DataRow();
            head.setValue("YM_", ym);

            if (!accCode.trim().isEmpty()) {
                head.setValue("AccCode_", accCode);
            }

            if (!searchText.trim().isEmpty()) {
                head.setValue("SearchText_", searchText);
            }

            // 总帐期初数据
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.downloadAcGeneralInit.callLocal(this, head);
            // This early return skips the message check at the end of the method. The stored
            // failure text is therefore shown on a later render of this page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return jspPage;
            }

            // 总帐期初数据
            DataSet dataOut = svr.dataOut();

            // 表格上方操作条
            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // 批量删除
            sheetUrl.addUrl().setName("批量删除").setSite("FrmAcGeneralInit.deleteAll");
            // 总帐期初导入
            sheetUrl.addUrl().setName("总帐期初导入").setSite("FrmAcGeneralInit" + ".importExcel");

            // 存货期初导入
            UrlRecord url = new UrlRecord();
            // The stock-import link carries YM_ as a URL parameter. stockImport itself reads the
            // period again from AccGeneralInitYearMonth.
            url.setSite("FrmAcGeneralInit" + ".stockImport");
            url.putParam("YM_", ym);
            sheetUrl.addUrl().setName("存货期初导入").setSite(url.getUrl());

            // Both export services are called here only to get a service id and an export key.
            // These travel as URL parameters to export and exportData, which queue the actual
            // Excel job.
            ServiceSign svrExport = FinanceServices.SvrAcGeneralInit.exportDownload.callLocal(this);
            ServiceSign svrExportData = FinanceServices.SvrAcGeneralInit.exportData.callLocal(this);
            // 总帐期初导出模板
            UISheetExportUrl sheetExport = new UISheetExportUrl(toolbar);
            sheetExport.addUrl()
                    .setSite("FrmAcGeneralInit" + ".export").setName("总帐期初导出模板")
                    .putParam("service", svrExport.id())
                    .putParam("exportKey", svrExport.getExportKey());
            sheetExport.addUrl()
                    .setSite("FrmAcGeneralInit" + ".exportData").setName("总帐期初数据导出")
                    .putParam("service", svrExportData.id())
                    .putParam("exportKey", svrExportData.getExportKey());

            // 底栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton("期初录入", "FrmAcGeneralInit" + ".append");
            footer.addButton("生效", "FrmAcGeneralInit" + ".takeEffect");

            // Phones get a VuiChunk of card blocks bound to dataOut instead of a grid. The same
            // fields appear, laid out in slots.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("会计科目", "AccCode_").hideTitle(true));
                // The lambda reads AccCode_ and UID_ from dataOut's current record. It relies on
                // the chunk moving that cursor as it renders each row, so every card gets its own
                // delete link.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("FrmAcGeneralInit" + ".delete");
                    deleteUrl.putParam("accCode", dataOut.getString("AccCode_"));
                    deleteUrl.putParam("accDelete", dataOut.getString("UID_"));
                    return deleteUrl.getUrl();
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                // The subject-type labels come from the accounting config and are copied into a
                // list, which the Type_ block uses to show its value as one of these labels.
                List<String> typeList = new ArrayList<>();
                AccConfigFactory.get(this).getTypes().forEach(item -> {
                    typeList.add(item);
                });
                block2.slot0(chunkStyle.getNumber("科目性质", "Type_").toList(typeList));
                block2.slot1(chunkStyle.getString2("科目名称", "Name"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("借方余额", "CrAmount_"));
                block3.slot1(chunkStyle.getRowNumber("贷方余额", "DrAmount_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowBoolean("生效状态", "Final_").trueText("已生效").falseText("未生效"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));

                VuiBlock2201 block6 = new VuiBlock2201(chunk);
                // If there is no update user code, the cell is blank. Otherwise it renders a link
                // to UserInfo with the code, labelled by UpdateName and opened in a new tab.
                block6.slot0(chunkCommonStyle.getCustomString("更新人员", "UpdateUser_", () -> {
                    String userCode = dataOut.getString("UpdateUser_");
                    if (Utils.isEmpty(userCode)) {
                        return "";
                    }
                    UIUrl userLink = new UIUrl(null);
                    userLink.setText(dataOut.getString("UpdateName"));
                    userLink.setSite("UserInfo");
                    userLink.putParam("code", userCode);
                    userLink.setTarget("_blank");
                    return userLink.toString();
                }));
                block6.slot1(chunkStyle.getString2("更新时间", "UpdateDate_"));


                VuiBlock2201 block7 = new VuiBlock2201(chunk);
                // Same rule as the update-user cell, applied to the creating user (AppUser_ with
                // AppName).
                block7.slot0(chunkCommonStyle.getCustomString("建档人员", "AppUser_", () -> {
                    String userCode = dataOut.getString("AppUser_");
                    if (Utils.isEmpty(userCode)) {
                        return "";
                    }
                    UIUrl userLink = new UIUrl(null);
                    userLink.setText(dataOut.getString("AppName"));
                    userLink.setSite("UserInfo");
                    userLink.putParam("code", userCode);
                    userLink.setTarget("_blank");
                    return userLink.toString();
                }));
                block7.slot1(chunkStyle.getString2("建档时间", "AppDate_"));
            } else {
                // 主题内容
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序，顺序增长
                new ItField(grid);

                // 科目性质
                RadioField typeCol = new RadioField(grid, "科目性质", "Type_", 4);
                // Each config type is added as a one-element option, so the radio column lists
                // exactly the configured types in config order.
                var configs = AccConfigFactory.get(this);
                configs.getTypes().forEach(item -> {
                    typeCol.add(new String[]{item});
                });

                // 科目属性
                BooleanField drCrCol = new BooleanField(grid, "科目属性", "DrCr1_", 4);
                // The first text is shown for true and the second for false, so a true DrCr1_ is
                // displayed as a credit subject.
                drCrCol.setBooleanText("贷方科目", "借方科目");

                // 会计科目
                StringField accCodeCol = new StringField(grid, "会计科目", "AccCode_", 6);
                accCodeCol.setShortName("");

                // 科目名称
                new StringField(grid, "科目名称", "Name", 12);

                // 借方余额
                new DoubleField(grid, "借方余额", "CrAmount_", 4);

                // 贷方余额
                new DoubleField(grid, "贷方余额", "DrAmount_", 4);

                // 生效状态
                BooleanField finalCol = new BooleanField(grid, "生效状态", "Final_", 4);
                finalCol.setBooleanText("已生效", "未生效");

                // 备注
                new StringField(grid, "备注", "Remark_", 9);

                ExpendField expendCol = new ExpendField(grid, "更多", "expend", 3);
                expendCol.setShortName("");
                OperaField operaCol = new OperaField(grid);
                operaCol.setValue("删除").setShortName("");
                // The delete link for each row passes the subject code, which is used only in
                // messages, and the record UID_, which delete requires.
                operaCol.createUrl((record, myUrl) -> {
                    myUrl.setSite("FrmAcGeneralInit" + ".delete");
                    myUrl.putParam("accCode", record.getString("AccCode_"));
                    myUrl.putParam("accDelete", record.getString("UID_"));
                });

                // 扩展列
                UserField userField1 = new UserField(grid.getExpender(), "更新人员", "UpdateUser_", "UpdateName");
                DateTimeField FTime1 = new DateTimeField(grid.getExpender(), "", "UpdateDate_");

                UserField userField2 = new UserField(grid.getExpender(), "建档人员", "AppUser_", "AppName");
                DateTimeField FTime2 = new DateTimeField(grid.getExpender(), "", "AppDate_");
            }

            // 底部操作条
            UISheetLine sheetLine = new UISheetLine(toolbar);
            // These totals are read from the head of the dataset the service returned, not summed
            // here.
            sheetLine.setCaption("数据合计");
            new StrongItem(sheetLine).setName("资产").setValue(dataOut.head().getDouble("TotalAssets"));
            new StrongItem(sheetLine).setName("负债及权益").setValue(dataOut.head().getDouble("TotalDept"));

            // Showing the message and then blanking it makes a redirected result appear exactly
            // once.
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows the entry form on every call. It saves only when the request carries the opera
     * parameter, which the footer's submitForm button is expected to send.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题信息
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("期初数据录入");

        jspPage.addScriptFile("js/FrmAcGeneralInit.js");
        // 单据初始化
        jspPage.addScriptCode(html -> {
            // 初始化对象
            html.print("initObjDailog();");
        });

        // 顶部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 顶部说明条
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("科目期初余额请依照实际运营状态填写，该项将影响您的资产负债表运营状况！");
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        UrlRecord url = sheetUrl.addUrl();
        url.setSite("FrmAccBookAll");
        url.setName("科目余额表");

        // 内容页
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmAcGeneralInit" + ".append");
            form.setId("append");

            // 会计科目
            CodeNameField fdAccCode = new CodeNameField(form, "会计名称", "Code_");
            // The subject is filled only through the account dialog. Because the field is
            // read-only, the code cannot be typed in directly.
            fdAccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);

            // 客户核算
            CodeNameField fdCusObjCodeEnter = new CodeNameField(form, "客户核算", "CusObjCode_");
            fdCusObjCodeEnter.setNameField("CusObjName_");
            // Each auxiliary field opens the same dialog, passing Code_ and a different type
            // argument. The "辅助核算" field passes only Code_.
            fdCusObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "0"});
            fdCusObjCodeEnter.setReadonly(true);

            // 供应商核算
            CodeNameField fdSupObjCodeEnter = new CodeNameField(form, "供应商核算", "SupObjCode_");
            fdSupObjCodeEnter.setNameField("SupObjName_");
            fdSupObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "2"});
            fdSupObjCodeEnter.setReadonly(true);

            // 银行核算
            CodeNameField fdBankObjCodeEnter = new CodeNameField(form, "银行核算", "BankObjCode_");
            fdBankObjCodeEnter.setNameField("BankObjName_");
            fdBankObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "1"});
            fdBankObjCodeEnter.setReadonly(true);

            // 部门核算
            CodeNameField fdDeptObjCodeEnter = new CodeNameField(form, "部门核算", "DeptObjCode_");
            fdDeptObjCodeEnter.setNameField("DeptObjName_");
            fdDeptObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "4"});
            fdDeptObjCodeEnter.setReadonly(true);

            // 员工核算
            CodeNameField fdHrObjCodeEnter = new CodeNameField(form, "员工核算", "HrObjCode_");
            fdHrObjCodeEnter.setNameField("HrObjName_");
            fdHrObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "3"});
            fdHrObjCodeEnter.setReadonly(true);

            // 项目核算
            CodeNameField fdItemObjCodeEnter = new CodeNameField(form, "项目核算", "ItemObjCode_");
            fdItemObjCodeEnter.setNameField("ItemObjName_");
            fdItemObjCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_", "-2"});
            fdItemObjCodeEnter.setReadonly(true);

            // 所有核算
            CodeNameField fdAllCodeEnter = new CodeNameField(form, "辅助核算", "ObjCode_");
            fdAllCodeEnter.setNameField("ObjName_");
            fdAllCodeEnter.setDialog("showItemObjDialog", new String[]{"Code_"});
            fdAllCodeEnter.setReadonly(true);


            // 科目借贷属性
            OptionField drCrType = new OptionField(form, "借贷属性", "DrCr_");
            // The debit/credit choices come from AcGeneralInitEntity.DrCrType, so the options
            // change with that enum.
            drCrType.copyValues(AcGeneralInitEntity.DrCrType.values());


            // 期初金额
            StringField fdAmount = new StringField(form, "期初金额", "Amount_");
            fdAmount.setPlaceholder("期初金额不允许为零");

            // 备注
            new StringField(form, "备注", "Remark_");

            // Loads the request values into the form so the checks below see what the user
            // submitted.
            form.readAll();

            // 底栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // 只有按下确认按钮才保存
            if (getRequest().getParameter("opera") != null) {
                // An empty subject code stops the save and stays on the page with a message, so
                // nothing is sent to the service.
                if ("".equals(fdAccCode.getString())) {
                    jspPage.setMessage("请选择正确的会计科目");
                    return jspPage;
                }

                // An amount that reads as zero, such as "0" or "0.00", is rejected here, which
                // matches the placeholder text.
                if (fdAmount.getDouble() == 0) {
                    jspPage.setMessage("请输入正确的期初金额！");
                    return jspPage;
                }

                // The period is not a form field. It is attached to the current form row just
                // before the service call.
                String ym = AccGeneralInitYearMonth.getYearMonth(this);

                // 调用服务保存数据
                ServiceSign svr = FinanceServices.SvrAcGeneralInit.appendAcGeneralInit.callLocal(this, form.current().setValue("YM_", ym));
                // On failure the page redirects to itself so the message shows on the form. On
                // success it returns to the list with a message naming the saved subject code.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmAcGeneralInit" + ".append");
                } else {
                    buff.setValue("msg", String.format("【%s】期初录入成功！", fdAccCode.getString()));
                    return new RedirectPage(this, "FrmAcGeneralInit");
                }
            }

            // Shows a message left by a failed save on the redirected form, then clears it.
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 存货期初导入
    public IPage stockImport() {
        // Asks the service to import stock opening balances for the current period. Success or the
        // service's error text is stored for the list page to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            String ym = AccGeneralInitYearMonth.getYearMonth(this);
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.stockImport.callLocal(this, DataRow.of("YM_", ym));
            buff.setValue("msg", svr.isOk() ? "导入成功！" : svr.message());
        }

        return new RedirectPage(this, "FrmAcGeneralInit");
    }

    // 生效
    public IPage takeEffect() {
        // Calls generalSave to make the period's opening amounts take effect. This is the action
        // behind the list's "生效" button.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            String ym = AccGeneralInitYearMonth.getYearMonth(this);
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.generalSave.callLocal(this, DataRow.of("YM_", ym));
            buff.setValue("msg", svr.isOk() ? "期初金额生效成功！" : svr.message());
        }

        return new RedirectPage(this, "FrmAcGeneralInit");
    }

    // 删除期初数据
    public IPage delete() {
        // UID_ is required. A missing or blank accDelete redirects with a failure message before
        // any service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            String accDelete = getRequest().getParameter("accDelete");
            String accCode = getRequest().getParameter("accCode");
            if (accDelete == null || accDelete.trim().isEmpty()) {
                buff.setValue("msg", "刪除失败！");
                return new RedirectPage(this, "FrmAcGeneralInit");
            }

            String ym = AccGeneralInitYearMonth.getYearMonth(this);

            // The subject code is passed along and echoed in the success message, but a blank code
            // does not stop the delete.
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.deleteAcGeneralInit.callLocal(this, DataRow.of("UID_", accDelete, "YM_", ym, "AccCode_", accCode));
            buff.setValue("msg", svr.isOk() ? String.format("会计科目【%s】删除成功！", accCode) : svr.message());
        }

        return new RedirectPage(this, "FrmAcGeneralInit");
    }

    // 删除当前期初年月的全部期初数据
    public IPage deleteAll() {
        // Deletes every opening-balance row of the current period through one service call. No
        // confirmation step is shown in this form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAcGeneralInit")) {
            String ym = AccGeneralInitYearMonth.getYearMonth(this);

            ServiceSign svr = FinanceServices.SvrAcGeneralInit.deleteAllAcGeneralInit.callLocal(this, DataRow.of("YM_", ym));
            buff.setValue("msg", svr.isOk() ? String.format("批量删除成功！") : svr.message());
        }

        return new RedirectPage(this, "FrmAcGeneralInit");
    }

    // 总帐期初导出模板
    public IPage export() throws WorkingException {
        // Queues an Excel export of the template. The service and exportKey parameters set by
        // execute identify the data to write.
        return new ExportExcelQueue(this).export("FrmAcGeneralInit", "FrmAcGeneralInit" + ".export");
    }

    public IPage exportData() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmAcGeneralInit", "FrmAcGeneralInit" + ".exportData");
    }

    @Override
    public IPage importExcel() throws Exception {
        // Each column maps a row field to the Excel header text that the import matches against.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("Code_", "科目代码");
        page.addColumn("Name_", "科目名称");
        page.addColumn("CusObjName_", "客户核算");
        page.addColumn("SupObjName_", "供应商核算");
        page.addColumn("BankObjName_", "银行核算");
        page.addColumn("HrObjName_", "员工核算");
        page.addColumn("DeptObjName_", "部门核算");
        page.addColumn("ItemObjName_", "项目核算");
        page.addColumn("Children_", "科目明细");
        page.addColumn("DrCr_", "借贷");
        page.addColumn("Amount_", "期初金额");
        return page.show();
    }

    /**
     * No preparation is needed before rows are imported.
     */
    @Override
    public void importBefore(IHandle iHandle) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow dataRow) {
        try {
            ServiceSign svr = FinanceServices.SvrAcGeneralInit.exportAppend.callLocal(handle, dataRow);
            if (svr.isFail()) {
                throw new WorkingException(svr.dataOut().message());
            }
            return ImportResult.succeed(svr.dataOut().getInt("UID_"), "导入成功");
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        } finally {
            // corp_no_ is set on the row in finally, so it is present whether the row succeeded or
            // failed. The service call above runs before the value is set.
            dataRow.setValue("corp_no_", handle.getCorpNo());
        }
    }

    /**
     * Nothing runs after the whole file has been imported.
     */
    @Override
    public void importAfter(IHandle iHandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {
    }

    /**
     * Routes a function code to the matching method through the base form's default dispatch, with
     * no override.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
