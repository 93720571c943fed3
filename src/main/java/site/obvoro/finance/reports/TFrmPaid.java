/*
 * Serves the list, edit, approval, Excel import, export and print pages for adjustment vouchers on
 * the receivable, payable, advance and other-account sides. Each concrete subclass fixes the
 * voucher type through getTB and supplies the labels, lookup page and lookup service through the
 * other abstract getters. execute builds a filter form and a result grid from the FY search
 * service. appendStep1, then appendStep2 or append2, then appendHead take a new voucher from
 * choosing a counterparty to creating its header, and modify with its body actions edits the
 * lines. Steps hand state to each other through per-user MemoryBuffer entries keyed by user code
 * and a page path such as "<class>.modify" or "<class>.append", so a later step reads what an
 * earlier one wrote.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.corp.MeetAccSettings;
import site.obvoro.common.admin.options.corp.ReceivableAccountSettings;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusInfoRecord;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.CustomerComplaintHEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.core.AccBaseFactory;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.report.forms.FinalButtonRecord;
import site.obvoro.common.trade.report.forms.FlowUserRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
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
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.cost.forms.PaidPAReport;
import site.obvoro.finance.cost.forms.PaidRAReport;

/**
 * Pages link to each other both by getTFormName() and by "TFrmPaid" + getTB(). The two agree when
 * a subclass's simple name is TFrmPaid followed by its voucher type, e.g. TFrmPaidRA with getTB()
 * returning "RA".
 */
@LastModified(main = "王明", name = "陈亮", date = "2024-03-26")
public abstract class TFrmPaid extends CustomForm {
    /**
     * Used only by ksAppendBody, to log the exception it turns into a JSON message.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmPaid.class);

    /**
     * Splits the binary class name on dots and keeps the last piece, e.g.
     * site.obvoro.finance.reports.TFrmPaidRA gives TFrmPaidRA; for a nested class the $-joined
     * tail would remain.
     */
    String getFormName() {
        String[] name = this.getClass().getName().split("\\.");
        return name[name.length - 1];
    }

