/*
 * Builds the subsidiary-ledger report page. A request may carry a single account code, with an
 * optional month, voucher date and flags; these are turned into a one-account query over a month
 * range. The query is written into the per-user buffer record keyed "FrmSubsidiaryLedger", which
 * all three page variants share. execute hands the query row to a React view. execute_phone and
 * execute1 instead render a server-side search form, call the ledger search service on submit or
 * paging, and build a result grid with export and print links. Both links carry the service id and
 * export key from that call, which export and sendPrint then pass on.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.AuiConfig;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIVersionReact;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The form is listed under the management-report group as a submenu of FrmAccBookAll, and opening
 * it requires the acc.data.report2 permission.
 */
@Webform(module = "TAcc", name = "科目明细账", group = MenuGroupEnum.管理报表)
@Description("明细账也称明细分类账,是按明细分类账户开设的、用来分类登记某类经济业务详细情况、提供明细核算资料的账簿")
@Submenu(order = 11, parent = "FrmAccBookAll", subname = "明细帐")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-12-06")
public class FrmSubsidiaryLedger extends CustomForm {

    /**
     * Default entry point. It fills two rows from the request: the shared buffer record, so the
     * server-side forms later open with the same values, and a fresh dataIn, which is what the
     * React view actually receives.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("科目明细账");

        UISheetUrl exportSection = new UISheetUrl(toolbar);
        // The export entry has a href that performs no navigation, so it is reached only through
        // its id "download".
        exportSection.addUrl().setName("导出到XLS").setSite("javascript: void(0);").setId("download");

        // The buffer is keyed by user code plus form name, the same key used by execute_phone and
        // execute1. That shared key is what lets a drill-down here prefill those forms.
        // try-with-resources closes the buffer when the block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSubsidiaryLedger")) {
            DataRow dataBuff = buff.getRecord();
            DataRow dataIn = new DataRow();
            String code = getRequest().getParameter("Code_");
            String name = getRequest().getParameter("Name_");
            String tbDate = getRequest().getParameter("TBDate_");
            // 是否辅助核算
            String isObj = getRequest().getParameter("IsObj");
            // 是否包含未过账凭证
            String isPosting = getRequest().getParameter("IsPosting");
            // Parameters are applied only when Code_ is present. Each value is written to both
            // rows so the saved record and the React input stay identical.
            if (!Utils.isEmpty(code)) {
                if (!Utils.isEmpty(getRequest().getParameter("YM_"))) {
                    dataBuff.setValue("StartYM_", getRequest().getParameter("YM_"));
                    dataBuff.setValue("EndYM_", getRequest().getParameter("YM_"));
                    dataIn.setValue("StartYM_", getRequest().getParameter("YM_"));
                    dataIn.setValue("EndYM_", getRequest().getParameter("YM_"));
                }
                // Order sets precedence: YM_ fills both ends first, then StartYM_ and EndYM_ each
                // replace one end, and TBDate_ last replaces both. Example: YM_=A and EndYM_=B
                // with no TBDate_ gives the range A..B.
                if (!Utils.isEmpty(getRequest().getParameter("StartYM_"))) {
                    dataBuff.setValue("StartYM_", getRequest().getParameter("StartYM_"));
                    dataIn.setValue("StartYM_", getRequest().getParameter("StartYM_"));
                }
                if (!Utils.isEmpty(getRequest().getParameter("EndYM_"))) {
                    dataBuff.setValue("EndYM_", getRequest().getParameter("EndYM_"));
                    dataIn.setValue("EndYM_", getRequest().getParameter("EndYM_"));
                }
                // 指定凭证日期时按该日期所在年月查询
                if (!Utils.isEmpty(tbDate)) {
                    // A new Datetime is built from TBDate_ for each of the four writes, and each
                    // one takes that date's year-month.
                    dataBuff.setValue("StartYM_", new Datetime(tbDate).getYearMonth());
                    dataBuff.setValue("EndYM_", new Datetime(tbDate).getYearMonth());
                    dataIn.setValue("StartYM_", new Datetime(tbDate).getYearMonth());
                    dataIn.setValue("EndYM_", new Datetime(tbDate).getYearMonth());
                }
                if (!Utils.isEmpty(isObj)) {
                    dataBuff.setValue("IsObj", isObj);
                    dataIn.setValue("IsObj", isObj);
                }
                if (!Utils.isEmpty(isPosting)) {
                    dataBuff.setValue("IsPosting", isPosting);
                    dataIn.setValue("IsPosting", isPosting);
                }
                // Equal start and end codes narrow the query to exactly the requested account.
                // Both display names become code, a space, then name, for example Code_=1001 with
                // Name_=Cash gives "1001 Cash".
                dataBuff.setValue("StartCode_", code);
                dataBuff.setValue("EndCode_", code);
                dataBuff.setValue("accountName", code + " " + name);
                dataBuff.setValue("endAccountName", code + " " + name);
                dataIn.setValue("StartCode_", code);
                dataIn.setValue("EndCode_", code);
                dataIn.setValue("accountName", code + " " + name);
                dataIn.setValue("endAccountName", code + " " + name);
            }
            // With no code, only dataIn is reset to the current month at both ends. The buffer
            // record keeps whatever range was saved earlier.
            if (Utils.isEmpty(code)) {
                dataIn.setValue("StartYM_", new FastDate().getYearMonth());
                dataIn.setValue("EndYM_", new FastDate().getYearMonth());
            }
            // The React view is mounted into the page content under the id "fullContent", with
            // dataIn as its input row.
            UIVersionReact react = new UIVersionReact(jspPage.getContent(), "fullContent");
            react.addReact(AuiConfig.FrmSubsidiaryLedger, dataIn);
        }
        return jspPage;
    }

    /**
     * Phone variant of the same report, built on a VuiForm. Unlike execute, it ignores StartYM_,
     * EndYM_ and IsPosting request parameters during the drill-down step, and it runs the query
     * itself.
     */
    public IPage execute_phone() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("科目明细账");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSubsidiaryLedger");
             // buff1 读取 FrmGeneralIedger 缓存的查询月份
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmGeneralIedger")) {
            // The form posts back to this page and is bound to the shared buffer. Its row starts
            // empty and is replaced by the buffer record only when a code is supplied.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmSubsidiaryLedger");
            search.buffer(buff);
            search.dataRow(new DataRow()).strict(false);

