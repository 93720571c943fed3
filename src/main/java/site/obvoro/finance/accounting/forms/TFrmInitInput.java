/*
 * Runs the web page for entering and confirming opening ledger balances for the accounting start
 * month returned by AccInitYearMonth. execute lists the balances from the download_AC_Init
 * service, with a search form, a phone card layout or a desktop grid, and asset and liability
 * totals. takeEffect, delete, importDatas and the save path of append call finance services and
 * then redirect back to the list. Every handler opens the same per-user MemoryBuffer key, so a
 * result written to "msg" by one request is shown once by the next page that reads it and is then
 * cleared.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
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
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "TAcc", name = "财务期初录入", group = MenuGroupEnum.基本设置)
@Description("期初数据录入")
@Permission("acc.data.init")
@Component
@Scope("prototype")
public class TFrmInitInput extends CustomForm {

    /**
     * Builds the list page: toolbar links to the other handlers, a search form bound to the shared
     * buffer, the service query, then either card blocks or a grid depending on the client, and
     * finally any pending message left by a previous redirect.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("财务期初录入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmInitInput");
        // 此区域存放用户自定义按钮
        UISheetUrl section = new UISheetUrl(toolbar);
        UrlRecord url = section.addUrl();
        url.setSite("TFrmInitInput.importDatas").setName("导入供应商期初余额").putParam("resource", "Sup");
        url = section.addUrl();
        url.setSite("TFrmInitInput.importDatas").setName("导入客户期初余额").putParam("resource", "Cus");
        url = section.addUrl();
        url.setSite("TFrmInitInput.importDatas").setName("导入银行期初余额").putParam("resource", "Bank");
        url = section.addUrl();
        url.setSite("TFrmInitInput.append").setName("期初录入");
        url = section.addUrl();
        url.setSite("TFrmInitInput.takeEffect").setName("生效");

        // Opened with the same key as every other handler, so the "msg" left by takeEffect,
        // delete, importDatas or append is readable here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            // Stores the start month in the buffer as "ym" so the read-only search field shows it
            // even when the request does not carry it.
            String ym = AccInitYearMonth.getYearMonth(this);
            buff.setValue("ym", ym);

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("ym", ym);
            search.action("TFrmInitInput").buffer(buff).dataRow(dataIn).strict(false);

            // On phones the account-code search field uses 默认隐藏 and the mobile template; every
            // other client gets 选择显示 and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getString("期初年月", "ym").readonly(true));
            search.addBlock(formStyle.getString("会计科目", "AccCode_")).display(display);
            search.loadConfig(this);
            // Fills the form row from the request using "submit" as the submit marker, so the
            // AccCode_ and SearchText_ values read below come from the request or the buffer.
            search.readAll(getRequest(), "submit");

            // 执行服务取数据
            String accCode = search.dataRow().getString("AccCode_");
            String searchText = search.dataRow().getString("SearchText_");

            LocalService svr = new LocalService(this, FinanceServices.TAppAccBook.download_AC_Init.id());
            DataRow head = svr.dataIn().head();
            // YM_ is always sent, while each optional filter is added only when it is non-blank,
            // so an empty search box means no filter rather than a match on an empty string.
            head.setValue("YM_", ym);
            if (!accCode.trim().isEmpty())
                head.setValue("AccCode_", accCode);
            if (!searchText.trim().isEmpty())
                head.setValue("SearchText_", searchText);

            // A service failure shows its message and returns at once, skipping the
            // buffered-message step further down, so a pending "msg" stays for a later request.
            if (svr.exec()) {
                DataSet dataOut = svr.dataOut();
                if (!dataOut.eof()) {
                    // Phones get one card per record built from stacked blocks; other clients get
                    // a grid with an expandable detail row.
                    if (getClient().isPhone()) {
                        VuiChunk chunk = new VuiChunk(jspPage.getContent());
                        chunk.dataSet(dataOut).strict(false);
                        SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                        SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                        VuiBlock310101 block2 = new VuiBlock310101(chunk);
                        block2.slot0(blockStyle.getIt());
                        block2.slot1(blockStyle.getRowString2("会计科目", "AccCode_").hideTitle(true));
                        // The delete URL is built inside a supplier, so it is evaluated per
                        // rendered record and reads AccCode_ from dataOut at the current position.
                        block2.slot2(blockStyle.getOpera(() -> {
                            UrlRecord tmp = new UrlRecord();
                            tmp.setSite("TFrmInitInput.delete");
                            tmp.putParam("accCodeDelete", dataOut.getString("AccCode_"));
                            return tmp.getUrl();
                        }).text("删除"));

                        VuiBlock2101 block11 = new VuiBlock2101(chunk);
                        // Type_ is rendered through a list, so the stored number picks the label
                        // by position, for example 1 shows 负债类 if the list is zero-based.
                        block11.slot0(blockStyle.getRowNumber("科目性质", "Type_")
                                .toList("资产类", "负债类", "权益类"));
                        block11.slot1(blockStyle.getRowString2("科目名称", "Name"));

                        VuiBlock2101 block21 = new VuiBlock2101(chunk);
                        block21.slot0(blockStyle.getRowNumber("期初余额", "Amount_"));
                        block21.slot1(blockStyle.getRowBoolean("生效状态", "Final_").trueText("已生效").falseText("未生效"));

                        VuiBlock2101 block3 = new VuiBlock2101(chunk);
                        block3.slot0(chunkStyle.getUserField("更新人员：", "UpdateUser_", "UpdateName"));
                        block3.slot1(blockStyle.getRowString2("更新时间", "UpdateDate_").hideTitle(true));

                        VuiBlock2101 block4 = new VuiBlock2101(chunk);
                        block4.slot0(chunkStyle.getUserField("建档人员：", "AppUser_", "AppName"));
                        block4.slot1(blockStyle.getRowString2("建档时间", "AppDate_").hideTitle(true));

                        VuiBlock1101 block5 = new VuiBlock1101(chunk);
                        block5.slot0(blockStyle.getRowString2("备注", "Remark_"));
                    } else {
                        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                        new ItField(grid);
                        // 科目性质
                        RadioField col0 = new RadioField(grid, "科目性质", "Type_", 4);
                        col0.add("资产类", "负债类", "权益类").setAlign("center");
                        // 科目属性
                        BooleanField col10 = new BooleanField(grid, "科目属性", "DrCr_", 4);
                        col10.setBooleanText("贷方科目", "借方科目");
                        new StringField(grid, "会计科目", "AccCode_", 4).setShortName("");
                        new StringField(grid, "科目名称", "Name", 9);
                        // 期初余额
                        new DoubleField(grid, "期初余额", "Amount_", 4);
                        // 生效状态
                        BooleanField col4 = new BooleanField(grid, "生效状态", "Final_", 4);
                        col4.setBooleanText("已生效", "未生效");

                        new StringField(grid, "备注", "Remark_", 14);
                        // 更多
                        ExpendField opera1 = new ExpendField(grid, "更多", "expend", 3);
                        opera1.setShortName("");
                        // 操作
                        OperaField opera2 = new OperaField(grid);
                        opera2.setValue("删除").setShortName("");
                        // Each row's delete link carries that row's account code as accCodeDelete,
                        // which delete reads back and validates.
                        opera2.createUrl((record, urlRecord) -> {
                            urlRecord.setSite("TFrmInitInput.delete");
                            urlRecord.putParam("accCodeDelete", record.getString("AccCode_"));
                        });

                        new UserField(grid.getExpender(), "更新人员", "UpdateUser_", "UpdateName");
                        new DateTimeField(grid.getExpender(), "", "UpdateDate_");
                        new UserField(grid.getExpender(), "建档人员", "AppUser_", "AppName");
                        new DateTimeField(grid.getExpender(), "", "AppDate_");
                    }
                    // 数据合计
                    UISheetLine section1 = new UISheetLine(toolbar);
                    section1.setCaption("数据合计");
                    new StrongItem(section1).setName("资产").setValue(dataOut.head().getDouble("TotalAssets"));
                    new StrongItem(section1).setName("负债及权益").setValue(dataOut.head().getDouble("TotalDept"));
                } else {
                    // The empty-result message appears only after an explicit search; a plain
                    // first visit with no rows shows nothing.
                    if (getRequest().getParameter("submit") != null)
                        jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
                }
            } else {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // Shows a message queued by another handler, then blanks it so a page refresh does not
            // repeat it.
            if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Asks the save service to make the balances for the start month take effect, queues the
     * outcome text, and sends the user back to the list, where execute displays it.
     */
    public IPage takeEffect() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            String ym = AccInitYearMonth.getYearMonth(this);

            // Only YM_ is passed, so the call applies to the whole month rather than to selected
            // accounts.
            ServiceSign svr = FinanceServices.TAppInitAccInput.save.callLocal(this, DataRow.of("YM_", ym));
            buff.setValue("msg", svr.isOk() ? "期初金额生效成功！" : svr.message());
        }
        return new RedirectPage(this, "TFrmInitInput");
    }

    /**
     * Removes the opening balance of one account for the start month and reports through the
     * shared buffer, whether the request fails validation or reaches the service.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            String accCode = getRequest().getParameter("accCodeDelete");
            // A null or blank parameter stops before any service call, so the service is never
            // asked to delete with an empty account code.
            if (accCode == null || accCode.trim().isEmpty()) {
                buff.setValue("msg", "会计科目不允许为空！");
                return new RedirectPage(this, "TFrmInitInput");
            }
            String ym = AccInitYearMonth.getYearMonth(this);

            ServiceSign svr = FinanceServices.TAppInitAccInput.delete_AC_Init.callLocal(this, DataRow.of("YM_", ym, "AccCode_", accCode));
            buff.setValue("msg", svr.isOk() ? String.format("会计科目【%s】删除成功！", accCode) : svr.message());
        }
        return new RedirectPage(this, "TFrmInitInput");
    }

    /**
     * Requests an import of opening balances from the source named by the resource parameter and
     * reports success with a readable source name.
     */
    public IPage importDatas() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            String resource = getRequest().getParameter("resource");
            if (resource == null || resource.trim().isEmpty()) {
                buff.setValue("msg", "导入类型不允许为空！");
                return new RedirectPage(this, "TFrmInitInput");
            }
            String resource_name;
            // The mapping only affects the success text; the raw resource value is what goes to
            // the service, so for "Cus" the service receives "Cus" and the message names 客户.
            switch (resource) {
                case "Sup":
                    resource_name = "供应商";
                    break;
                case "Cus":
                    resource_name = "客户";
                    break;
                case "Bank":
                    resource_name = "银行";
                    break;
                default:
                    resource_name = "不不支持类型";
            }
            // The month is read only after the parameter check, so a missing resource returns
            // without loading it.
            String ym = AccInitYearMonth.getYearMonth(this);

            ServiceSign svr = FinanceServices.TAppAccBook.import_AC_Init.callLocal(this, DataRow.of("YM_", ym, "Resource", resource));
            buff.setValue("msg", svr.isOk() ? String.format("成功导入【%s】期初金额！", resource_name) : svr.message());
        }
        return new RedirectPage(this, "TFrmInitInput");
    }

    /**
     * Serves both the entry form and its submission; the presence of the opera parameter decides
     * whether the request saves or only renders the form.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("期初数据录入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("科目期初余额请依照实际运营状态填写，该项将影响您的资产负债表运营状况！");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url = section1.addUrl();
        url.setSite("TSchAccBookAll");
        url.setName("科目余额查询");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmInitInput")) {
            // 操作界面
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmInitInput.append");
            form.setId("append");

            CodeNameField fdAccCode = new CodeNameField(form, "会计名称", "AccCode_");
            // The account code is read-only in the field and is picked through the named dialog,
            // which also fills Name_.
            fdAccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);

            StringField fdAmount = new StringField(form, "期初金额", "Amount_");
            fdAmount.setPlaceholder("期初金额不允许为零");
            StringField fdRemark = new StringField(form, "备注", "Remark_");
            // Loads the field values from the request before the checks below read them.
            form.readAll();

            // 操作按钮
            UIFooter footer = jspPage.getFooter();
            // The save button submits the form whose id is set above, so changing the form id also
            // changes which form the button posts.
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // 点提交按钮时插入一笔初始化数据
            if (getRequest().getParameter("opera") != null) {
                // 会计科目不允许为空
                if ("".equals(fdAccCode.getString())) {
                    // A blank account code returns the form with an inline message instead of a
                    // redirect, so the values just entered stay in place.
                    jspPage.setMessage("请选择正确的会计科目");
                    return jspPage;
                }
                // An amount of 0 is rejected, matching the placeholder; any nonzero value,
                // negative or positive, passes on to the service.
                if (fdAmount.getDouble() == 0) {
                    jspPage.setMessage("请输入正确的期初金额！");
                    return jspPage;
                }
                String ym = AccInitYearMonth.getYearMonth(this);

                // Sends the month, account, remark and the amount as a double in one row; the
                // account code doubles as the label in the success message.
                ServiceSign svr = FinanceServices.TAppAccBook.append_AC_Init.callLocal(this, DataRow.of("YM_", ym, "AccCode_", fdAccCode.getString(), "Remark_", fdRemark.getString(), "Amount_", fdAmount.getDouble()));
                // On failure the message goes into the buffer and the user returns to this form,
                // where the else branch below shows it when the request has no opera parameter.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmInitInput.append");
                }

                buff.setValue("msg", String.format("【%s】期初录入成功！", fdAccCode.getString()));
                // On success the user lands on the list page, which shows and clears the queued
                // confirmation.
                return new RedirectPage(this, "TFrmInitInput");
            } else {
                // Covers the message queued by a failed save before the redirect to this form.
                if (!jspPage.getValue(buff, "msg").trim().isEmpty()) {
                    jspPage.setMessage(buff.getString("msg"));
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Passes the requested function name unchanged to the inherited callDefault, which selects the
     * handler method to run.
     */
    @Override
    public String _call(String funcName) throws Exception {
        return super.callDefault(funcName);
    }
}