    /**
     * Builds the voucher list page. It adds footer buttons chosen by the object label and the
     * append right, a search form whose values become the service filter, a grid of results, a
     * total line and export links. If the search service fails, it returns early with only the
     * message.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.add("menuName", getMenuName());

        UIFooter sbr = jspPage.getFooter();
        PassportRecord ps;
        String paidType;
        // The subclass's object label picks both the permission code checked (acc.ar.manage for
        // the receivable-side labels, acc.ap.manage otherwise) and paidType, the word prefixed to
        // the category options and filter caption. Any label not matched here falls to the final
        // payable branch with its PA/PB buttons and PAPB import.
        if ("收款对象".equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ar.manage");
            if (ps.isAppend()) {
                sbr.addButton("登记应收增加单", "TFrmPaidRA.appendStep1");
                sbr.addButton("登记应收减少单", "TFrmPaidRB.appendStep1");
                sbr.addButton("从Excel导入", "TFrmPaidRA.importExcel?tb=RARB");
            }
            paidType = "应收";
        } else if ("预收款对象".equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ar.manage");
            if (ps.isAppend()) {
                sbr.addButton("登记预收增加单", "TFrmPaidEA.appendStep1");
                sbr.addButton("登记预收减少单", "TFrmPaidEB.appendStep1");
            }
            paidType = "预收";
        } else if ("预付款对象".equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ap.manage");
            if (ps.isAppend()) {
                sbr.addButton("登记预付增加单", "TFrmPaidEC.appendStep1");
                sbr.addButton("登记预付减少单", "TFrmPaidED.appendStep1");
            }
            paidType = "预付";
        } else if ("其他应收款对象".equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ar.manage");
            if (ps.isAppend()) {
                sbr.addButton("登记其他应收增加单", "TFrmPaidOA.appendStep1");
                sbr.addButton("登记其他应收减少单", "TFrmPaidOB.appendStep1");
            }
            paidType = "其他应收";
        } else if ("其他应付款对象".equals(getObjLabel())) {
            ps = new PassportRecord(this, "acc.ap.manage");
            if (ps.isAppend()) {
                sbr.addButton("登记其他应付增加单", "TFrmPaidOF.appendStep1");
                sbr.addButton("登记其他应付减少单", "TFrmPaidOG.appendStep1");
            }
            paidType = "其他应付";
        } else {
            ps = new PassportRecord(this, "acc.ap.manage");
            if (ps.isAppend()) {
                sbr.addButton("登记应付增加单", "TFrmPaidPA.appendStep1");
                sbr.addButton("登记应付减少单", "TFrmPaidPB.appendStep1");
                sbr.addButton("从Excel导入", "TFrmPaidPA.importExcel?tb=PAPB");
            }
            paidType = "应付";
        }

        // The buffer keyed by user and form name keeps the search form's values between visits. It
        // also carries the one-shot "msg" that actions such as setCardNo or check leave for the
        // list; the end of this block shows that message and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), getTFormName()})) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
                // 表格的操作按钮隐藏一个空格的间隙
                html.println("$('table.dbgrid tr td span').css('padding-right','0em');");
            });
            // 查询条件
            DataRow dataRow = new DataRow();
            // First-visit defaults: both date range ends are today and Status_ starts at "-2".
            // These values sit in the form's dataRow until readAll replaces them with submitted or
            // buffered values.
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaid" + getTB());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            // On phones the optional filters start hidden and a phone template is used; on PC they
            // can be toggled. Template ids are built from the subclass's simple name, so each
            // subclass resolves its own search template.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString("单据编号", "TBNo_")).display(display);
            // The date range is required and must match the four-two-two digit pattern, so a blank
            // or malformed date is rejected by the form before any search runs.
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true))
                    .fixed(search);

            String tbType = getTB();
            // isRA_RB marks receivable vouchers, which get the sale-type and agency filters. isSup
            // marks the supplier-side types PA, PB, EC, ED, OF and OG, which switch the
            // counterparty dialog and the grid column from customer to supplier. EA, EB, OA and OB
            // stay on the customer side.
            boolean isRA_RB = TBType.RA.name().equals(tbType) || TBType.RB.name().equals(tbType);
            boolean isSup = TBType.PA.name().equals(tbType) || TBType.PB.name().equals(tbType) || TBType.EC.name().equals(tbType) || TBType.ED.name().equals(tbType) || TBType.OF.name().equals(tbType) || TBType.OG.name().equals(tbType);

            search.addBlock(style.getCodeName(getObjLabel(), "DeptCode_",
                    new String[]{
                            !isSup ? DialogConfig.showCusDialog() :
                                    DialogConfig.showSupDialog()})
            ).display(display);

            search.addBlock(style.getCodeName("制单人员", "AppUser_",
                    new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);

            // Category values: "" means all, "1" increase and "2" decrease. Further down, "2"
            // selects the decrease type of the pair and any other non-empty value selects the
            // increase type.
            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            objTypeMap.put("", "所有类别");
            objTypeMap.put("1", paidType + "增加");
            objTypeMap.put("2", paidType + "减少");
            search.addBlock(style.getString(paidType + "类别", "objType").toMap(objTypeMap)).display(display);
            search.addBlock(style.getCodeName("业务人员", "SalesCode_",
                    new String[]{DialogConfig.showsalesmanDialog()})).display(display);
            if (isRA_RB) {
                // These maps send the strings "true" or "false". The empty placeholder leaves
                // IsBE_ unset because of the check further down, so the sale type is then
                // unfiltered. The agency value reaches the service only through the copied row.
                LinkedHashMap<String, String> isBEMap = new LinkedHashMap<>();
                isBEMap.put("", "请选择销售类别");
                isBEMap.put("false", "批发");
                isBEMap.put("true", "零售");
                search.addBlock(style.getString("销售类别", "isBE").toMap(isBEMap)).display(display);
                LinkedHashMap<String, String> leAgencyMap = new LinkedHashMap<>();
                leAgencyMap.put("", "请选择是否代收");
                leAgencyMap.put("true", "是");
                leAgencyMap.put("false", "否");
                search.addBlock(style.getString("是否代收","IsAgencyFund_").toMap(leAgencyMap)).display(display);
            }

            // Runs after every block is added. After readAll, search.dataRow() holds the filter
            // values used below.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 自定义条件
            dataRow = search.dataRow();
            String objType = dataRow.getString("objType");
            String isBE = "";
            if (isRA_RB) {
                isBE = dataRow.getString("isBE");
            }
            // headIn starts as a copy of every filter field, so keys such as SearchText_,
            // MaxRecord_, AppUser_ and IsAgencyFund_ reach the search service unchanged. The
            // blocks below only add TB_ and IsBE_.
            DataRow headIn = new DataRow();
            headIn.copyValues(dataRow);

            // Each pair block sets TB_ to one type when a category is chosen, otherwise to both
            // joined by a comma. For example, an RA page with objType "" sends TB_ = "RA,RB", and
            // with objType "2" sends "RB". At most one pair block matches a given getTB(); if none
            // matches, these blocks leave TB_ unset.
            if (isRA_RB) {
                header.setPageTitle("应收调整单");
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType)) {
                        headIn.setValue("TB_", TBType.RB.name());
                    } else {
                        headIn.setValue("TB_", TBType.RA.name());
                    }
                } else {
                    headIn.setValue("TB_", String.join(",", TBType.RA.name(), TBType.RB.name()));
                }
                if (!"".equals(isBE)) {
                    headIn.setValue("IsBE_", isBE);
                }
            }

            if (TBType.PA.name().equals(tbType) || TBType.PB.name().equals(tbType)) {
                header.setPageTitle("应付调整单");
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType)) {
                        headIn.setValue("TB_", TBType.PB.name());
                    } else {
                        headIn.setValue("TB_", TBType.PA.name());
                    }
                } else {
                    headIn.setValue("TB_", String.join(",", TBType.PA.name(), TBType.PB.name()));
                }
            }
            if (TBType.EA.name().equals(tbType) || TBType.EB.name().equals(tbType)) {
                header.setPageTitle("预收调整单");
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType)) {
                        headIn.setValue("TB_", TBType.EB.name());
                    } else {
                        headIn.setValue("TB_", TBType.EA.name());
                    }
                } else {
                    headIn.setValue("TB_", String.join(",", TBType.EA.name(), TBType.EB.name()));
                }
            }
            if (TBType.OA.name().equals(tbType) || TBType.OB.name().equals(tbType)) {
                header.setPageTitle("其他应收调整单");
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType)) {
                        headIn.setValue("TB_", TBType.OB.name());
                    } else {
                        headIn.setValue("TB_", TBType.OA.name());
                    }
                } else {
                    headIn.setValue("TB_", String.join(",", TBType.OA.name(), TBType.OB.name()));
                }
            }
            if (TBType.OF.name().equals(tbType) || TBType.OG.name().equals(tbType)) {
                header.setPageTitle("其他应付调整单");
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType)) {
                        headIn.setValue("TB_", TBType.OG.name());
                    } else {
                        headIn.setValue("TB_", TBType.OF.name());
                    }
                } else {
                    headIn.setValue("TB_", String.join(",", TBType.OF.name(), TBType.OG.name()));
                }
            }

            if (TBType.EC.name().equals(tbType) || TBType.ED.name().equals(tbType)) {
                header.setPageTitle("预付调整单");
                if (!Utils.isEmpty(objType)) {
                    if ("2".equals(objType)) {
                        headIn.setValue("TB_", TBType.ED.name());
                    } else {
                        headIn.setValue("TB_", TBType.EC.name());
                    }
                } else {
                    headIn.setValue("TB_", String.join(",", TBType.EC.name(), TBType.ED.name()));
                }
            }
            // A failed search returns a page carrying only the message, without grid, totals or
            // toolbar.
            ServiceSign svr = FinanceServices.TAppTranFY.search_FY.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            TBNoFieldNew col1 = new TBNoFieldNew(grid, "单据编号", "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite(String.format("TFrmPaid%s.modify", record.getString("TB_")));
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            new DateField(grid, getDateLabel(), "TBDate_");
            if (isSup) {
                new SupField(grid, getObjLabel(), "DeptCode_", "DeptName");
            } else {
                new CusField(grid, getObjLabel(), "DeptCode_", "DeptName");
            }
            // The member card column is added only when getTB() is RA.
            if (TBType.RA.name().equals(tbType)) {
                new CusField(grid, "会员简称", "CardNo_", "CardName_");
            }
            new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            new DoubleField(grid, "金额", "OriAmount_", 4);

            // 添加上 备注跟签核记录
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_", 2).setReadonly(true);

            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);

            // col8 and opera3 are handed to GridColumnsManager on PC below, which applies the
            // stored column layout.
            DoubleField col8 = new DoubleField(grid, "印数", "PrintTimes_", 3);

            OperaField opera3 = new OperaField(grid);
            opera3.setShortName("");
            opera3.createText((record, html) -> {
                // The print icon is rendered per row only when the passport grants print. It links
                // to this row type's sendPrint with empty service and key and fixed export and
                // print class names, which sendPrint copies into the print buffer.
                if (ps.isPrint()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaid%s.sendPrint", record.getString("TB_"));
                    url.putParam("service", "");
                    url.putParam("key", "");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("tb", record.getString("TB_"));
                    url.putParam("status", record.getString("Status_"));
                    url.putParam("class", "TExportPaidFY");
                    url.putParam("printClassName", "TRptPaidFY");
                    html.print("<a href='%s' target='_blank'>", url.getUrl());
                    html.print("<img src='%s'/>", ImageConfig.PRINT());
                    html.print("</a>");
                }
            });

            // Spans are set after all master columns exist, so the detail cell covers every column
            // except the blank one. For example, with 10 master fields the detail cell spans 9.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones render rows through the excute_grid template, given the two labels and the
            // "1"/"0" flags isSup and hasCard. An empty result adds a no-data block; otherwise
            // Status_ text is replaced by the template's status markup.
            if (getClient().isPhone()) {
                SsrBlock template = new SsrBlock(TFrmPaid.class, "excute_grid");
                if (svr.dataOut().eof()) {
                    new UINoData(jspPage.getContent());
                } else {
                    svr.dataOut().fields().get("Status_").onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                }
                template.toMap(Map.of("TBDate_Name", getDateLabel(),
                        "ObjLable", getObjLabel(),
                        "isSup", isSup ? "1" : "0",
                        "hasCard", TBType.RA.name().equals(tbType) ? "1" : "0"));
                grid.setBlock(template);
            } else {
                // On PC the column layout is loaded from stored settings keyed TFrmPaid plus type,
                // the same key setExecuteCustomGrid saves under. The last argument tells the
                // manager whether any rows came back.
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(opera3);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(String.format("TFrmPaid%s", getTB()), items, grid.dataSet().size() > 0);
                // Before output, remark and approval sub-rows are hidden when their field is
                // empty. A line is recognised by the text of its field list containing Remark_ or
                // CheckRecord, so renaming those fields would change which rows this hides.
                grid.setBeforeOutput(line -> {
                   if (line.getFields().toString().contains("Remark_")) {
                       line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                   } else if (line.getFields().toString().contains("CheckRecord")){
                       line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                   }
                });
            }
            // 合计
            double toriAmount = 0;

            // Sums OriAmount_ over the rows fetch visits, for the total shown on the toolbar; rows
            // of 100 and -20.5 give 79.5.
            while (dataOut.fetch()) {
                toriAmount += dataOut.getDouble("OriAmount_");
            }
            // 底部工具栏
            var toolbar = jspPage.getToolBar(this);
            // Help is keyed to the RA or PA page only; every other type, including RB and PB, gets
            // the generic TFrmPaid help.
            if (TBType.RA.name().equals(tbType)) {
                PageHelp.get(toolbar, "TFrmPaidRA");
            } else if (TBType.PA.name().equals(tbType)) {
                PageHelp.get(toolbar, "TFrmPaidPA");
            } else {
                PageHelp.get(toolbar, "TFrmPaid");
            }

            //2.数据合计
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("总金额").setValue(toriAmount);

            //3.导出文件
            var section3 = new UISheetExportUrl(toolbar);
            var url = section3.addUrl();
            url.setName("导出文件(旧)");
            url.setSite("TFrmPaid%s.export", getTB());
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            url.putParam("tb", headIn.getString("TB_"));
            var ur2 = section3.addUrl();
            ur2.setName("导出文件(新)");
            ur2.setSite("TFrmPaid%s.exportTranDetail", getTB());
            ur2.putParam("service", svr.id());
            ur2.putParam("exportKey", svr.getExportKey());
            ur2.putParam("tb", headIn.getString("TB_"));
            //4.表格自定义
            var section4 = new UISheetUrl(toolbar);
            section4.addUrl()
                    .setName("表格自定义")
                    .setSite("TFrmPaid%s.setExecuteCustomGrid", getTB());
            //页面提示框
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出
    public IPage export() throws WorkingException {
        String tbType = getTB();
        String formId = "TFrmPaid" + tbType;
        String templateId = "";
        if (TBType.PA.name().equals(tbType) || TBType.PB.name().equals(tbType)) {
            templateId = "TFrmPaid.PA";
        }
        if (TBType.RA.name().equals(tbType) || TBType.RB.name().equals(tbType)) {
            templateId = "TFrmPaid.RA";
        }
        return new ExportExcelQueue(this).export(formId, templateId);
    }

    /**
     * Same as export but with the transaction-detail templates. Again only PA/PB and RA/RB get a
     * template id, so other types pass "".
     */
    public IPage exportTranDetail() throws WorkingException {
        String tbType = getTB();
        String formId = "TFrmPaid" + tbType;
        String templateId = "";
        if (TBType.PA.name().equals(tbType) || TBType.PB.name().equals(tbType)) {
            templateId = "TFrmPaid.exportTranPADetail";
        } else {
            if (TBType.RA.name().equals(tbType) || TBType.RB.name().equals(tbType)) {
                templateId = "TFrmPaid.exportTranRADetail";
            }
        }
        return new ExportExcelQueue(this).export(formId, templateId);
    }

