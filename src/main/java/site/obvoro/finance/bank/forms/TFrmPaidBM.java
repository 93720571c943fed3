/*
 * Serves the pages and request handlers for bank transfer documents of type BM. These cover a
 * filtered list, an edit page for the head and detail rows, a two-step wizard that creates a
 * document, Excel import, PDF output, a print hand-off, and change pages that record edits to
 * documents already in effect. Most handlers load the document through the TAppTranFY download
 * service, change the returned DataSet in place and send it back through modify, so every save
 * passes through that service. Per-user MemoryBuffer entries carry state across requests: the tbNo
 * being edited, the accounts picked during creation, and one-shot "msg" texts that the next page
 * shows and then clears. Creation must run appendStep1, then appendStep2, then appendHead, and
 * each step redirects through the SelectBankInfo page.
 */
package site.obvoro.finance.bank.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.BMDefaultDeptCode;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.bank.export.TranBMReport;

/**
 * Spring creates a new instance for each lookup because of the prototype scope, so fields of this
 * form never carry values from one request to another. Entry requires the acc.data.input
 * permission, and the PassportRecord checks below refine it per action.
 */
@Webform(module = "FrmCashManage", name = "转帐单登记", group = MenuGroupEnum.日常操作)
@Permission("acc.data.input")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-01")
public class TFrmPaidBM extends CustomForm {
    /**
     * Gives the default currency to appendHead and appendBM when the FrmCurrencyRate menu is not
     * ordered; when that menu is ordered, both methods take the currency from the paying bank
     * entity instead.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page. The search form merges defaults, request values and the user's buffer,
     * and the filled row goes to search_FY with TB_ forced to BM. The result shows as chunk blocks
     * on a phone or as a grid on a PC. The toolbar then gets an export link and a sum of
     * OriAmount_ over the returned rows.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("转账单");
        UIFooter footer = jspPage.getFooter();
        // Only users with the append right under acc.data.input get the footer buttons that start
        // the creation wizard and the Excel import.
        PassportRecord ps = new PassportRecord(this, "acc.data.input");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmPaidBM.appendStep1");
            footer.addButton("导入转账单", "TFrmPaidBM.importExcel");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("用于银行的转账登记");
        // This buffer is handed to the search form and is also read at the end for a pending
        // "msg". Try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM")) {
            // Every list render queues these three page script calls before any search result is
            // known, so they run even when the search fails and the method returns early.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 显示查询条件
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");
            VuiForm search = new VuiForm(jspPage.getContent());
            SsrFormStyleDefault style = search.defaultStyle();
            search.buffer(buff);
            search.dataRow(current);
            search.action(TFrmPaidBM.class.getSimpleName());
            // 适配 PC 与 phone 页面
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // 默认显示区域
            search.addBlock(style.getDateRange("转账日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // PC显示专用区域
            search.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            search.addBlock(style.getString("收款账户", "DeptName").dialog("showsaBankNameDialog")).display(display);
            search.addBlock(style.getString("付款账户", "BankName_").dialog("showsaBankNameDialog")).display(display);
            search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            search.addBlock(style.getString("金额范围", "OriAmount").placeholder("起始金额 ~ 截止金额")).display(display);
            search.loadConfig(this); // 加载 phone 配置信息
            // Non-strict mode lets the form run without a matching template. readAll then copies
            // submitted or buffered values into current whenever the "submit" parameter marks a
            // search.
            search.strict(false);
            search.readAll(getRequest(), "submit");
            // 查询
            DataRow headIn = new DataRow();
            headIn.copyValues(current);
            // The copy keeps the UI row apart from the service input, and TB_ limits the search to
            // BM documents whatever filters the user sent.
            headIn.setValue("TB_", TBType.BM.name());
            //获取金额范围
            String[] amount = current.getString("OriAmount").trim().split("~");
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());// 起始金额
                headIn.setValue("OriAmount_To", amount[1].trim());// 截止金额
            }
            // 查询转账单
            ServiceSign svr = FinanceServices.TAppTranFY.search_FY.callLocal(this, headIn);
            // On failure only the service message is shown: no grid, toolbar links or totals are
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 显示查询结果
            DataSet dataOut = svr.dataOut();
            // The phone layout renders each record as three blocks: the document number with its
            // status, then dates and receiving account, then paying account, account title and
            // amount.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);// chunk no template
                // 实现数据展示的样式
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(style1.getIt());
                    // The lambda reads TBNo_ from dataOut's current record when it is invoked, not
                    // when it is created. So each rendered record links to TFrmPaidBM.modify with
                    // its own tbNo.
                    block.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPaidBM.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    // FastDate's toString formats the dates for display here. A null TBDate_ or
                    // DueDate_ would make getFastDate's result the thing dereferenced, so the
                    // service is relied on to fill both.
                    block.slot0(style2.getCustomString("转账日期", "TBDate_", () -> {
                        return dataOut.getFastDate("TBDate_").toString();
                    }));
                    block.slot1(style2.getCustomString("应付日期", "DueDate_", () -> {
                        return dataOut.getFastDate("DueDate_").toString();
                    }));
                    block.slot2(style1.getString2("收款账户", "DeptName"));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(style1.getString2("付款账户", "BankName_"));
                    block.slot1(style1.getString2("会计科目", "AccName_"));
                    block.slot2(style1.getNumber("金额", "OriAmount_"));
                }
            } else {
                // The PC grid shows one master line per document. A second line holds the remark,
                // and the 备注 link expands or collapses it.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);// 序号
                // An empty short name leaves the phone-style title of this column blank, and each
                // number links to modify with tbNo set from that row.
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "单据编号", "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((dataRow, link) -> {
                    link.setSite("TFrmPaidBM.modify");
                    link.putParam("tbNo", dataRow.getString("TBNo_"));
                });
                new DateField(grid, "转账日期", "TBDate_");
                new DateField(grid, "应付日期", "DueDate_");
                new UserField(grid, "经手人", "SalesCode_", "SalesName_");
                new StringField(grid, "收款账户", "DeptName", 6);
                new StringField(grid, "付款账户", "BankName_", 6);
                new StringField(grid, "会计科目", "AccName_", 6);
                new DoubleField(grid, "金额", "OriAmount_", 4);
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                DateTimeField col8 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                // 展开备注行
                OperaField opera = new OperaField(grid);
                opera.setWidth(3);
                opera.setField("opera");
                opera.setValue("备注");
                opera.setName("备注");
                opera.setShortName("");
                // The link is a javascript call that toggles the element id "tr<recNo>_1". For the
                // third record recNo is 3, so it toggles "tr3_1", the second grid line of that
                // record.
                opera.createUrl((row, link) -> link.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row.dataSet().recNo())));
                //第二行内容
                AbstractGridLine line1 = grid.getLine(1);
                // The blank cell aligns with the sequence column. The remark cell is widened
                // further down so that it spans the whole row.
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 2);
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                // 表格自定义 
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(TFrmPaidBM.class.getSimpleName(), items, true);
                // The callback runs for each grid line with the dataset positioned on its record.
                // A line is hidden when Remark_ is empty, so only records with a remark show the
                // second line.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                // The colspan is taken after the custom layout is applied, so it equals the number
                // of fields on the master line at that point. If the user hides columns, the span
                // shrinks with them.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // 表格自定义 
            if (!this.getClient().isPhone()) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName("表格自定义").setSite("TFrmPaidBM.setCustomGrid");
            }

            // 导出 Excel
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到文件");
            url.setSite("TFrmPaidBM.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 数据合计区域
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_");
            sum.run();
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("总金额").setValue(sum.getDouble("OriAmount_"));
            // 显示错误信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * 导出至excel文件中
     *
     * @return 返回当前页
     * @throws WorkingException 导出失败时，提示此异常
     */
    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue under the key "TFrmPaidBM", with TFrmPaidBM.export
        // as the action that handles the request.
        return new ExportExcelQueue(this).export("TFrmPaidBM", "TFrmPaidBM.export");
    }

    /**
     * @return 返回修改页面
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidBM", "转账单");
        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPaidBM.modify")) {
            // The number is read through the "TFrmPaidBM.modify" buffer. appendBody, deleteBody
            // and saveData later read "tbNo" from the same buffer, so they act on whatever
            // document this page last stored there.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的转账单单号！");
                return jspPage;
            }
            // Both scripts are loaded before any output. The page script calls saveTran,
            // updateStatus, cancelAlter, appendFY, deleteAlter and onGridEdit, which the buttons
            // and grid below refer to.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/TFrmPaidBM_modify.js");
            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            //查询单头与明细信息服务
            ServiceSign svr = FinanceServices.TAppTranFY.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "TB_", TBType.BM.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 单头表单字段
            initHeadFields(search);
            // 构建按钮操作
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmPaidBM.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            //变更功能
            ButtonField bt5 = new ButtonField(search.getButtons(), "变更", "status", "change");
            // 按下相关按钮后触发
            ButtonField submit = search.readAll();
            if (submit != null) {
                if ("change".equals(submit.getData())) {
                    return new RedirectPage(this, "TFrmPaidBM.changeBMHead").put("TBNo_", tbNo);
                } else if ("save".equals(submit.getData())) {
                    // Values typed in the head form replace the downloaded head before modify. On
                    // success the head the service returns is copied back so that values it
                    // computed show.
                    dataOut.head().copyValues(search.current());
                    ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                    } else {
                        jspPage.setMessage("保存成功!");
                        dataOut.head().copyValues(svr2.dataOut().head());
                    }
                }else {
                    // Status buttons post an ordinal string, for example
                    // String.valueOf(TBStatusEnum.已生效.ordinal()). It is parsed back to an int and
                    // sent with TBNo_ to update_status, and the message names the button pressed,
                    // such as 生效 or 撤销.
                    int updateStatus = Integer.valueOf(submit.getData());
                    LocalService svr3 = new LocalService(this, FinanceServices.TAppTranFY.update_status.id());
                    DataRow headIn3 = svr3.dataIn().head();
                    headIn3.setValue("Status_", updateStatus);
                    headIn3.setValue("TBNo_", tbNo);
                    if (!svr3.exec()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr3.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        // 局部修改单据状态，让页面刷新立即生效
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }
            // 重新获取单据，准备页面展示
            LocalService svr4 = new LocalService(this, FinanceServices.TAppTranFY.download.id());
            DataRow headIn4 = svr4.dataIn().head();
            headIn4.setValue("TBNo_", tbNo);
            headIn4.setValue("TB_", TBType.BM.name());
            if (!svr4.exec()) {
                jspPage.setMessage(svr4.message());
                return jspPage;
            }
            dataOut = svr4.dataOut();
            search.setRecord(dataOut.head());
            // The status of the reloaded head drives everything below: page script initialisation,
            // the footer add button, which action buttons stay, which columns are editable, and
            // which links appear.
            TBStatusEnum status = search.current().getEnum("Status_", TBStatusEnum.class);
            // 加载页首
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());//初始化状态值
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // 页尾按钮
            if (status == TBStatusEnum.未生效) {
                footer.addButton("增加", "javascript:appendFY()");
            }
            // 根据单据状态，显示相关按钮
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改转账单");
                search.getButtons().remove(bt3);
                search.getButtons().remove(bt5);
            } else {
                header.setPageTitle("查看转账单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                    search.getButtons().remove(bt5);
                }
            }
            // 表单记录
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranBC.deleteBody");
            // 显示明细资料
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // Every detail column except the sequence becomes read-only once the status leaves
            // 未生效, so rows can only be edited in that state.
            StringField it = new StringField(grid, "序", "It_", 2);// 序号
            it.setAlign("center");
            it.setShortName("");//phone 显示标题为空
            //收款摘要
            StringField col1 = new StringField(grid, "收款摘要", "Subject_", 20);
            col1.setReadonly(status != TBStatusEnum.未生效);
            // 金额
            DoubleField col2 = new DoubleField(grid, "金额", "OriAmount_", 4);
            col2.setReadonly(status != TBStatusEnum.未生效);
            // 备注
            StringField col3 = new StringField(grid, "备注", "Remark_", 12);
            col3.setReadonly(status != TBStatusEnum.未生效);
            // 银行费用
            BooleanField col4 = new BooleanField(grid, "银行费用", "BankFee_", 4);
            // Ticking or clearing the bank fee box calls the page script onGridEdit().
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status != TBStatusEnum.未生效);
            // 删除
            OperaField fdDelete = null;
            // Rows can only be deleted while the document is 未生效. The link passes the row's It_ to
            // deleteAlter, which targets TFrmPaidBM.deleteBody.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");//phone 显示标题为空
                fdDelete.createUrl((dataRow, url) -> url.setSite(
                        String.format("javascript:deleteAlter('TFrmPaidBM.deleteBody',%s)", dataRow.getInt("It_"))));
            }
            // 变更
            OperaField fdOpera = null;
            // Documents in 已生效 get a per-row link to changeBMDetail with TBNo_ and It_. That is
            // how an effective row is edited through the change flow, not directly.
            if (status == TBStatusEnum.已生效) {
                fdOpera = new OperaField(grid);
                fdOpera.setWidth(3);
                fdOpera.setShortName("");//phone 显示标题为空
                fdOpera.createUrl((dataRow, link) -> {
                    link.setSite("TFrmPaidBM.changeBMDetail");
                    link.putParam("TBNo_", dataRow.getString("TBNo_"));
                    link.putParam("It_", dataRow.getString("It_"));
                });
            }

            // 如果是手机显示
            if (getClient().isPhone()) {
                //收款摘要变更
                col1.createText((record, html) -> {
                    String input = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    // Escaping keeps quotes in the text from closing the value attribute. A
                    // subject A&B's is written as A&amp;B&#39;s.
                    html.println(input, escapeHtml(record.getString("Subject_")), new Gson().toJson(map));
                });
                // 金额变更
                col2.createText((record, html) -> {
                    String input = "<input type='text' role='OriAmount_' style='width: 8em' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    html.println(input, record.getDouble("OriAmount_"), new Gson().toJson(map));
                });
                //备注变更
                col3.createText((record, html) -> {
                    String input = "<input type='text' role='Remark_' style='width: 8.2em' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    html.println(input, escapeHtml(record.getString("Remark_")), new Gson().toJson(map));
                });
                //银行费用变更
                col4.createText((record, html) -> {
                    // The checkbox markup is built in steps: the checked attribute is added only
                    // when BankFee_ is true, then the tag is closed, and the boolean is printed as
                    // the value.
                    String input = "<input type='checkBox' role='BankFee_' style='width: 1em' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)'";
                    //是否勾选
                    if (record.getBoolean("BankFee_")) {
                        input += " checked";
                    }
                    input += " />";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    html.println(input, record.getBoolean("BankFee_"), new Gson().toJson(map));
                });
                // fdDelete is only created for 未生效 documents, so this branch keeps a null field
                // out of addItem. Other statuses show only the sequence and the subject on the
                // first phone line.
                if (status == TBStatusEnum.未生效) {
                    grid.addLine().addItem(it, col1, fdDelete);// 单行展示
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col4).setTable(true);// 表格展示
                grid.addLine().addItem(col3);
            }
            // 右边部份
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.addLine("输入收款摘要及金额时，若勾选了银行费用，则单据生效时，会将此金额生成一张费用单");
            // The default department for bank fees is a company option. When it is empty, the help
            // text tells the user to set it. Otherwise its name is resolved through a DeptEntity
            // batch cache.
            String deptCode = ((BMDefaultDeptCode) Application.getBean(BMDefaultDeptCode.class)).getValue(this);
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            if ("".equals(deptCode)) {
                //当查询不到对应的默认参数记录时，由于用户未设置参数，提供帮助信息
                section2.addLine("您还未设置银行费用默认部门，若需输入银行费用，请先到【系统参数设置】菜单中进行设置");
            } else {
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                section2.addLine("当前银行费用默认部门：" + deptName);
            }
            // 数据合计区域
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            // The total comes from the head's OriAmount_, not from adding rows. The element id
            // totalAmount lets the page address it.
            new StrongItem(section1).setName("总金额").setValue(dataOut.head().getDouble("OriAmount_")).setId("totalAmount");
            // 报表打印
            if (dataOut.size() > 0) {
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord printUrl = section.addUrl();
                printUrl.setName("打印报表");
                printUrl.setSite("TFrmPaidBM.sendPrint");
                printUrl.putParam("tbNo", tbNo);
                printUrl.putParam("status", dataOut.head().getString("Status_"));
                printUrl.putParam("tb", TBType.BM.name());
                printUrl.putParam("class", "TExportPaidFY");
                printUrl.putParam("printClassName", "TRptPaidFY");
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                // 已生效
                if (status == TBStatusEnum.已生效 && ps.isExecute()) {
                    // 判断是否已生成会计凭证
                    String accNo = dataOut.head().getString("ToAccNo_");
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord accUrl = FinanceTools.FrmSourceRecordsUrl(TBType.BM.name(), tbNo, tbDate, tbDate);
                        section.addUrl(accUrl);
                    } else if (!Utils.isEmpty(accNo)) {
                        UrlRecord accUrl = section.addUrl();
                        accUrl.setName("查看会计凭证");
                        accUrl.setSite("TFrmAccBook.modify");
                        accUrl.putParam("tbNo", String.format("%s-1", accNo));
                        accUrl.setTarget("TFrmAccBook.modify");
                    }
                }
            }
            // 中间部份
            // 显示错误信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 这里用来放增加按钮弹出录入金额的手机端分层弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='TFrmPaidBM.appendBody'>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
            return jspPage;
        }
    }

    /**
     * 导出转账单 PDF
     *
     * @throws DocumentException pdf
     * @throws IOException       io
     */
    public void exportPdf() throws DocumentException, IOException {
        // A successful detail download is written to the response as a PDF by TranBMReport. On
        // failure ExportPdf writes the service message into the response, so a document is sent
        // back either way.
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppAccType2.getDetailData.id());
        // 下载业务单据
        if (svr.exec("TBNo_", tbNo, "FTB_", TBType.BM.name())) {
            // 打印pdf文件
            TranBMReport export = new TranBMReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Adds the head fields shared by the edit page. TB_ and Status_ are hidden carriers, several
     * fields are display-only, and the currency and exchange rate fields appear only when the
     * FrmCurrencyRate menu is ordered.
     */
    public void initHeadFields(UIFormHorizontal search) {
        new StringField(search, "单别", "TB_").setValue(TBType.BM.name()).setHidden(true);
        new StringField(search, "单据状态", "Status_").setHidden(true);
        new StringField(search, "转账单号", "TBNo_").setReadonly(true);
        new DateField(search, "转账日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
        new StringField(search, "收款账户", "DeptName").setReadonly(true);
        new StringField(search, "付款账户", "BankName_").setReadonly(true);
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            new StringField(search, "币别", "Currency_").setReadonly(true);
            new DoubleField(search, "汇率", "ExRate_");
        }

        new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
        new CodeNameField(search, "经手人", "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());
        new StringField(search, "备注", "Remark_");
        new StringField(search, "管理编号", "ManageNo_");
        new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
        new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
        CodeNameField fdCashCode = new CodeNameField(search, "现金流量", "CashCode_");
        fdCashCode.setNameField("CashCodeInName_");
        fdCashCode.setDialog("showCashFlowDialog");
        fdCashCode.setReadonly(true);
    }

    /**
     * 增加一条明细并保存，然后返回修改页面
     */
    public IPage appendBody() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidBM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the buffer holds no tbNo, so no service is called without a
            // document number.
            DataValidateException.stopRun("缓存出错，找不到转账单号！", "".equals(tbNo));
            //查询单头与明细信息服务
            ServiceSign svr = FinanceServices.TAppTranFY.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "TB_", TBType.BM.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            //增加一条明细数据
            dataOut.append();
            dataOut.setValue("It_", dataOut.recNo());
            dataOut.setValue("OriAmount_", Utils.strToDoubleDef(this.getRequest().getParameter("amount"), 0));
            dataOut.setValue("Final_", false);
            // 保存到服务中
            ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            // A failed save throws, so the caller sees the service message as an exception.
            // Success redirects to modify, which reloads the document from the service.
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            } else {
                jspPage.setMessage("保存成功!");
                dataOut.head().copyValues(svr2.dataOut().head());
                return new RedirectPage(this, "TFrmPaidBM.modify");
            }
        }
    }

    /**
     * 删除子表中的数据
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidBM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            DataValidateException.stopRun("缓存出错，找不到转账单号！", "".equals(tbNo));
            //查询单头与明细信息服务
            ServiceSign svr = FinanceServices.TAppTranFY.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "TB_", TBType.BM.name()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            //定位到一条数据行
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // 保存到服务中
            ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功!");
            }
        }
        // The result flag is true whether modify succeeded or not, so the caller has to read the
        // message to tell "删除成功!" from a failure.
        rm.setResult(true);
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 保存单头与明细内容
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidBM.modify")) {
            // Only the number is taken from the buffer, and the buffer closes before any service
            // call. An empty number ends the request with a message and no result flag.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        //查询单头与明细信息服务
        ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this,
                DataRow.of("TBNo_", tbNo, "TB_", TBType.BM.name()));
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        // Every field of the posted head overwrites the downloaded head, so the page decides the
        // head values that are saved.
        dataOut.head().copyValues(dataSet.head());
        // 将前端传来的明细数据，覆盖到单据明细中
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "Subject_", "OriAmount_", "Remark_", "BankFee_")) {
            defs.add(code);
        }
        // 设置现金流量
        dataOut.head().setValue("CashCode_", dataSet.head().getString("CashCode_"));
        // Posted rows are matched to stored rows by It_. One unknown sequence number ends the
        // request before modify, so no partial save happens; posting It_ 7 for a document with
        // rows 1 to 5 saves nothing.
        while (dataSet.fetch()) {
            if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                dataOut.copyRecord(dataSet.current(), defs);
            } else {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
        if (svr2.isFail()) {
            rm.setMessage(svr2.message());
        } else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 添加按钮发生后的第一步，选择收款账户
     *
     * @return IPage
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.append")) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectBankInfo")) {
            // These four values configure the shared SelectBankInfo page: its title, the page to
            // go back to, the page to forward to, and the prompt.
            buff.setValue("selectTitle", "第1步：选择收款账户");
            buff.setValue("proirPage", "TFrmPaidBM"); // 上一页
            buff.setValue("selectTarget", "TFrmPaidBM.appendStep2"); // 下一页
            buff.setValue("selectMessage", "请您选择收款银行");
        }
        return new RedirectPage(this, "SelectBankInfo");
    }

    /**
     * 添加按钮发时发生后的第二步，选择付款账户
     *
     * @return IPage
     */
    public IPage appendStep2() {
        UICustomPage jspPage = new UICustomPage(this);
        String message = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidBM.append")) {
            String code = jspPage.getValue(buff, "code");
            // If no BankInfoEntity matches, the raw code is used in the prompt so the step still
            // goes on.
            BankInfoEntity result = EntityQuery.findOne(this, BankInfoEntity.class, code).orElse(null);
            String bankName = result == null ? code : result.getName_();
            buff.setValue("deptCode", code);
            message = String.format("已选收款银行为【%s】,接下来请您选择付款银行", bankName);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectBankInfo")) {
            buff.setValue("selectTitle", "第2步：选择付款账户");
            buff.setValue("proirPage", "TFrmPaidBM.appendStep1"); // 上一页
            buff.setValue("selectTarget", "TFrmPaidBM.appendHead"); // 下一页
            buff.setValue("selectMessage", message);
        }
        return new RedirectPage(this, "SelectBankInfo");
    }

    /**
     * Opens the column customisation page with owner "TFrmPaidBM", the key execute uses to load
     * the saved layout, and posts changes back to this same action.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", "资金管理");
        page.addMenuPath("TFrmPaidBM", "转账单");
        page.setOwnerPage("TFrmPaidBM");
        page.setAction("TFrmPaidBM.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * @return 主表插入和转向
     */
    public IPage appendHead() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidBM.append");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "SelectBankInfo")) {
            DataRow headIn = new DataRow();
            // 付款银行
            String bankCode = jspPage.getValue(buff, "code");
            BatchCache<BankInfoEntity> bankBatch = EntityQuery.findBatch(this, BankInfoEntity.class);
            // 付款银行名称
            String bankName = bankBatch.getOrDefault(BankInfoEntity::getName_, bankCode);
            headIn.setValue("BankName_", bankName);
            // 收款银行
            String deptCode = jspPage.getValue(buff, "deptCode");
            String deptName = bankBatch.getOrDefault(BankInfoEntity::getName_, deptCode);
            headIn.setValue("DeptCode_", deptCode);
            //付款账户与收款账户一样时，不允许执行
            if (bankCode.equals(deptCode)) {
                buff2.setValue("msg",
                        String.format("付款账户 %s 与收款账户 %s 一致，不允许执行！", bankName, deptName));
                return new RedirectPage(this, "TFrmPaidBM.appendStep2");
            }
            // 制单日期
            headIn.setValue("TBDate_", new FastDate());
            // 应付日期
            headIn.setValue("DueDate_", new FastDate());
            // 经手人
            headIn.setValue("SalesCode_", this.getUserCode());
            // 单别
            headIn.setValue("TB_", TBType.BM.name());
            // 单据状态
            headIn.setValue("Status_", TBStatusEnum.未生效);
            headIn.setValue("Final_", false);
            //会计科目
            headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
            // 币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                BankInfoEntity result = bankBatch.get(bankCode).orElseThrow(() -> new WorkingException(("银行代码不允许为空！")));
                headIn.setValue("Currency_", result.getCurrency_());
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            headIn.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            // 金额
            headIn.setValue("OriAmount_", 0);
            ServiceSign svr = FinanceServices.TAppTranFY.append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 取出新单号
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmPaidBM.modify?tbNo=%s", tbNo));
        }
    }

    /**
     *  导入Excel文件
     * @return IPage
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidBM", "转账单");
        header.setPageTitle("从Excel文件导入");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        //导入
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // 设置模版
            imp.setTemplateId("TFrmPaidBM.importExcel");
            // 初始化,读取前台表单数据
            imp.init();
            // A template download writes straight to the response, so null is returned and no page
            // is rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            // 需要导入 且缓存中有文件相关信息
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                /**
                 * dset 为通过imp.init() 获取到的主表记录
                 */
                DataSet dset = imp.dataSet();
                // 判断导入有没有选文件
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // 按管理编号分组，一张单据只用去查询一次相同的基础信息
                    // Map中的key是单据的管理编号，value为单独的一张单据的信息
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), "ManageNo_", "DeptName_", "BankName_", "TBDate_", "DueDate_", "RemarkH_");
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("OriAmount_", data.getDouble("OriAmount_"));
                            dataIn.setValue("Remark_", data.getString("RemarkB_"));
                            // The bank fee flag is true only for the exact text "是". Any other
                            // value, including an empty cell, gives false.
                            dataIn.setValue("BankFee_", "是".equals(data.getString("BankFee_")));
                            dataIn.setValue("Final_", false);
                            dataIn.post();
                        }
                    }
                    /**
                     *  items中存在多张单据的互相独立的信息，需要针对性执行
                     */
                    for (String key : items.keySet()) {
                        try {
                            appendBM(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form).setText(String.format("<p>管理编号 %s 导入失败，失败原因：%s</p>", escapeHtml(key), escapeHtml(e.getMessage())));
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The column index is shown one higher than the exception reports, so index 0 appears
            // as column 1.
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * 导入一张转账单
     *
     * @param data 导入每张单据中的数据集合
     * @param form 表单
     */
    private void appendBM(DataSet data, UIForm form) throws InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException, WorkingException, DataValidateException {
        DataRow head = data.head();
        String bankName = head.getString("BankName_");
        FastDate tbDate = head.getFastDate("TBDate_");
        FastDate dueDate = head.getFastDate("DueDate_");
        // The group head holds only the six fields copied in importExcel, so on that path
        // salesCode is empty and SalesCode_ falls back to the current user.
        String salesCode = head.getString("salesCode");
        String remark = head.getString("RemarkH_");
        String deptName = head.getString("DeptName_");
        // Identical names are rejected before any lookup, which matches the same-account rule in
        // appendHead.
        if (deptName.equals(bankName)) {
            throw new DataValidateException(String.format("付款账户 %s 与收款账户 %s 一致，不允许执行！", bankName, deptName));
        }
        ServiceSign svr1;
        DataRow headIn = DataRow.of("Name_", bankName);
        // A name containing "*" is sent only as Name_. Other names are also sent as SearchText_,
        // and the Code_ of the first returned row is used.
        if (!bankName.contains("*")) {
            headIn.setValue("SearchText_", bankName);
        }
        svr1 = PdmServices.TAppBankInfo.Download.callLocal(this, headIn);
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        if (svr1.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", bankName));
        }
        String bankCode = svr1.dataOut().getString("Code_");

        ServiceSign svr2;
        DataRow headIn1 = DataRow.of("Name_", deptName);
        if (!deptName.contains("*")) {
            headIn1.setValue("SearchText_", deptName);
        }
        svr2 = PdmServices.TAppBankInfo.Download.callLocal(this, headIn1);
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
        if (svr2.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", deptName));
        }
        String deptCode = svr2.dataOut().getString("Code_");

        DataSet body = new DataSet();
        DataRow headIn2 = body.head();
        headIn2.setValue("DeptCode_", deptCode);
        headIn2.setValue("BankName_", bankName);
        headIn2.setValue("TBDate_", tbDate);
        headIn2.setValue("DueDate_", dueDate);
        if (salesCode == null || "".equals(salesCode)) {
            headIn2.setValue("SalesCode_", this.getUserCode());
        } else {
            headIn2.setValue("SalesCode_", salesCode);
        }
        headIn2.setValue("Remark_", remark);
        headIn2.setValue("ManageNo_", data.head().getString("ManageNo_"));
        headIn2.setValue("Final_", false);
        headIn2.setValue("TB_", TBType.BM.name());
        headIn2.setValue("Status_", TBStatusEnum.未生效);// 单据状态
        headIn2.setValue("Final_", false);
        //会计科目
        headIn2.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
        // 币别
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            // The currency is taken from the paying bank's entity when currency support is on. The
            // rate lookup falls back to 1.0 just as in appendHead.
            BankInfoEntity result = EntityQuery.findOne(this, BankInfoEntity.class, bankCode).orElseThrow(() -> new WorkingException(("银行代码不允许为空！")));
            headIn2.setValue("Currency_", result.getCurrency_());
        } else {
            headIn2.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        }

        headIn2.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn2.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
        double oriAmount = 0;
        // 遍历当前单据的明细，累计金额
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            oriAmount += body.getDouble("OriAmount_");
            body.post();
        }
        // 将oriAmount也就是转账金额，赋值给headIn2
        headIn2.setValue("OriAmount_", oriAmount);
        // 已赋值完毕，进行单据提交
        ServiceSign svr3 = FinanceServices.TAppTranFY.append.callLocal(this, body);
        if (svr3.isFail()) {
            throw new WorkingException(svr3.message());
        } else {
            new UIText(form).setText(String.format("<p>导入成功！单号为:%s</p>", svr3.dataOut().head().getString("TBNo_")));
        }
    }

    /**
     * 发送打印
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmPaidBM.modify?tbNo=%s", tbNo);

            // Drafts (status 未生效) are refused whenever report security is on. Otherwise they need
            // AllowDraftPrint_ from the document type options, and a failed options call also
            // refuses.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPaidBM.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }

                    LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                    svr.dataIn().head().setValue("TB_", TBType.BM.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }

                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);

            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", this.getRequest().getParameter("tb"));
            buff.setValue("tableName", "APDeptH");

            buff.setValue("lastUrl", "TFrmPaidFY.modify");

            // The print parameters are a JSON object built with Jackson. The printClassName value
            // itself becomes a key with an empty value next to service, export key, number, type,
            // status and class name.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put(this.getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("tb", this.getRequest().getParameter("tb"));
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }

        return new RedirectPage(this, "FrmSendPrint");

    }

    /**
     * Shows the head of an effective document for a change. Only the remark is editable. A reason
     * box and a button call the page script changeHead, which posts to changeDataHead.
     */
    public IPage changeBMHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidBM.modify", "修改转账单");
        header.setPageTitle("变更单头");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("变更转账单单头");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidBM.changeBMHead")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // The number comes through this page's buffer under TBNo_, the parameter that modify's
            // redirect for the change button sets.
            String tbNo = jspPage.getValue(buff, "TBNo_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到对账单单号！");
                return jspPage;
            }

            ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());
            // 单头表单字段
            new StringField(form, "转账单号", "TBNo_").setReadonly(true);
            new StringField(form, "转账日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);
            new StringField(form, "收款账户", "DeptName").setReadonly(true);
            new StringField(form, "付款账户", "BankName_").setReadonly(true);
            new DoubleField(form, "金额", "OriAmount_").setReadonly(true);
            new StringField(form, "备注", "Remark_");

            UIFooter footer = jspPage.getFooter();
            //变更原因
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText("变更原因：");
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");
            //变更按钮
            footer.addButton("变更",
                    String.format("javascript:changeHead('%s', 'TFrmPaidBM.changeDataHead')", form.getId()));

            // Errors from changeDataHead come back in this buffer and are shown once here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 保存“变更单头”页面所做的更改
     *
     * @return IPage
     */
    public IPage changeDataHead() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidBM.changeBMHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBmChange.modify")) {
            String reason = this.getRequest().getParameter("opera");
            String tbNo = this.getRequest().getParameter("TBNo_");
            String tbDate = this.getRequest().getParameter("TBDate_");
            String remark = this.getRequest().getParameter("Remark_");

            DataSet newSet = new DataSet();
            // Only TBDate_ and Remark_ make up the new data, so a head change cannot alter other
            // fields.
            newSet.append().setValue("TBDate_", tbDate).setValue("Remark_", remark);
            // 获取变更前的记录
            ServiceSign svr3 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidBM.changeBMHead");
            }
            DataSet oldSet = svr3.dataOut();

            // 调用变更文档公用服务封装
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.head().json());
            headIn.setValue("tb", TBType.BM.name());
            headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);
            ServiceSign svr = FinanceServices.SvrBmChange.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidBM.changeBMHead");
            }
            DataSet dataOut = svr.dataOut();
            // The success message goes into the FrmBmChange.modify buffer so that the change
            // document page shows it.
            buff1.setValue("msg", "变更成功!");
            return new RedirectPage(this, String.format("FrmBmChange.modify?tbNo=%s", dataOut.head().getString("tbNo")));
        }
    }

    /**
     * Shows one detail row of an effective document for a change. Rows whose It_ differs from the
     * buffered value are removed from the local copy only. The amount stays editable, and the page
     * script posts newAmount to changeDataDetail.
     */
    public IPage changeBMDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidBM.modify", "修改转账单");
        header.setPageTitle("变更明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("变更转账明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidBM.changeBMDetail")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/finance/TFrmPaidBM_modify.js");
            String tbNo = jspPage.getValue(buff, "TBNo_");
            String it = jspPage.getValue(buff, "It_");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到转账单单号！");
                return jspPage;
            }
            if (Utils.isEmpty(it)) {
                jspPage.setMessage("缓存出错，找不到转账单单序！");
                return jspPage;
            }

            ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setId("modify");
            form.setRecord(dataOut.head());
            // 单头表单字段
            new StringField(form, "转账单号", "TBNo_").setReadonly(true);
            new StringField(form, "转账日期", "TBDate_").setReadonly(true);
            new StringField(form, "收款账户", "DeptName").setReadonly(true);
            new StringField(form, "付款账户", "BankName_").setReadonly(true);
            new StringField(form, "金额", "OriAmount_").setReadonly(true);
            new StringField(form, "备注", "Remark_").setReadonly(true);
            // 删除其他序的记录
            dataOut.first();
            while (dataOut.fetch()) {
                // It_ is compared as text, so "03" would not match "3". Nothing is saved here, so
                // the removal only affects what is displayed.
                if (!dataOut.getString("It_").equals(it)) {
                    dataOut.delete();
                }
            }

            // 显示明细资料，Grid
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // This hidden field holds the new amount that changeDataDetail reads from the request.
            form2.addHidden("newAmount", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            StringField it1 = new StringField(grid, "序", "It_", 2);// 序号
            it1.setAlign("center");
            it1.setShortName("");//phone 显示标题为空
            //收款摘要
            StringField col1 = new StringField(grid, "收款摘要", "Subject_", 20);
            // 金额
            DoubleField col2 = new DoubleField(grid, "金额", "OriAmount_", 4);
            col2.setReadonly(false);
            // 备注
            StringField col3 = new StringField(grid, "备注", "Remark_", 12);
            // 银行费用
            BooleanField col4 = new BooleanField(grid, "银行费用", "BankFee_", 4);

            // 如果是手机显示
            if (getClient().isPhone()) {

                grid.addLine().addItem(it1, col1);// 单行展示
                grid.addLine().addItem(col2, col3).setTable(true);// 表格展示
                grid.addLine().addItem(col4).setTable(true);
            }
            //变更原因
            UIFooter footer = jspPage.getFooter();
            UIDiv reasonDiv = new UIDiv(footer);
            UIText reasonText = new UIText(reasonDiv).setText("变更原因：");
            UITextBox reasonBox = new UITextBox(reasonText);
            reasonBox.setId("Reason");
            //变更按钮
            footer.addButton("变更",
                    String.format("javascript:changeDetail('TFrmPaidBM.changeDataDetail','%s')", form2.getId()));


            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Validates the change request in order: number, sequence, reason, non-empty amount, numeric
     * amount. The first failure goes back to changeBMDetail with a message. Then the stored amount
     * of that row is sent as old data and the posted amount as new data to SvrBmChange.change.
     */
    public IPage changeDataDetail() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPaidBM.changeBMDetail");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBmChange.modify")) {
            String reason = this.getRequest().getParameter("opera");
            String amount = this.getRequest().getParameter("newAmount");
            String tbNo = buff.getString("TBNo_");
            String it = buff.getString("It_");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到转账单单号！");
                return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
            }
            if (Utils.isEmpty(it)) {
                buff.setValue("msg", "缓存出错，找不到转账单单序！");
                return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
            }
            if (Utils.isEmpty(reason)) {
                buff.setValue("msg", "原因不允许为空！");
                return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
            }
            if (Utils.isEmpty(amount)) {
                buff.setValue("msg", "金额不允许为空！");
                return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
            }

            if (Utils.isNotNumeric(amount)) {
                buff.setValue("msg", "金额必须是数字！");
                return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
            }

            DataSet newSet = new DataSet();
            newSet.append().setValue("OriAmount_", amount);
            // 获取变更前的记录
            ServiceSign svr3 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
            }
            DataSet dataOut = svr3.dataOut();
            DataRow oldSet = new DataRow();
            // The scan stops at the first row with a matching It_. If none matches, oldSet stays
            // empty and the change is sent without an old amount.
            while (dataOut.fetch()) {
                if (dataOut.getString("It_").equals(it)) {
                    oldSet.setValue("OriAmount_", dataOut.getDouble("OriAmount_"));
                    break;
                }
            }
            // 调用变更文档公用服务封装
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.json());
            headIn.setValue("tb", TBType.BM.name());
            headIn.setValue("it", it);
            headIn.setValue("tbDate", dataOut.head().getString("TBDate_"));
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据身);
            ServiceSign svr = FinanceServices.SvrBmChange.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidBM.changeBMDetail");
            }
            DataSet dataOut1 = svr.dataOut();
            buff1.setValue("msg", "变更成功!");
            return new RedirectPage(this, "FrmBmChange.modify").put("tbNo", dataOut1.head().getString("tbNo"));
        }
    }

    public String _call(String funcId) throws Exception {
        // Sends the function id to the base form's default dispatch, which runs the handler for
        // that id.
        return super.callDefault(funcId);
    }

    // 转义写入 HTML 属性值的文本
    private static String escapeHtml(String value) {
        // Null becomes an empty string, so a missing value is never printed as "null" inside an
        // attribute.
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time. For example, "<" becomes "&lt;"; if "&" were replaced afterwards,
        // the result would be "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }
}