            String code = getRequest().getParameter("Code_");
            String name = getRequest().getParameter("Name_");
            String tbDate = getRequest().getParameter("TBDate_");
            String isObj = getRequest().getParameter("IsObj");
            if (!Utils.isEmpty(code)) {
                DataRow dataBuff = buff.getRecord();
                DataRow dataBuff1 = buff1.getRecord();
                // Without YM_, the month is taken from the YM_ field of the other form's buffer
                // record. TBDate_, applied next, still overrides either source.
                if (Utils.isEmpty(getRequest().getParameter("YM_"))) {
                    dataBuff.setValue("StartYM_", dataBuff1.getString("YM_"));
                    dataBuff.setValue("EndYM_", dataBuff1.getString("YM_"));
                } else {
                    dataBuff.setValue("StartYM_", getRequest().getParameter("YM_"));
                    dataBuff.setValue("EndYM_", getRequest().getParameter("YM_"));
                }
                // 指定凭证日期时按该日期所在年月查询
                if (!Utils.isEmpty(tbDate)) {
                    dataBuff.setValue("StartYM_", new Datetime(tbDate).getYearMonth());
                    dataBuff.setValue("EndYM_", new Datetime(tbDate).getYearMonth());
                }
                if (!Utils.isEmpty(isObj)) {
                    // IsObj is stored as a boolean: "true" in any letter case gives true, and any
                    // other non-empty text gives false.
                    dataBuff.setValue("IsObj", Boolean.parseBoolean(isObj));
                }
                dataBuff.setValue("StartCode_", code);
                dataBuff.setValue("EndCode_", code);
                dataBuff.setValue("accountName", code + " " + name);
                dataBuff.setValue("endAccountName", code + " " + name);
                search.dataRow(dataBuff);
            }