    /**
     * Loads the voucher detail by number and type and streams a PDF into the response: the PA
     * layout for PA/PB and the RA layout for RA/RB. After a successful load, other types write
     * nothing. On failure a PDF carrying the service message is written, or an empty string when
     * the message is null.
     */
    public void exportPdf() throws DocumentException, IOException, ServiceExecuteException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppAccType2.getDetailData.id());
        if (svr.exec(new Object[]{"TBNo_", tbNo, "FTB_", this.getTB()})) {
            DataSet dataOut = svr.dataOut();
            if (TBType.PA.name().equals(this.getTB()) || TBType.PB.name().equals(this.getTB())) {
                PaidPAReport export = new PaidPAReport(this.getResponse());
                export.export(dataOut);
            } else if (TBType.RA.name().equals(this.getTB()) || TBType.RB.name().equals(this.getTB())) {
                PaidRAReport export = new PaidRAReport(this.getResponse());
                export.export(dataOut);
            }
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message() != null ? svr.message() : "");
        }
    }

    /**
     * Same detail load as exportPdf, but it renders the PY02 A4 layout whatever the type. On
     * failure it passes the message straight to ExportPdf, without the null check exportPdf
     * applies.
     */
    public void exportPdf_PY02_A4() throws DocumentException, IOException, ServiceExecuteException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, FinanceServices.TAppAccType2.getDetailData.id());
        if (svr.exec(new Object[]{"TBNo_", tbNo, "FTB_", this.getTB()})) {
            PaidPAReport_PY02_A4 export = new PaidPAReport_PY02_A4(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 更改签核状态
    public void updateStatus() throws IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String status = getRequest().getParameter("status");
        Map<String, String> map = new HashMap<>();
        try (PaidRecord obj = new PaidRecord(this, getTB())) {
            obj.open(tbNo);
            if (!obj.updateStatus(Utils.strToIntDef(status, -3))) {
                map.put("msg", obj.getMessage());
            } else {
                map.put("msg", "单据生效成功!");
            }
        }
        getResponse().getWriter().print(new Gson().toJson(map));
    }

    // 修改调整单
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        if (TBType.RA.name().equals(getTB()) || TBType.RB.name().equals(getTB())) {
            header.addLeftMenu("TFrmPaidRA", "应收调整单");
        } else if (TBType.EA.name().equals(getTB()) || TBType.EB.name().equals(getTB())) {
            header.addLeftMenu("TFrmPaidEA", "预收调整单");
        } else if (TBType.EC.name().equals(getTB()) || TBType.ED.name().equals(getTB())) {
            header.addLeftMenu("TFrmPaidEC", "预付调整单");
        } else if (TBType.OA.name().equals(getTB()) || TBType.OB.name().equals(getTB())) {
            header.addLeftMenu("TFrmPaidOA", "其他应收调整单");
        } else if (TBType.OF.name().equals(getTB()) || TBType.OG.name().equals(getTB())) {
            header.addLeftMenu("TFrmPaidOF", "其他应付调整单");
        } else {
            header.addLeftMenu("TFrmPaidPA", "应付调整单");
        }

        UIComponent document = jspPage.getContent();
        // 登记单身
        jspPage.appendContent(html -> {
            html.println("<div id='append' style='display: none;'>");
            // The input names subject, amount and remark are exactly the parameters appendBody
            // reads; renaming one side breaks the other.
            html.println("<form method='post' action='%s.appendBody'>", getTFormName());
            html.println("<div>摘要：<input type='text' id='subject' name='subject' ></div>");
            html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
            html.println("<div>备注：<input type='text' name='remark'></div>");
            html.println("<div style='margin: 0.5em;'>");
            html.println("<button name='append'>添加</button>");
            html.println("</div>");
            html.println("</form>");
            html.println("</div>");
        });

        // 签核
        jspPage.appendContent(html -> {
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("签核备注：<input id='checkRemark' name='checkRemark'");
            html.println("placeholder='在此输入签核备注' />");
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmPaid%s.check\")'>确认</button>", getTB());
            html.println("</div>");
            html.println("</div>");
        });

        // The builder gets the service names for download, modify, status update and workflow
        // status, so reads and writes made from the edit page go through TAppTranFY.
        var build = new TFrmPaid_modify_document(this, jspPage, document);
        build.setFormId(getTFormName());
        build.setFormName(getMenuName());
        build.setServiceDownload("TAppTranFY.download");
        build.setServiceModify("TAppTranFY.modify");
        build.setServiceUpdateStatus("TAppTranFY.update_status");
        build.setServiceWorkFlowStatus("TAppTranFY.updateFlowH_B");
        build.isNewStatusEnum();
        return build.execute();
    }


    /**
     * Records an approve or reject decision through the workflow check service and redirects back
     * to modify. Each validation or service failure stores msg in the buffer and redirects with
     * flowIt kept, so the same approval step reopens.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmPaidAR.modify"})) {
            // 更新签核回复栏位，单表单生效
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // 拒签时备注不可为空
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s&flowIt=%s", getTB(), tbNo, it));
            }
            // 单别取单号前两位
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // The type comes from the first two characters of the voucher number, e.g. "RB00017"
            // gives "RB". A missing or one-character number throws before any service call.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // With e-signature switched on, a reusable signature needs a day count and an approval
            // needs a signature. The four extra values are passed through the header unchanged.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s&flowIt=%s", getTB(), tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s&flowIt=%s", getTB(), tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);

            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s&flowIt=%s", getTB(), tbNo, it));
            }
            // On success the buffer gets work_flow_ set, and the redirect drops flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s", getTB(), tbNo));
        }
    }

    /**
     * Shows a voucher's approval summary from the workflow download service. A missing TBNo, a
     * failed call or an empty header each return a page with just a message.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入收款单号！");
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("%s单号：%s", getMenuName(), escapeHtml(tbNo)));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));


        UIComponent line4 = new UIComponent(section);
        //记录处理
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Applies edited lines, posted as a JSON DataSet in parameter data, to the stored voucher. It
     * reloads the voucher by the tbNo held in the modify buffer, copies the posted head over the
     * stored head, overwrites chosen columns of each line matched by It_, and saves through
     * TAppTranFY.modify. Early failures print the ResultMessage to the response and return null;
     * the final result comes back as a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), getTFormName() + ".modify"})) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        LocalService svr = new LocalService(this, FinanceServices.TAppTranFY.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            rm.setMessage(svr.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr.dataOut();
        dataOut.head().copyValues(dataSet.head());
        // IsCreateAcc_ is set again through getBoolean after the copy, so it is stored as a
        // boolean whatever form the JSON gave it.
        dataOut.head().setValue("IsCreateAcc_", dataSet.head().getBoolean("IsCreateAcc_"));
        FieldDefs defs = new FieldDefs();
        // Only these seven columns are copied per line, so other stored line fields keep their
        // values.
        List.of("It_", "AccCode_", "ObjCode_", "DrCr_", "Subject_", "OriAmount_", "Remark_").forEach(defs::add);
        dataSet.first();
        while (dataSet.fetch()) {
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }
        ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
        if (svr2.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr2.message());
        }
        return new JsonPage(this).setData(rm);
    }

    // 修改单身资料
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 工具栏
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改单身信息");

        try (PaidRecord obj = new PaidRecord(this, getTB());
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmPaidRA.modifyBody"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            DataSet ds = obj.open(tbNo);

            UIFormVertical form = jspPage.createForm();
            form.setAction(String.format("%s.modifyBody", getTFormName()));
            form.setId("modifyBody");
            StringField fdSubject = new StringField(form, "摘要", "subject");
            form.current().setValue(fdSubject.getField(), ds.getString("Subject_"));
            DoubleField fdOriAmount = new DoubleField(form, "金额", "oriAmount");
            form.current().setValue(fdOriAmount.getField(), ds.getDouble("OriAmount_"));
            StringField fdRemark = new StringField(form, "备注", "Remark_");
            form.current().setValue(fdRemark.getField(), ds.getString("Remark_"));
            // readAll lets submitted values replace the prefilled ones, so the three fields hold
            // the user's input when opera is set.
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                if (ds.locate("It_", it)) {
                    ds.setValue("Subject_", fdSubject.getString());
                    ds.setValue("OriAmount_", fdOriAmount.getDouble());
                    ds.setValue("Remark_", fdRemark.getString());
                }
                // modify runs even when no line matches It_, in which case it saves the voucher
                // without line changes.
                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                } else {
                    jspPage.setMessage("保存成功！");
                    return new RedirectPage(this, String.format("%s.modify", getTFormName()));
                }
            }
        }

        return jspPage;
    }

    // 新增单身资料
    public IPage appendBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), String.format("%s.modify", getTFormName())})) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            try (PaidRecord obj = new PaidRecord(this, this.getTB())) {
                DataSet ds = obj.open(tbNo);
                ds.append();
                ds.setValue("Subject_", getRequest().getParameter("subject"));
                // A missing or non-numeric amount becomes 0, and the value is written through the
                // pattern #.##, so 5 shows as 5 and 12.3 as 12.3.
                ds.setValue("OriAmount_", Utils.formatFloat("#.##", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0)));
                ds.setValue("Remark_", getRequest().getParameter("remark"));
                ds.setValue("Final_", false);
                if (obj.append()) {
                    buff.setValue("msg", "新增单身明细成功！");
                } else {
                    buff.setValue("msg", obj.getMessage());
                }
                return new RedirectPage(this, String.format("%s.modify?tbNo=%s", getTFormName(), tbNo));
            }
        }
    }

    // 删除单身资料
    public IPage deleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), getTFormName() + ".modify"});) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                // Result is set to true on both the download failure and the save outcome, so the
                // message text is what tells them apart. Only a thrown exception leaves result
                // unset.
                rm.setResult(true);
                return new JsonPage(this).setData(rm);
            }

            DataSet dataOut = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dataOut.locate("It_", it)) {
                        dataOut.delete();
                    }
                }
            }

            double toriAmount = 0;
            // first() rewinds after the deletions, so fetch visits every remaining line for the
            // new total.
            dataOut.first();
            while (dataOut.fetch()) {
                toriAmount += dataOut.getDouble("OriAmount_");
            }
            dataOut.head().setValue("OriAmount_", toriAmount);
            ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
        } catch (Exception e) {
            rm.setMessage(e.getMessage());
        }
        return new JsonPage(this).setData(rm);

    }

    // 选择登记
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), String.format("%s.append", getTFormName())})) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), getBaseInfo()})) {
            buff.setValue("selectTitle", String.format("登记%s单", getMenuName()));
            buff.setValue("proirPage", getTFormName());
            String tb = getTB();
            if (TBType.RA.name().equals(tb) || TBType.RB.name().equals(tb)) {
                buff.setValue("selectTarget", String.format("%s.appendStep2", getTFormName()));
                buff.setValue("salesMode", "-2");
            } else if (TBType.EA.name().equals(tb) || TBType.EB.name().equals(tb)
                    || TBType.OA.name().equals(tb) || TBType.OB.name().equals(tb)) {
                buff.setValue("selectTarget", String.format("%s.appendStep2", getTFormName()));
                buff.setValue("salesMode", "0");
            } else {
                buff.setValue("selectTarget", String.format("%s.appendHead", getTFormName()));
            }
        }
        return new RedirectPage(this, getBaseInfo());
    }

    // 若登记为应收单，则获取客户资料
    public IPage appendStep2() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String cusCode = getRequest().getParameter("code");
        if (cusCode == null || "".equals(cusCode)) {
            throw new DataValidateException("错误的调用方式，客户代码不允许为空！");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), String.format("%s.append", getTFormName())})) {
            buff.setValue("code", cusCode);
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            if (dataOut.size() == 1) {
                int salesMode = dataOut.getInt("SalesMode_");
                buff.setValue("salesMode", salesMode);
                if (salesMode == 1) {
                    try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                            new String[]{getUserCode(), "SelectVipCard"})) {
                        buff2.setValue("cusCode", cusCode);
                        buff2.setValue("selectTitle", "第2步:选择会员");
                        buff2.setValue("proirPage", "SelectCusInfo");
                        buff2.setValue("selectTarget", String.format("%s.appendHead", getTFormName()));
                        return new RedirectPage(this, "SelectVipCard");
                    }
                } else {
                    return new RedirectPage(this, String.format("%s.appendHead", getTFormName()));
                }
            } else {
                jspPage.setMessage(String.format("找不到客户【%s】的资料，请确认是否存在！", cusCode));
                return jspPage;
            }
        }
    }

    // 获取会员信息
    public IPage append2() throws DataValidateException, WorkingException {
        String cardNo = getRequest().getParameter("cardNo");
        DataValidateException.stopRun("调用错误，会员代码不允许为空！", cardNo == null || "".equals(cardNo));

        String tb = getTB();
        DataValidateException.stopRun("调用错误，单别不允许为空！", tb == null || "".equals(tb));

        // 下载默认银行
        LocalService svrBank = new LocalService(this, PdmServices.TAppBankInfo.getDefBank.id());
        if (!svrBank.exec()) {
            throw new WorkingException(svrBank.message());
        }
        String defBank = svrBank.dataOut().head().getString("Name_");

        // 查询会员信息，确定信息是否存在
        LocalService svrVip = new LocalService(this, CrmServices.TAppVipCard.Download.id());
        svrVip.dataIn().head().setValue("Code_", cardNo);
        if (!svrVip.exec()) {
            throw new WorkingException(svrVip.message());
        }
        String cusCode = svrVip.dataOut().head().getString("CusCode_");

        DataRow headIn = new DataRow();
        headIn.setValue("TB_", tb);
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("DueDate_", new FastDate());
        headIn.setValue("BankName_", defBank);
        headIn.setValue("DeptCode_", cusCode);
        headIn.setValue("CardNo_", cardNo);
        headIn.setValue("Status_", TBStatusEnum.未生效);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        headIn.setValue("OriAmount_", 0);
        headIn.setValue("Remark_", "会员调整单" + tb);
        // RA uses ACC_4100_1020 and RB uses ACC_5100_1030 from the account factory. Any other type
        // gets the literal account 41001000 with its fixed name.
        if (tb.equals(TBType.RA.name())) {
            headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1020());
            headIn.setValue("AccName_", "营业费用-主营业外支出");
        } else if (tb.equals(TBType.RB.name())) {
            headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
            headIn.setValue("AccName_", "营业收入-主营业外收入");
        } else {
            // 科目代码写死
            headIn.setValue("AccCode_", "41001000");
            headIn.setValue("AccName_", "营业费用-未分类");
        }
        headIn.setValue("Final_", false);
        headIn.setValue("SalesCode_", getUserCode());
        headIn.setValue("IsBE_", true);

        ServiceSign svr = FinanceServices.TAppTranFY.append.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        String tbNo = svr.dataOut().head().getString("TBNo_");
        return new RedirectPage(this, String.format("TFrmPaid%s.modify?tbNo=%s", tb, tbNo));
    }

    // 添加调整单主表资料
    public IPage appendHead() throws CusNotFindException, SupNotFindException, WorkingException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), String.format("%s.append", getTFormName())})) {
            String code = jspPage.getValue(buff, "code");
            String salesMode = jspPage.getValue(buff, "salesMode");
            ServiceSign svr = new ServiceSign(this.getBaseService())
                    .callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            String deptCode = svr.dataOut().getString("Code_");

            // 默认资料
            DataRow head = new DataRow();
            head.setValue("CardNo_", jspPage.getValue(buff, "cardNo"));
            head.setValue("DueDate_", new FastDate());
            head.setValue("SalesCode_", getUserCode()); // 销售员
            head.setValue("SellsName_", this.getSession().getUserName()); // 销售员姓名
            head.setValue("DeptCode_", deptCode); // 对象代码
            head.setValue("AppUser_", getUserCode()); // 制单人员
            head.setValue("ExRate_", 1);
            head.setValue("Currency_", "CNY");
            head.setValue("TB_", this.getTB());
            head.setValue("Status_", TBStatusEnum.未生效);
            //增加更新字段
            head.setValue("AppDate_", new Datetime().toString());
            head.setValue("Final_", false);

            // RA/RB take the receivable account and set IsBE_ unless salesMode is "0", so an empty
            // salesMode gives true. They also replace the current-user salesman with the
            // customer's salesman and that salesman's cost company. PA/PB take the payable
            // account, and other types use ACC_4100_1000. With the currency menu enabled, CNY is
            // replaced by the counterparty's currency. A missing customer or supplier throws.
            switch (TBType.of(this.getTB())) {
                case RA:
                    CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, deptCode)
                            .orElseThrow(() -> new CusNotFindException(deptCode));
                    String salesCode = entity.getSalesCode_();
                    head.setValue("AccCode_", ReceivableAccountSettings.getAccCode(this)); // 科目代码
                    head.setValue("IsBE_", !"0".equals(salesMode));
                    head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, salesCode)); // 所属公司
                    head.setValue("SalesCode_", salesCode);
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        head.setValue("Currency_", entity.getCurrency_());
                    }
                    break;
                case RB:
                    CusInfoEntity entity2 = EntityQuery.findOne(this, CusInfoEntity.class, deptCode)
                            .orElseThrow(() -> new CusNotFindException(deptCode));
                    head.setValue("AccCode_", ReceivableAccountSettings.getAccCode(this)); // 科目代码
                    head.setValue("IsBE_", !"0".equals(salesMode));
                    salesCode = entity2.getSalesCode_();
                    head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, salesCode)); // 所属公司
                    head.setValue("SalesCode_", salesCode);
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        head.setValue("Currency_", entity2.getCurrency_());
                    }
                    break;
                case PA:
                    SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                            .orElseThrow(() -> new SupNotFindException(deptCode));
                    head.setValue("AccCode_", MeetAccSettings.getAccCode(this)); // 科目代码
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        head.setValue("Currency_", supInfo.getCurrency_());
                    }
                    break;
                case PB:
                    SupInfoEntity supInfo2 = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                            .orElseThrow(() -> new SupNotFindException(deptCode));
                    head.setValue("AccCode_", MeetAccSettings.getAccCode(this)); // 科目代码
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        head.setValue("Currency_", supInfo2.getCurrency_());
                    }
                    break;
                default:
                    head.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000()); // 科目代码
                    break;
            }
            // Audit fields are set last. TBDate_ is today and OriAmount_ starts at 0, because
            // lines are added later on the modify page.
            head.setValue("UpdateKey_", Utils.newGuid());
            head.setValue("UpdateUser_", this.getUserCode());
            head.setValue("CorpNo_", this.getCorpNo()); //公司别
            head.setValue("UpdateDate_", new Datetime().toString());
            head.setValue("TBDate_", new Datetime().getDate());
            head.setValue("OriAmount_", 0);
            LocalService svrAppend = new LocalService(this, FinanceServices.TAppTranFY.append.id());
            svrAppend.dataIn().head().copyValues(head);
            if (!svrAppend.exec()) {
                jspPage.setMessage(svrAppend.message());
                return jspPage;
            }
            return new RedirectPage(this,
                    String.format("%s.modify?tbNo=%s", getTFormName(), svrAppend.dataOut().head().getString("TBNo_")));
        }
    }

    // 搜索会员信息
    public IPage searchVipInfo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaid" + getTB() + ".modify", TBType.RA.name().equals(getTB()) ? "修改应收增加" : "修改应收减少");
        header.setPageTitle("选择会员卡号");
        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton("会员管理", "TFrmCusInfo1");
        footer.addButton("增加会员（默认零售）", "TFrmVipCard.appendDef");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmPaid" + getTB() + ".modify"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmPaid" + getTB() + ".searchVipInfo"})) {

            String tbNo = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的调整单单号！");
                return jspPage;
            }

            // Clicking anywhere on a row follows the link whose text equals the 选择 label; clicks
            // directly on a link are left to the browser.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
                html.println("$('tr').click(function(e){");
                html.println("if($(e.target).is('a')){");
                html.println("  e.stopPropagation();");
                html.println("  return;");
                html.println("}");
                html.println("$(this).find('a').map(function(){");
                html.println("    if($(this).text() == '选择'){");
                html.println("      location.href = $(this).attr('href');");
                html.println("    }");
                html.println("  });");
                html.println("});");
            });

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff2);
            search.setAction("TFrmPaid" + getTB() + ".searchVipInfo");
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            // When getValue yields a cusCode, the whole search buffer is cleared and the customer
            // field is prefilled. That clear also drops any pending msg stored in the buffer.
            String cusCode_buff = jspPage.getValue(buff2, "cusCode");
            StringField fdCusCode = new StringField(search, "零售客户", "CusCode_");
            if (!"".equals(cusCode_buff)) {
                buff2.clear();
                search.current().setValue(fdCusCode.getField(), cusCode_buff);
            }

            OptionField fdStatus = new OptionField(search, "使用状态", "Status_");
            fdStatus.put("-2", "全部有效");
            fdStatus.put("0", "未使用");
            fdStatus.put("1", "已使用");

            OptionField fdLevel = new OptionField(search, "会员等级", "Level_");
            fdLevel.put("", "所有等级");
            fdLevel.put("0", "普通卡");
            fdLevel.put("1", "银卡");
            fdLevel.put("2", "金卡");
            fdLevel.put("3", "钻石卡");

            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // The form shows 500 records as its default; 100 is only the fallback when MaxRecord_
            // cannot be read as an int.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            String searchText = fdSearchText.getString();
            String cusCode = fdCusCode.getString();
            // -2 stands for no choice: level -2 leaves Level_ out of the request, while Status_ is
            // always sent, -2 included.
            int level = fdLevel.getInt(-2);
            DataRow dataIn = new DataRow();
            dataIn.setValue("Status_", fdStatus.getInt(-2));
            dataIn.setValue("MaxRecord_", fdMaxRecord.getInt(100));
            if (!"".equals(searchText)) {
                dataIn.setValue("SearchText_", searchText);
            }
            if (!"".equals(cusCode)) {
                dataIn.setValue("CusCode_", cusCode);
            }
            if (level != -2) {
                dataIn.setValue("Level_", level);
            }

            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");

            VipField col2 = new VipField(grid, "会员名称", "Code_", "Name_");
            col2.setShortName("");

            StringField col3 = new StringField(grid, "手机", "Phone_", 6);
            RadioField col4 = new RadioField(grid, "等级", "Level_", 3);
            col4.add("普通卡", "银卡", "金卡", "钻石卡");
            DoubleField col7 = new DoubleField(grid, "打折率", "Discount_", 3);
            DoubleField col8 = new DoubleField(grid, "总积分", "Values_", 4);
            DoubleField col9 = new DoubleField(grid, "已用积分", "UseValues_", 4);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("选择");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmPaid" + getTB() + ".setCardNo");
                url.putParam("cardNo", record.getString("Code_"));
                url.putParam("cusCode", record.getString("CusCode_"));
            });

            // Phones get a four-line card layout per record; PC keeps the plain column grid.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }

            // 底部工具栏
            var toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");

            // 客户分组
            var section2 = new UISheetUrl(toolbar);
            section2.setCaption("客户分组");

            for (CusInfoRecord cusInfo : getCusList()) {
                var url2 = section2.addUrl();
                url2.setName(cusInfo.getShortName());
                url2.setSite("TFrmPaid" + getTB() + ".searchVipInfo");
                url2.putParam("cusCode", cusInfo.getCode());
            }
            String msg = jspPage.getValue(buff2, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff2.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 给调整单设置会员卡号
    public IPage setCardNo() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmPaid" + getTB() + ".modify"}) ;
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmPaid" + getTB() + ".searchVipInfo"})) {
            String tbNo = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo)) {
                buff2.setValue("msg", "缓存出错，找不到要修改的调整单单号！");
                return new RedirectPage(this, "TFrmPaid" + getTB() + ".searchVipInfo");
            }

            ServiceSign svr1 = FinanceServices.TAppTranFY.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff2.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmPaid" + getTB() + ".searchVipInfo");
            }
            DataSet dataOut = svr1.dataOut();
            String cardNo = getRequest().getParameter("cardNo");
            String cusCode = getRequest().getParameter("cusCode");

            dataOut.head().setValue("CardNo_", cardNo);
            dataOut.head().setValue("DeptCode_", cusCode);
            ServiceSign svr2 = FinanceServices.TAppTranFY.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff2.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmPaid" + getTB() + ".searchVipInfo");
            }

            buff1.setValue("msg", "会员信息修改成功，请您注意核查！");
            return new RedirectPage(this, "TFrmPaid" + getTB() + ".modify");
        }
    }

    // 设置调整单签核状态
    public IPage updateFinish() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
            html.print("$('section[role=\"footerButtons\"] a').css('width','auto');");
        });

        String tbNo = getRequest().getParameter("tbNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入单号！");
            return jspPage;
        }

        String submit = getRequest().getParameter("opera");
        // Any opera value, even an empty one, triggers the update; only its absence skips it.
        if (submit != null) {
            LocalService svr = new LocalService(this, FinanceServices.TAppTranFY.update_status.id());
            svr.dataIn().head().setValue("TBNo_", tbNo).setValue("Status_", submit);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
            } else {
                String str = "";
                // A negative value is treated as voided; otherwise it indexes TBStatusEnum by
                // ordinal. Text that is not a number throws NumberFormatException, and a value
                // past the last ordinal throws ArrayIndexOutOfBoundsException. A status with no
                // case leaves the message empty.
                int statusValue = Integer.parseInt(submit);
                switch (statusValue < 0 ? TBStatusEnum.已作废 : TBStatusEnum.values()[statusValue]) {
                    case 已生效:
                        str = "确认了草稿状态的" + getMenuName() + "单";
                        break;
                    case 未生效:
                        str = "撤消了已生效的" + getMenuName() + "单";
                        break;
                    case 已作废:
                        str = "作废了草稿状态的" + getMenuName() + "单";
                        break;
                }
                jspPage.setMessage(str);
                jspPage.addScriptCode(html -> {
                    // Reloads the top window so the parent page shows the new status.
                    html.print("top.location.href = top.location.href;");
                });
            }
        }

        LocalService svr = new LocalService(this, FinanceServices.TAppTranFY.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // 设定几个动作按钮
        List<FinalButtonRecord> buttons = new ArrayList<>();
        String curStatus;
        // From effective only revert (0) is offered; from draft, confirm (1) and void (-1); a
        // voided voucher offers no button. Each button posts its value back as opera through
        // form2.
        switch (cdsTranH.getEnum("Status_", TBStatusEnum.class)) {
            case 已生效:
                curStatus = "确认状态。可撤消为草稿状态。";
                buttons.add(new FinalButtonRecord(0, cdsTranH.getString("FlowUser_")));
                break;
            case 未生效:
                curStatus = "草稿状态。可审核生效或作废此单。";
                buttons.add(new FinalButtonRecord(1, cdsTranH.getString("FlowUser_")));
                buttons.add(new FinalButtonRecord(-1, cdsTranH.getString("FlowUser_")));
                break;
            case 已作废:
                curStatus = "作废状态。只做历史存档之用。";
                break;
            default:
                curStatus = "错误的状态值：" + cdsTranH.getInt("Status_");
        }

        // 处理签核记录
        List<FlowUserRecord> flowList = new ArrayList<>();
        DataSet dataSet = new DataSet();
        // FlowList_ holds a JSON data set of approval steps. User and proxy codes are shown as
        // name(code) through UserList.
        dataSet.setJson(cdsTranH.getString("FlowList_"));
        while (dataSet.fetch()) {
            FlowUserRecord item = new FlowUserRecord(dataSet.current());
            String user = dataSet.getString("user");
            if (user != null && !"".equals(user)) {
                item.setUser(String.format("%s(%s)", UserList.getName(user), user));
            }
            user = dataSet.getString("proxy");
            if (user != null && !"".equals(user)) {
                item.setProxy(String.format("%s(%s)", UserList.getName(user), user));
            }
            flowList.add(item);
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("单号：%s，客户简称：%s", escapeHtml(tbNo),
                escapeHtml(cdsTranH.getString("DeptName"))));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("本单金额：%s元", Utils.formatFloat("0.##", cdsTranH.getDouble("OriAmount_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText(String.format("当前状态：%s", curStatus));

        UIComponent line5 = new UIComponent(section);
        if (!flowList.isEmpty()) {
            int i = 1;
            //记录处理
            new UIText(line5).setText("<hr>签核记录：<br/>");
            for (FlowUserRecord item : flowList) {
                // A step with an empty time is pending; otherwise it is done, with proxy wording
                // when a proxy is set. Steps are numbered from 1 in list order.
                if (!"".equals(item.getTime())) {
                    String tempStr;
                    if (!"".equals(item.getProxy())) {
                        tempStr = String.format("%s:由 %s 代理 %s 进行了审核，审核时间为：%s<br/>",
                                i, item.getProxy(), item.getUser(), item.getTime());
                    } else {
                        tempStr = String.format("%s:由 %s 进行了审核，审核时间为：%s<br/>",
                                i, item.getUser(), item.getTime());
                    }
                    new UIText(line5).setText(tempStr);
                } else {
                    new UIText(line5).setText(String.format("%s:等待 %s 的审核<br/>", i, item.getUser()));
                }
                i++;
            }
        }
        new UIText(line5).setText("<hr>");
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setAction(getTFormName() + ".updateFinish");
        form2.setId("form2");
        form2.addHidden("tbNo", tbNo);
        UIFooter footer = jspPage.getFooter();
        for (FinalButtonRecord button : buttons) {
            footer.addButton(button.getName(), String.format("javascript:submitForm('form2', '%s')", button.getValue()));
        }
        return jspPage;
    }

    // 从Excel文件导入
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        boolean isAR = TBType.RA.name().equals(getTB()) || TBType.RB.name().equals(getTB());
        header.addLeftMenu(isAR ? "FrmARManage" : "FrmAPManage",  isAR ? "应收管理" : "应付管理");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // 底部工具栏
        var toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从excel导入应收、应付调整单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmPaid.importExcel"})) {
            String tb = jspPage.getValue(buff, "tb");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPaid.importExcel");
            imp.init();
            if ("RARB".equals(tb)) {
                // 设置模板名称
                imp.getTemplate().setFileName("导入应收调整单");
                header.addLeftMenu("TFrmPaidRA", "应收调整单");
                header.setPageTitle("从Excel文件导入");
                new UIText(form).setText("<p>注：导入应收增加单时，导入模板单别栏位请填写RA，应收减少单请填写RB！</p>");
            } else {
                // 设置模板名称
                imp.getTemplate().setFileName("导入应付调整单");
                header.addLeftMenu("TFrmPaidPA", "应付调整单");
                header.setPageTitle("从Excel文件导入");
                new UIText(form).setText("<p>注：导入应付增加单时，导入模板单别栏位请填写PA，应收减少单请填写PB！</p>");
            }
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

            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    Map<String, DataSet> items = new HashMap<>();
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            // The key joins ManageNo_ and TB_ with a backtick, e.g. "M01`RA". The
                            // first row of a group supplies the header fields; later rows only add
                            // lines, so different header cells on later rows are ignored.
                            String key = data.getString("ManageNo_") + "`" + data.getString("TB_");
                            DataSet dataIn = items.get(key);
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), new String[] { "ManageNo_", "TB_", "DeptCode_",
                                        "DeptName_", "TBDate_", "RemarkH", "CardNo_", "AccCode_" });
                                items.put(key, dataIn);
                            }
                            dataIn.append();
                            dataIn.setValue("Subject_", data.getString("Subject_"));
                            dataIn.setValue("OriAmount_", data.getDouble("OriAmount_"));
                            dataIn.setValue("Remark_", data.getString("RemarkB"));
                            dataIn.post();
                        }
                    }
                    // Groups are created in HashMap iteration order, not file order. Each failure
                    // is reported with its group key.
                    for (String key : items.keySet()) {
                        try {
                            appendPaid(items.get(key), form);
                        } catch (Exception e) {
                           new UIText(form).setText(String.format("<p>管理编号 %s 导入失败，失败原因：%s</p>", key, e.getMessage()));
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // A column error reports its row and its column plus one; any other exception shows
            // only its message.
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s",
                            err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }

        return jspPage;
    }

    /**
     * Validates one grouped voucher and creates it with TAppTranFY.append, writing the new number
     * onto the form. Header defaults are the file date for TBDate_ and DueDate_, draft status, CNY
     * at rate 1 and the current user as salesman. RA/RB also set IsBE_ from the customer's sales
     * mode, where any non-zero mode means true.
     */
    private void appendPaid(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, SupNotFindException, CusNotFindException, WorkingException, DataValidateException {
        // Excel中的单据表头
        String deptCode = data.head().getString("DeptCode_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        String cardNo = data.head().getString("CardNo_");
        String remark = data.head().getString("RemarkH");

        String tb = data.head().getString("TB_");
        // An empty type stops the group before checkData or any lookup runs.
        if ("".equals(tb)) {
            throw new DataValidateException("导入单别不允许为空，请填写相应导入单别！");
        }

        checkData(data);

        // 销售类别
        boolean isBE = false;
        CusInfoEntity entity = null;
        if (tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name())) {
            entity = EntityQuery.findOne(this, CusInfoEntity.class, deptCode)
                    .orElseThrow(() -> new CusNotFindException(deptCode));
            isBE = entity.getSalesMode_() != 0;
        }

        DataSet body = new DataSet();
        DataRow headIn = body.head();
        headIn.setValue("TB_", tb);
        headIn.setValue("DeptCode_", deptCode);
        if (!"".equals(cardNo)) {
            headIn.setValue("CardNo_", cardNo);
        }
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", tbDate);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        headIn.setValue("Final_", false);
        headIn.setValue("Status_", TBStatusEnum.未生效);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("IsBE_", isBE);
        headIn.setValue("SalesCode_", getUserCode());

        // 导入模板填写了科目代码时直接使用，否则按单别取默认科目
        if (data.head().hasValue("AccCode_")) {
            String accCode = data.head().getString("AccCode_");
            // A supplied account that is empty or absent from Acctype2Entity stops this group.
            // Supplied accounts set no AccName_ and keep the current user as salesman.
            if (Utils.isEmpty(accCode)) {
                throw new WorkingException("会计科目代码不允许为空！");
            }
            if (EntityQuery.findOne(this, Acctype2Entity.class, accCode).isEmpty()) {
                throw new WorkingException(String.format("会计科目代码 %s 不存在，请确认！", data.head().getString("AccCode_")));
            }
            headIn.setValue("AccCode_", data.head().getString("AccCode_"));
        } else {
            // Without a supplied account, RA and PB get ACC_4100_1020, RB and PA get
            // ACC_5100_1030, and others ACC_4100_1000. RA/RB also take the customer's salesman and
            // cost company. entity is non-null here for RA/RB because it was loaded above.
            switch (TBType.of(tb)) {
                case RA:
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1020());
                    headIn.setValue("AccName_", "营业费用-主营业外支出");
                    String salesCode = entity.getSalesCode_();
                    headIn.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, salesCode));
                    headIn.setValue("SalesCode_", salesCode);
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        headIn.setValue("Currency_", entity.getCurrency_());
                    }
                    break;
                case RB:
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
                    headIn.setValue("AccName_", "营业收入-主营业外收入");
                    salesCode = entity.getSalesCode_();
                    headIn.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, salesCode));
                    headIn.setValue("SalesCode_", salesCode);
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        headIn.setValue("Currency_", entity.getCurrency_());
                    }
                    break;
                case PA:
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_5100_1030());
                    headIn.setValue("AccName_", "营业收入-主营业外收入");
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                                .orElseThrow(() -> new SupNotFindException(deptCode));
                        headIn.setValue("Currency_", supInfo.getCurrency_());
                    }
                    break;
                case PB:
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1020());
                    headIn.setValue("AccName_", "营业费用-主营业外支出");
                    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                        SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                                .orElseThrow(() -> new SupNotFindException(deptCode));
                        headIn.setValue("Currency_", supInfo.getCurrency_());
                    }
                    break;
                default:
                    headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
                    headIn.setValue("AccName_", "营业费用-未分类");
                    break;
            }
        }
        headIn.setValue("Remark_", remark);
        // 单身
        double oriAmount = 0;
        // Lines are renumbered from 1 in file order by recNo, Final_ is cleared, and their amounts
        // are summed into the head; 30 and 20.5 give OriAmount_ 50.5.
        data.first();
        while (data.fetch()) {
            body.append().copyRecord(data.current());
            body.setValue("It_", body.recNo());
            body.setValue("Final_", false);
            oriAmount += body.getDouble("OriAmount_");
            body.post();
        }
        headIn.setValue("OriAmount_", oriAmount);

        ServiceSign svr1 = FinanceServices.TAppTranFY.append.callLocal(this, body);
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        } else {
            new UIText(form).setText(String.format("<p>导入成功！单号为:%s</p>", svr1.dataOut().head().getString("TBNo_")));
        }
    }

    /**
     * Checks that a group's counterparty matches. RA/RB need an existing customer with the same
     * short name. Retail customers, SalesMode_ 1, need a card that exists under that customer and
     * whose Status_ is not 2; other customers must have no card number. Every other type needs an
     * existing supplier with the same short name.
     */
    private void checkData(DataSet data) throws WorkingException {
        DataRow head = data.head();
        String tb = head.getString("TB_");
        String deptCode = head.getString("DeptCode_");
        String deptName = head.getString("DeptName_");
        String cardNo = head.getString("CardNo_");
        if (tb.equals(TBType.RA.name()) || tb.equals(TBType.RB.name())) {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // get returns an Optional, so a missing code becomes null here and is reported by the
            // check below rather than thrown by the lookup.
            CusInfoEntity cus = cusList.get(deptCode).orElse(null);
            if (cus == null) {
                throw new WorkingException(String.format("对象代码：%s 不存在请核查！", deptCode));
            }
            if (!cus.getShortName_().equals(deptName)) {
                throw new WorkingException(String.format("对象简称：%s 和系统中的客户简称：%s 不一致，不允许导入！",
                        deptName, cus.getShortName_()));
            }
            if (cus.getSalesMode_() == 1) {
                if (!head.hasValue("CardNo_")) {
                    throw new WorkingException(String.format("客户 %s 为零售客户，会员卡号不允许为空！",
                            cus.getShortName_()));
                }
                ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this,
                        DataRow.of("Code_", cardNo, "CusCode_", deptCode));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                if (svr.dataOut().eof()) {
                    throw new WorkingException(String.format("客户 %s 下不存在 %s 会员卡号请核查！", deptName, cardNo));
                }
                if (svr.dataOut().getInt("Status_") == 2) {
                    throw new WorkingException(String.format("会员卡 %s 为停用状态！", cardNo));
                }
            } else {
                if (!"".equals(cardNo)) {
                    throw new WorkingException(String.format("客户 %s 为批发客户，不允许存在会员卡号！",
                            cus.getShortName_()));
                }
            }
        } else {
            SupInfoEntity sup = EntityQuery.findOne(this, SupInfoEntity.class, deptCode)
                    .orElseThrow(() -> new WorkingException(String.format("对象代码：%s 不存在请核查！", deptCode)));
            if (!sup.getShortName_().equals(deptName)) {
                throw new WorkingException(String.format("对象简称：%s 和系统中的供应商简称：%s 不一致，不允许导入！",
                        deptName, sup.getShortName_()));
            }
        }
    }

    /**
     * Downloads at most ten enabled customers with SalesMode_ 1 and maps each to its code and
     * short name for the customer-group links. A failed call throws.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("SalesMode_",
                1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    /**
     * Replaces the five HTML-special characters with entities and maps null to ""; for example
     * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 单据名称
    String getTFormName() {
        String[] name = this.getClass().getName().split("\\.");
        return name[name.length - 1];
    }

    // 取得单别
    public abstract String getTB();

    // 单据抬头
    public abstract String getMenuName();

    // 收款对象标签
    public abstract String getObjLabel();

    // 日期标签
    public abstract String getDateLabel();

    // 预定日期
    public abstract String getDueDateLabel();

    // 业务人员标签
    public abstract String getSaleLabel();

    /**
     * appendStep1 uses this value both as the buffer key and as the redirect target, so the lookup
     * page reads its settings from the buffer named after itself.
     */
    public abstract String getBaseInfo(); // 获取资料界面路径

    /**
     * appendHead wraps this name in a ServiceSign, calls it with Code_, and reads Code_ back from
     * the result.
     */
    public abstract String getBaseService(); // 获取资料下载接口

    public abstract String getFuncDialog();

    // 发送打印
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmSendPrint"})) {
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", getRequest().getParameter("tb"));

            buff.setValue("tableName", "APDeptH");
            buff.setValue("lastUrl", String.format("TFrmPaid%s.modify", getRequest().getParameter("tb")));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", getRequest().getParameter("tbNo"));
            params.put("tb", getRequest().getParameter("tb"));
            params.put("status", getRequest().getParameter("status"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 表格自定义
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        switch (TBType.of(this.getTB())) {
            case RA:
            case RB:
                page.addMenuPath("TFrmPaidRA", "应收调整单");
                break;
            case PA:
            case PB:
                page.addMenuPath("TFrmPaidPA", "应付调整单");
                break;
        }
        String url = String.format("TFrmPaid%s", getTB());
        page.setOwnerPage(url);
        page.setAction(String.format("TFrmPaid%s.setExecuteCustomGrid", getTB()));
        page.call();
        return page;
    }

    // 上传文件界面
    public IPage uploadFile() {
        String status = getRequest().getParameter("status");
        boolean isAR = TBType.RA.name().equals(getTB()) || TBType.RB.name().equals(getTB());
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath(isAR ? "FrmARManage" : "FrmAPManage",  isAR ? "应收管理" : "应付管理");
        build.addMenuPath(getTFormName(), isAR ? "应收调整单" : "应付调整单");
        build.addMenuPath(getTFormName() + ".modify", (Integer.parseInt(status) == TBStatusEnum.未生效.ordinal() ? "修改" : "查看") + getMenuName());
        build.setFormId(getTFormName());
        build.isNewStatusEnum();
        return build.execute();
    }

    // 上传文件
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId(getTFormName());
        build.isNewStatusEnum();
        return build.upload();
    }

    // 删除文件
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId(getTFormName());
        build.isNewStatusEnum();
        return build.deleteFile();
    }

    // 导入客诉单
    public IPage importKS() {
        String cusCode = getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), String.format("SelectTranKS")})) {
            // 默认参数
            buff.setValue("cusCode", cusCode);
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.折价);
            buff.setValue("tb", TBType.RB.name());
            // 当前界面说明
            buff.setValue("selectTitle", "导入客诉单");
            // 导入后返回上一来源页
            buff.setValue("proirPage", "TFrmPaidRB.modify");
        }
        return new RedirectPage(this, "SelectTranKS");
    }

    /**
     * Turns a picked complaint into an RB line. It loads the complaint, finds its part in the
     * source sales order, appends a line with that order line's amount, saves through PaidRecord,
     * then marks the complaint handled with the RB number. Each outcome, exceptions included, is
     * written as JSON with msg; success also adds the line count and a rebuilt menu.
     */
    public void ksAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (PaidRecord obj = new PaidRecord(this, this.getTB())) {
            // 将客诉单折价金额加入应收减少单明细
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmPaidRB.modify"})) {
                String tbNo_KS = getRequest().getParameter("tbNo");
                // The RB number comes from the TFrmPaidRB.modify buffer whatever getTB returns,
                // while PaidRecord is opened with getTB().
                String tbNo_RB = buff.getString("tbNo");
                // 下载客诉单
                DataSet dsKS = CrmServices.SvrTranKS.download.callLocal(this, DataRow.of("tb_no_", tbNo_KS)).getDataOutElseThrow();
                // 获取调整单单身资料
                DataSet dsRB = obj.open(tbNo_RB);
                String partCode = dsKS.head().getString("part_code_");
                String doNo = dsKS.head().getString("src_no_");
                StringBuilder msg = new StringBuilder();

                DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", doNo)).getDataOutElseThrow();
                // locate stops at the first order line with the part code, so only that line's
                // OriAmount_ is used if the part appears more than once.
                if (dataOut.locate("PartCode_", partCode)) {
                    // 增加调整单明细
                    dsRB.append();
                    dsRB.setValue("Subject_", String.format("销售单：%s，商品：%s 出现问题，折价处理", doNo, partCode));
                    dsRB.setValue("OriAmount_", dataOut.getDouble("OriAmount_"));
                    dsRB.setValue("Remark_", String.format("客诉单：%s 导入", tbNo_KS));
                    dsRB.setValue("Final_", 0);
                } else {
                    msg.append(String.format("销售单：%s 中找不到商品：%s", doNo, partCode));
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The complaint is marked handled only after the voucher save succeeds. If marking
                // it fails, the new RB line is already saved.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                } else {
                    // 修改客诉单状态
                    ServiceSign svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this, DataRow.of("tb_no_", tbNo_KS, "handle_status_",
                            CustomerComplaintHEntity.HandleStatusEnum.已处理, "do_no_", tbNo_RB));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    } else {
                        ShoppingImpl shoppingImpl = Application.getBean(this, ShoppingImpl.class);
                        // Records the new line count against the RB number through ShoppingImpl.
                        shoppingImpl.write((ITBConfig) (Object) TBType.OD, tbNo_RB, dsRB.size());
                    }
                    map.put("msg", "添加成功!");
                    map.put("num", dsRB.size());
                    map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                    getResponse().getWriter().print(new Gson().toJson(map));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }


}