            // The blocks after the end month get this enum's ordinal as their display setting,
            // while the end-month block is given 0 explicitly.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 自定义查询过滤搜索
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDatetime("起始年月", "StartYM_").setKind(DatetimeKindEnum.YearMonth).required(true)));
            search.addBlock(formStyle.getDatetime("结束年月", "EndYM_").setKind(DatetimeKindEnum.YearMonth).required(true)).display(0);
            // With no code, the current month overwrites both month fields of whatever row the
            // form holds.
            if (Utils.isEmpty(code)) {
                search.dataRow().setValue("StartYM_", new FastDate().getYearMonth());
                search.dataRow().setValue("EndYM_", new FastDate().getYearMonth());
            }
            // Each account block stores the picked code in its code field and the text in its name
            // field. These are the same accountName and endAccountName keys filled during
            // drill-down.
            search.addBlock(formStyle.getCodeName("起始科目", "StartCode_", DialogConfig.showAccountWindowDialog()).field("StartCode_,accountName")).display(display);
            search.addBlock(formStyle.getCodeName("结束科目", "EndCode_", DialogConfig.showAccountWindowDialog()).field("EndCode_,endAccountName")).display(display);
            search.addBlock(formStyle.getBoolean("包含未过账凭证", "IsPosting")).display(display);
            search.addBlock(formStyle.getBoolean("辅助核算", "IsObj")).display(display);

            // Saved form configuration is loaded after all blocks exist, so it can apply to every
            // one of them.
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // A plain first visit, with neither submit nor pageno, shows only the form and skips
            // the service call. The pageno check keeps paging requests querying even though they
            // carry no submit.
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageno)) {
                return jspPage;
            }
            // The whole form row is sent as the search input. On failure the service message is
            // shown and no grid or export links are added.
            ServiceSign svr = FinanceServices.SvrSubsidiaryLedger.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField i1 = new ItField(grid);
            StringField s1 = new StringField(grid, "日期", "TBDate_", 4);
            StringField s0 = new StringField(grid, "科目代码", "Code_", 4);
            StringField codeName = new StringField(grid, "科目名称", "CodeName_", 8);
            StringField s2 = new StringField(grid, "凭证单号", "TBNo_", 4);
            s2.setAlign("center");
            // The voucher number links to the voucher editor with "-1" appended, for example TBNo_
            // AB001 gives tbNo=AB001-1, and opens it in a window named after that page.
            s2.createUrl((record, url) -> {
                url.setSite("TFrmAccBook.modify");
                url.putParam("tbNo", record.getString("TBNo_") + "-1");
                url.setTarget("TFrmAccBook.modify");
            });
            StringField s3 = new StringField(grid, "摘要", "Desc_", 8);
            DoubleField b1 = new DoubleField(grid, "借方", "DrAmount_", 4);
            DoubleField b2 = new DoubleField(grid, "贷方", "CrAmount_", 4);
            StringField s4 = new StringField(grid, "方向", "DrCr_", 2);
            DoubleField b3 = new DoubleField(grid, "余额", "Amount_", 4);

            // The export and print links reuse this call's service id and export key, so they work
            // on the result just produced rather than on a new query.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmSubsidiaryLedger.export").setName("导出到Excel").putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption("打印报表");
            UrlRecord url3 = section3.addUrl();
            url3.setName("打印明细账");
            url3.setSite("FrmSubsidiaryLedger.sendPrint");
            url3.putParam("service", svr.id());
            url3.putParam("key", svr.getExportKey());

            // Only phone clients get this explicit six-line card layout, pairing related columns.
            // Other clients keep the default layout built from the field order above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(i1, s4);
                grid.addLine().addItem(s0, codeName).setTable(true);
                grid.addLine().addItem(s1, s2).setTable(true);
                grid.addLine().addItem(s3).setTable(true);
                grid.addLine().addItem(b1, b2).setTable(true);
                grid.addLine().addItem(b3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Variant of the same flow built on UIFormHorizontal fields. Months are picked from a
     * year-month dialog, the account fields are read-only so they can be filled only through the
     * account dialog, and an explicit query button submits the form.
     */
    public IPage execute1() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("科目明细账");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSubsidiaryLedger");
             // buff1 读取 FrmGeneralIedger 缓存的查询月份
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmGeneralIedger")) {
            // createSearch binds the form to the shared buffer. setRecord further down swaps in
            // the drill-down record when a code is given.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSubsidiaryLedger");
            String code = getRequest().getParameter("Code_");
            String name = getRequest().getParameter("Name_");
            String tbDate = getRequest().getParameter("TBDate_");
            String isObj = getRequest().getParameter("IsObj");
            if (!Utils.isEmpty(code)) {
                DataRow dataBuff = buff.getRecord();
                DataRow dataBuff1 = buff1.getRecord();
                // Month source and precedence match execute_phone: request YM_, otherwise the
                // other form's buffered YM_, then TBDate_ overrides both.
                if (Utils.isEmpty(getRequest().getParameter("YM_"))) {
                    dataBuff.setValue("StartYM_", dataBuff1.getString("YM_"));
                    dataBuff.setValue("EndYM_", dataBuff1.getString("YM_"));
                } else {
                    dataBuff.setValue("StartYM_", getRequest().getParameter("YM_"));
                    dataBuff.setValue("EndYM_", getRequest().getParameter("YM_"));
                }
                // 指定凭证日期时按该日期所在年月查询
                if (!Utils.isEmpty(tbDate)) {
                    dataBuff.setValue("StartYM_", new Datetime(tbDate).getYearMonth());
                    dataBuff.setValue("EndYM_", new Datetime(tbDate).getYearMonth());
                }
                if (!Utils.isEmpty(isObj)) {
                    dataBuff.setValue("IsObj", Boolean.parseBoolean(isObj));
                }
                dataBuff.setValue("StartCode_", code);
                dataBuff.setValue("EndCode_", code);
                dataBuff.setValue("accountName", code + " " + name);
                dataBuff.setValue("endAccountName", code + " " + name);
                search.setRecord(dataBuff);
            }
            StringField startYM = new StringField(search, "起始年月", "StartYM_");
            startYM.setDialog(DialogConfig.showYMDialog());
            StringField endYM = new StringField(search, "结束年月", "EndYM_");
            endYM.setDialog(DialogConfig.showYMDialog());
            // The current-month default is applied after the month fields exist, because it writes
            // through their field names.
            if (Utils.isEmpty(code)) {
                search.current().setValue(startYM.getField(), new FastDate().getYearMonth());
                search.current().setValue(endYM.getField(), new FastDate().getYearMonth());
            }
            CodeNameField startAccCode = new CodeNameField(search, "起始科目", "StartCode_");
            startAccCode.setNameField("accountName");
            startAccCode.setDialog("showAccountWindowDialog");
            startAccCode.setReadonly(true);

            CodeNameField endAccCode = new CodeNameField(search, "结束科目", "EndCode_");
            endAccCode.setNameField("endAccountName");
            endAccCode.setDialog("showAccountWindowDialog");
            endAccCode.setReadonly(true);

            new BooleanField(search, "包含未过账凭证", "IsPosting");
            new BooleanField(search, "辅助核算", "IsObj");

            // The button's name "submit" is what makes the submit check further down pass after a
            // click.
            new ButtonField(search.getButtons(), "查询", "submit", "submit");

            // The form values are read from the request into search.current() before that row is
            // used as the service input.
            search.readAll();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageno)) {
                return jspPage;
            }
            // On failure the page shows the service message and returns without a grid.
            ServiceSign svr = FinanceServices.SvrSubsidiaryLedger.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField i1 = new ItField(grid);
            StringField s1 = new StringField(grid, "日期", "TBDate_", 4);
            StringField s0 = new StringField(grid, "科目代码", "Code_", 4);
            StringField codeName = new StringField(grid, "科目名称", "CodeName_", 8);
            StringField s2 = new StringField(grid, "凭证单号", "TBNo_", 4);
            s2.setAlign("center");
            // The voucher link is built the same way as in execute_phone: TBNo_ with "-1"
            // appended, opened in the editor's named window.
            s2.createUrl((record, url) -> {
                url.setSite("TFrmAccBook.modify");
                url.putParam("tbNo", record.getString("TBNo_") + "-1");
                url.setTarget("TFrmAccBook.modify");
            });
            StringField s3 = new StringField(grid, "摘要", "Desc_", 8);
            DoubleField b1 = new DoubleField(grid, "借方", "DrAmount_", 4);
            DoubleField b2 = new DoubleField(grid, "贷方", "CrAmount_", 4);
            StringField s4 = new StringField(grid, "方向", "DrCr_", 2);
            DoubleField b3 = new DoubleField(grid, "余额", "Amount_", 4);

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("FrmSubsidiaryLedger.export").setName("导出到Excel").putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption("打印报表");
            UrlRecord url3 = section3.addUrl();
            url3.setName("打印明细账");
            url3.setSite("FrmSubsidiaryLedger.sendPrint");
            url3.putParam("service", svr.id());
            url3.putParam("key", svr.getExportKey());

            // The phone-only line layout matches execute_phone. On other clients the grid keeps
            // its default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(i1, s4);
                grid.addLine().addItem(s0, codeName).setTable(true);
                grid.addLine().addItem(s1, s2).setTable(true);
                grid.addLine().addItem(s3).setTable(true);
                grid.addLine().addItem(b1, b2).setTable(true);
                grid.addLine().addItem(b3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue under this form's name, naming this class's export
     * function. The request reaching it comes from the export link, which carries the service id
     * and export key.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSubsidiaryLedger", "FrmSubsidiaryLedger.export");
    }

    /**
     * 将打印参数存入缓存后跳转到打印页面
     */
    public IPage sendPrint() {
        // The FrmSendPrint buffer is filled for that page: the print class, the page to return to,
        // and the query's service id and export key. The request parameter "key" is stored under
        // the name "exportKey".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buff.setValue("printClassName", "TRptSubsidiaryLedger");
            buff.setValue("lastUrl", "FrmSubsidiaryLedger");
            buff.setValue("service", getRequest().getParameter("service"));
            buff.setValue("exportKey", getRequest().getParameter("key"));
        }
        // Redirection happens after the try block, so the buffer has already been closed by the
        // time FrmSendPrint is reached.
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Function codes are dispatched through the base class's default handling, with nothing
     * handled specially here.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
