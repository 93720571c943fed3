/*
 * Serves the web pages and request handlers for listing, creating, editing, printing and changing
 * the status of accounting vouchers. execute shows the filtered list and stores each row's TBNo_
 * and It_ as JSON under "searchData" in the per-user buffer named "TFrmAccBook". modify reads that
 * list for previous and next links, and appendHead adds each new voucher to it. Handlers that
 * redirect back to the list leave a one-time text under "msg" in that buffer, and execute shows it
 * and then clears it. modify, saveData, appendBody, deleteBody and sourceRecords all read the
 * current voucher number from "tbNo" in the "TFrmAccBook.modify" buffer.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceExport;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.AccGeneralInitYearMonth;
import site.obvoro.common.admin.options.corp.EnableMonthAccNo;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableRestaurantDate;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.AuiConfig;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Aclockedset;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.finance.AccBookRecord;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.TAccType;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIVersionReact;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.finance.accounting.reports.TranACReport;

/**
 * Registered as a web form under the acc.data.input permission. Prototype scope gives each lookup
 * a fresh instance, so request data held by the form is not shared between requests.
 */
@Webform(module = "TAcc", name = "录入会计凭证", group = MenuGroupEnum.日常操作)
@Permission("acc.data.input")
@Component
@Scope("prototype")
@LastModified(main = "王建国", name = "赵晓明", date = "2024-04-03")
public class TFrmAccBook extends CustomForm {

    /**
     * Lifetime in seconds (60 * 60 * 2 = 7200) of the remembered voucher date that appendHead
     * writes to Redis and execute reads back.
     */
    private static final int TIMEOUT_2_HOUR = 60 * 60 * 2;

    /**
     * Builds the voucher list page: search form, result grid or cards, footer buttons for adding
     * and batch status changes, export and batch print links. It returns early with only a message
     * if either finance service call fails.
     */
    @Override
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("会计凭证录入");
        UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "acc.data.input");

        // The buffer is keyed by user code and form name, and it closes at the end of the try
        // block. Entries such as "searchData", "msg" and "tbNameMap" written here are later read
        // by other handlers of this class.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            // Runs these page script functions on load; they come from the script file added just
            // below.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            jspPage.addScriptFile("js/ledger/ac/TFrmAccBook_modify.js");
            DataRow current = new DataRow();
            // Defaults to today, unless the restaurant date option is on, in which case that
            // option's date is used as the base for the month range and the new-voucher date box.
            FastDate fastDate = new FastDate();
            if (EnableRestaurantDate.isOn(this)) {
                fastDate = EnableRestaurantDate.getRestaurantDate(this);
            }
            // Defaults are written before readAll, so submitted values can replace them. The date
            // range covers the base date's whole month, and MaxRecord_ caps the result at 500
            // rows.
            current.setValue("TBDate_From", fastDate.toMonthBof());
            current.setValue("TBDate_To", fastDate.toMonthEof().getDate());
            current.setValue("Status_", "-2");
            current.setValue("MaxRecord_", 500);
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(TFrmAccBook.class.getSimpleName());
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);

            // Phones keep optional filters hidden by default and use the mobile template. Other
            // clients let the user choose which filters show and use the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(TFrmAccBook.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(TFrmAccBook.class.getSimpleName() + "_execute_search_pc");
            }
            // 默认样式，默认转换数据
            SsrFormStyleDefault style = search.defaultStyle();

            // Search button block that pairs the voucher number input with the MaxRecord_ limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("凭证单号", "TBNo_"), "MaxRecord_"));
            // The date range is always shown, must be filled, and must match yyyy-mm-dd.
            search.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(ViewDisplay.强制显示.ordinal());
            // The maker filter and its user picker appear only when the ShowAllCus user option is
            // on.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            }
            // Type drop-down: "*" stands for all types, and each code from download_AccTB is then
            // added with its display name from getTBName.
            FormStringField tbMap = style.getString("单别", "TB_");
            tbMap.toMap("*", "全部单别");
            ServiceSign svr1 = FinanceServices.TAppAccBook.download_AccTB.callLocal(this);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet tbType = svr1.dataOut();
            // Rewinds the cursor so the fetch loop starts at the first type row.
            tbType.first();
            while (tbType.fetch()) {
                tbMap.toMap(tbType.getString("TB_"), getTBName(buff, tbType.getString("TB_")));
            }
            search.addBlock(tbMap).display(display);
            search.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap));
            search.addBlock(style.getString("摘要", "Desc_")).display(display);

            // Column and field configuration is loaded before the request values are read into
            // current.
            search.loadConfig(this);
            // 自动赋值到dataRow中
            search.readAll(getRequest(), "submit");

            // 数据列表
            ServiceSign svr2 = FinanceServices.TAppAccBook.search_AccBook_Detail.callLocal(this, current);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();

            // Keeps only TBNo_ and It_ for each result row. modify looks the open voucher up in
            // this list to build its previous and next links.
            DataSet searchData = new DataSet();
            while (dataOut.fetch()) {
                searchData.append();
                searchData.copyRecord(dataOut.current(), "TBNo_", "It_");
            }
            // The copy loop left the cursor past the last row, so it is rewound before the grid or
            // chunk renders dataOut.
            dataOut.first();
            buff.setValue("searchData", searchData.json());

            UIForm form = new UIForm(jspPage.getContent());
            // The id "form2" is passed to the batch status scripts below. The check-all target
            // "items" matches the checkbox name in the grid's select column.
            form.setId("form2");
            footer.setCheckAllTargetId("items");
            // Phones get one card per voucher built from stacked blocks; other clients get a
            // configurable grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                // The link lambda reads dataOut's current row at render time. Its tbNo parameter
                // joins number and sequence with a hyphen, for example TBNo_ "AC1" and It_ 2 give
                // "AC1-2", the form updatStatus and sourceRecords split on "-".
                block1.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                    return url.getUrl();
                }));


                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowString2("凭证日期", "TBDate_"));
                block2.slot1(style1.getRowString2("单序", "It_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style1.getRowString2("摘要", "Desc_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style1.getRowString2("借方金额合计", "DrAmount_"));
                block4.slot1(style1.getRowString2("贷方金额合计", "CrAmount_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("制单人", "AppName"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(style1.getRowString2("备注", "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(form);
                grid.dataSet(dataOut);
                grid.templateId(getClass().getSimpleName() + "_execute_grid_pc");

                SsrGridStyleDefault style1 = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();

                // 选择列
                grid.addBlock(style2.getCustomString("选择", "select", () -> {
                    // Checkbox value joins TBNo_, It_ and Status_ with backticks, for example
                    // "AC1`2`0". sendPrintList and updateStatusAll split it on "`" and read
                    // positions 0, 1 and 2.
                    return String.format("<span><input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/></span>",
                            dataOut.getString("TBNo_"),
                            dataOut.getString("It_"),
                            dataOut.getString("Status_")
                    );
                }, 2));
                grid.addBlock(style1.getIt());
                grid.addBlock(style1.getDate("凭证日期", "TBDate_"));
                grid.addBlock(style2.getTBNoNew(dataOut, "凭证单号", "TBNo_", "Status_", 8, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                    return url.getUrl();
                }));
                grid.addBlock(style1.getString("单序", "It_", 2));
                grid.addBlock(style1.getString("摘要", "Desc_", 10));
                grid.addBlock(style1.getString("借方金额合计", "DrAmount_", 6).align(AlginEnum.right));
                grid.addBlock(style1.getString("贷方金额合计", "CrAmount_", 6).align(AlginEnum.right));
                grid.addBlock(style1.getString("制单人", "AppName", 3));
                grid.addBlock(style1.getString("备注", "Remark_", 10));

                // 加载列配置
                grid.loadConfig(this);
            }

            // Buttons for adding vouchers and changing status appear only for users with append
            // rights.
            if (ps.isAppend()) {
                // With per-month voucher numbering on, the date is checked by validateAcDate
                // before reaching appendHead; otherwise appendAC goes there directly.
                footer.addButton("新增凭证", EnableMonthAccNo.isOn(this) ? "javascript:validateAcDate('TFrmAccBook.appendHead')" : "javascript:appendAC('TFrmAccBook.appendHead')");

                // Batch buttons depend on the status filter: listing only 未生效 vouchers offers
                // batch effect to 已生效, and listing only 已生效 offers batch revoke to 未生效. Any other
                // filter value shows neither. The target status goes as its ordinal text.
                String status = current.getString("Status_");
                if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                    footer.addButton("批量生效", String.format("javascript:batchUpdateStatusAll('%s', '%d', 'TFrmAccBook.updateStatusAll');", form.getId(), TBStatusEnum.已生效.ordinal()));
                } else if (String.valueOf(TBStatusEnum.已生效.ordinal()).equals(status)) {
                    footer.addButton("批量撤销", String.format("javascript:batchUpdateStatusAll('%s', '%d', 'TFrmAccBook.updateStatusAll');", form.getId(), TBStatusEnum.未生效.ordinal()));
                }

                // The YearMonth box feeds the date of a new voucher; appendHead reads a parameter
                // of that name.
                UIDiv div = new UIDiv(footer);
                UIText it = new UIText(div).setText("凭证日期：");
                UITextBox textBox = new UITextBox(it);
                textBox.setId("YearMonth");
                textBox.setValue(fastDate.toString());

                // Same key format that appendHead writes. It has no user code, so the remembered
                // date is shared by everyone using this form id in the same corporation until the
                // two-hour expiry.
                String key = String.format("%s-appendHead-%s", this.getId(), this.getCorpNo());
                // 取记忆值
                try (Redis redis = new Redis()) {
                    String value = redis.get(key);
                    // An empty or missing Redis value leaves the box at the base date.
                    if (!Utils.isEmpty(value)) {
                        textBox.setValue(new FastDate(value).toString());
                    }
                }
                textBox.setOnclick(DialogConfig.getDialog(DialogConfig.showDateDialog(), "YearMonth"));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmAccBook");
            // 导出到excel
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            // The export link carries the search service id and its export key, so exportDetail
            // can rerun the same query through the Excel export queue.
            section1.addUrl().setName("导出到Excel").setSite("TFrmAccBook.exportDetail")
                    .putParam("service", svr2.id())
                    .putParam("exportKey", svr2.getExportKey());

            UISheetUrl section3 = new UISheetUrl(jspPage.getToolBar());
            section3.setCaption("打印报表");
            UrlRecord url = section3.addUrl();
            url.setName("批次打印凭证");
            // Batch print sends the checked "items" values to sendPrintList.
            url.setSite("javascript:batchPrint('TFrmAccBook.sendPrintList')");

            // One-time message left by a redirecting handler: shown once, then cleared so a reload
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Queues an Excel export for the service and key placed on the export link by execute.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmAccBook", "TFrmAccBook.exportDetail");
    }

    /**
     * Renders one voucher for editing through a React component. With isAppend=true it renders a
     * new unsaved voucher, either built here or taken from the AppendData JSON parameter,
     * including red reversals of an existing voucher.
     */
    public IPage modify() throws ServiceExecuteException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/ledger/ac/TFrmAccBook_modify.js");
        // ticket=1 copies the voucher named by tbNo into the user's copy ticket; a failure only
        // sets a message and the page still renders.
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), FinanceServices.TAppAccBook.copyTicket.id(), TBType.AC.name(),
                        getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        // buff is this page's own buffer holding "tbNo" and "msg"; buff2 is the list page's
        // buffer, read only for "searchData".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            DataSet dataOut = new DataSet();
            boolean isAppend = false;

            String appednStr = getRequest().getParameter("isAppend");
            // 新增
            if (!Utils.isEmpty(appednStr)) {
                // Only the exact text "true" turns on append mode; an absent or other value leaves
                // it off.
                isAppend = "true".equals(appednStr);
            }

            // ym is an optional date for the new voucher; it is also copied onto the red reversal
            // link.
            String ym = getRequest().getParameter("ym");

            String redCode = getRequest().getParameter("redCode");

            if (isAppend) {
                // 接收新增参数
                String appendData = getRequest().getParameter("AppendData");
                // Without AppendData a default header is built here. With AppendData the JSON is
                // loaded as is and none of these defaults apply.
                if (Utils.isEmpty(appendData)) {
                    DataRow head = dataOut.head();
                    head.setValue("TBDate_", new FastDate());
                    // A given ym wins. Otherwise the date comes from locked general ledger periods
                    // up to the current year-month.
                    if (!Utils.isEmpty(ym)) {
                        head.setValue("TBDate_", new FastDate(ym));
                    } else {
                        EntityMany<Aclockedset> query = EntityMany.open(this, Aclockedset.class,
                                (Consumer<SqlWhere>) sqlWhere -> sqlWhere.lte("YM_", new FastDate().getYearMonth())
                                        .eq("GaccLocked_", true));
                        DataSet acSets = query.dataSet();
                        // No locked period: use the corporation's configured initial accounting
                        // year-month.
                        if (acSets.eof()) {
                            head.setValue("TBDate_", new Datetime(AccGeneralInitYearMonth.getYearMonth(this)).toFastDate());
                        } else {
                            // Each locked row overwrites TBDate_ with the month after its YM_, so
                            // the last row returned decides the date; the result depends on the
                            // query's row order.
                            while (acSets.fetch()) {
                                FastDate TBDate = new Datetime(acSets.getString("YM_")).inc(Datetime.DateType.Month, 1).toFastDate();
                                head.setValue("TBDate_", TBDate);
                            }
                        }
                    }
                    // Red reversal: redCode names an existing voucher in "TBNo-It" form. Its lines
                    // are appended with both amounts negated, so DrAmount_ 100 becomes -100 and
                    // CrAmount_ 0 becomes -0.0.
                    if (!Utils.isEmpty(redCode)) {
                        ServiceSign svr = FinanceServices.TAppAccBook.download.callLocal(this, DataRow.of("TBNo_", redCode));
                        if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                            return jspPage;
                        }
                        dataOut.appendDataSet(svr.dataOut()).records().stream().forEach(item -> {
                            item.setValue("DrAmount_", 0.0 - item.getDouble("DrAmount_"));
                            item.setValue("CrAmount_", 0.0 - item.getDouble("CrAmount_"));
                        });
                        head.setValue("isRed_", true);
                        // LeftTBNo_ keeps the part of redCode before the last hyphen ("AC1-2"
                        // gives "AC1"). redCode must contain a hyphen, since lastIndexOf returns
                        // -1 otherwise and substring throws.
                        head.setValue("LeftTBNo_", redCode.substring(0, redCode.lastIndexOf("-")));
                    }
                    // Header defaults for the unsaved voucher: type AC, sequence 1, status 未生效,
                    // voucher type 记账凭证, not final, and the current user's name as both updater
                    // and maker.
                    head.setValue("TBNo_", TBType.AC.name());
                    head.setValue("TB_", TBType.AC.name());
                    head.setValue("It_", 1);
                    head.setValue("Status_", TBStatusEnum.未生效);
                    head.setValue("Desc_", "");
                    head.setValue("Remark_", "");
                    head.setValue("AccType_", TAccType.记账凭证.ordinal());
                    head.setValue("Final_", false);
                    head.setValue("UpdateName", UserList.getName(getUserCode()));
                    head.setValue("AppName", UserList.getName(getUserCode()));
                } else {
                    dataOut.setJson(appendData);
                }
            }

            UIHeader header = jspPage.getHeader();
            // 浏览记录
            header.addLeftMenu("TFrmAccBook", "会计凭证录入");
            // 操作帮助
            UISheetHelp section1 = new UISheetHelp(jspPage.getToolBar());
            section1.addLine("可修改、查看会计凭证");

            // Voucher number in "TBNo-It" form, read through the page buffer; saveData,
            // appendBody, deleteBody and sourceRecords later read the same "tbNo" entry.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 会计凭证分录
            UIVersionReact react = new UIVersionReact(jspPage.getContent(), "fullContent");
            DataRow reactIn = DataRow.of("tbNo", tbNo);
            // Tells the component whether per-month voucher numbering is on.
            reactIn.setValue("isMonthAccNo", EnableMonthAccNo.isOn(this));
            // 如果是新增情况传递需要新增的凭证主表数据
            if (isAppend) {
                dataOut.head().setValue("isAppend", true);
                reactIn.setValue("data", dataOut.json());
            }
            react.addReact(AuiConfig.TFrmAccBookModify, reactIn);

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            // 新增的情况从前端传入参数
            if (!isAppend) {
                // 服务接口下载
                ServiceSign svr = FinanceServices.TAppAccBook.download.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }
            // head comes from whichever dataset was chosen, so status and the links below reflect
            // the new or the stored voucher.
            DataRow head = dataOut.head();
            TBStatusEnum status = head.getEnum("Status_", TBStatusEnum.class);
            if (status == TBStatusEnum.已生效) {
                header.setPageTitle("内容");
            }
            // Links to add an account or an accounting object carry the download service name and
            // an export key built from dataIn, which holds the current voucher number.
            UISheetUrl section5 = new UISheetUrl(jspPage.getToolBar());
            UrlRecord url4 = section5.addUrl();
            url4.setName("增加会计科目");
            url4.setSite("TFrmAccType2");
            url4.putParam("service", "TAppAccBook.download");
            url4.putParam("key", ServiceExport.build(this, dataIn));
            UrlRecord url5 = section5.addUrl();
            url5.setName("增加对象代码");
            url5.setSite("FrmAccountingObj");
            url5.putParam("service", "TAppAccBook.download");
            url5.putParam("key", ServiceExport.build(this, dataIn));
            // Red reversal is offered only for 已生效 vouchers that are not themselves reversals,
            // meaning no LeftTBNo_ and isRed_ false. The link reenters modify in append mode with
            // redCode set to this voucher's number.
            if (status == TBStatusEnum.已生效 && !dataOut.head().hasValue("LeftTBNo_") && !dataOut.head().getBoolean("isRed_")) {
                UrlRecord url6 = section5.addUrl();
                url6.setName("红字冲销");
                url6.setSite("TFrmAccBook.modify");
                url6.putParam("ym", ym);
                url6.putParam("isAppend", "true");
                url6.putParam("redCode", tbNo);
            }
            // 页面跳转
            DataSet seachDataSet = new DataSet();
            seachDataSet.setJson(buff2.getString("searchData"));
            UISheetUrl section4 = new UISheetUrl(jspPage.getToolBar());
            if (seachDataSet.locate("TBNo_;It_", head.getString("TBNo_"), head.getInt("It_"))) {
                int recNo = seachDataSet.recNo();
                // The previous link needs a non-zero record number and a successful prior().
                if (recNo != 0 && seachDataSet.prior()) {
                    section4.addUrl().setName("上一笔").setSite("TFrmAccBook.modify")
                            .putParam("tbNo", seachDataSet.getString("TBNo_") + "-" + seachDataSet.getString("It_"));
                }
                // prior() moved the cursor, so the found position is restored before stepping to
                // the next row.
                seachDataSet.setRecNo(recNo);
                if (seachDataSet.next() && !seachDataSet.eof()) {
                    section4.addUrl().setName("下一笔").setSite("TFrmAccBook.modify")
                            .putParam("tbNo", seachDataSet.getString("TBNo_") + "-" + seachDataSet.getString("It_"));
                }
            }
            section4.setCaption("页面跳转");
            // 底部汇总
            UISheetLine section2 = new UISheetLine(jspPage.getToolBar());
            // Totals start at zero, and their ids let page scripts address them.
            new StrongItem(section2).setName("借方汇总").setValue(0.0).setId("totalDR");
            new StrongItem(section2).setName("贷方汇总").setValue(0.0).setId("totalCR");
            new StrongItem(section2).setName("数量").setValue(0.0).setId("accNumber");
            new StrongItem(section2).setName("单价").setValue(0.0).setId("accUnitPrice");
            // 菜单
            UISheetUrl section3 = new UISheetUrl(jspPage.getToolBar());
            UrlRecord url = section3.addUrl();
            url.setName("打印会计凭证");
            url.setSite("TFrmAccBook.sendPrint");
            url.putParam("tbNo", tbNo);
            // The print link carries the status ordinal; sendPrint treats "0" as unconfirmed and
            // checks draft printing rules.
            url.putParam("status", String.valueOf(status.ordinal()));
            section3.setCaption("打印报表");

            String tbNo_ = head.getString("TBNo_");
            // With per-month numbering, the source-document link appears only when BusNo_ is set.
            // Otherwise it appears when the number does not start with "AC", marking a voucher
            // generated from another document.
            if (EnableMonthAccNo.isOn(this)) {
                String busNo = head.getString("BusNo_");
                if (!Utils.isEmpty(busNo)) {
                    UrlRecord url2 = section3.addUrl();
                    url2.setName("跳转到业务单");
                    url2.setSite("TFrmAccBook.sourceRecords");
                }
            } else {
                if (!tbNo_.startsWith("AC")) { // 由其他单据倒推至此
                    UrlRecord url2 = section3.addUrl();
                    url2.setName("跳转到业务单");
                    url2.setSite("TFrmAccBook.sourceRecords");
                }
            }
            // Compares a ticket for this voucher with the one stored earlier. Copy is offered only
            // when they differ, and paste only on a 未生效 voucher when a stored ticket exists.
            CredentialTicket currentTicket = TicketFactory.create(TBType.AC.name());
            CredentialTicket memoryTicket = TicketFactory.load(this);
            currentTicket.setTBNo(tbNo);
            if (!currentTicket.equals(memoryTicket)) {
                UrlRecord url1 = section3.addUrl();
                url1.setName("复制");
                url1.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));

                if (status == TBStatusEnum.未生效 && memoryTicket != null) {
                    UrlRecord url2 = section3.addUrl();
                    url2.setName("粘贴");
                    url2.setSite(memoryTicket.getPasteUrl("TFrmAccBook.modify", tbNo));
                }
            }
            // Shows and clears the one-time message, for example the one left by appendBody after
            // adding a line.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Phone edit page: applies the same ticket copy as modify, then hands rendering to
     * TFrmAccBook_modify_document, configured with this form's id, name and the download, modify
     * and status-update service names.
     */
    public IPage modify_phone() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, getCorpNo(), FinanceServices.TAppAccBook.copyTicket.id(), TBType.AC.name(),
                        getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }
        // 浏览记录
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmAccBook", "会计凭证录入");

        jspPage.add("ps", new PassportRecord(this, "acc.data.input"));
        UIComponent document = jspPage.getContent();
        var build = new TFrmAccBook_modify_document(this, jspPage, document);
        build.setFormId("TFrmAccBook");
        build.setFormName("会计凭证");
        build.setServiceDownload("TAppAccBook.download");
        build.setServiceModify("TAppAccBook.modify");
        build.setServiceUpdateStatus("TAppAccBook.update_status");

        build.isNewStatusEnum();
        return build.execute();
    }

    /**
     * Writes the voucher report PDF for the tbNo and it parameters straight to the response. If
     * the report data service fails, a PDF holding only the error message is written instead.
     */
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        LocalService svr = new LocalService(this, FinanceServices.TAppAccBook.GetReportDatal.id());
        if (svr.exec("TBNo_", tbNo, "It_", it)) {
            TranACReport export = new TranACReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Saves edits posted as dataset JSON in "data". It downloads the stored voucher from the
     * buffered tbNo, copies the submitted header over it, then merges each submitted line into the
     * stored line with the same It_.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook.modify")) {
            tbNo = buff.getString("tbNo");
            // Without a buffered voucher number nothing is downloaded; the message is printed to
            // the response and null is returned. The other early exits below reply the same way.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }
        LocalService svr1 = new LocalService(this, FinanceServices.TAppAccBook.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        dataOut.head().copyValues(dataSet.head());
        FieldDefs defs = new FieldDefs();
        // Only these four fields are copied from each submitted line; any other fields keep their
        // stored values.
        for (String code : Arrays.asList("It_", "Amount_", "Desc_", "Remark_")) {
            defs.add(code);
        }
        dataSet.first();
        while (dataSet.fetch()) {
            // A submitted It_ missing from the stored voucher stops the whole save, so partial
            // merges are never sent to the modify service.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        ServiceSign svr = FinanceServices.TAppAccBook.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }
        // Only this path returns the result through a JsonPage; the early exits above print it
        // directly.
        return new JsonPage(this).setData(rm);
    }

    /**
     * Creates a new voucher header through AccBookRecord dated from the YearMonth parameter or
     * today. It remembers that date in Redis, adds the new voucher to the cached list, and
     * redirects to its edit page.
     */
    public IPage appendHead() {
        UICustomPage jspPage = new UICustomPage(this);
        try (AccBookRecord obj = new AccBookRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmAccBook.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmAccBook")) {
            DataRow head = obj.dataSet.head();
            String ym = getRequest().getParameter("YearMonth");
            head.setValue("TBDate_", new FastDate());
            if (!Utils.isEmpty(ym)) {
                head.setValue("TBDate_", new FastDate(ym));
            }
            head.setValue("TB_", TBType.AC.name());
            head.setValue("It_", 1);
            head.setValue("Status_", TBStatusEnum.未生效);
            head.setValue("Desc_", "");
            head.setValue("Remark_", "");
            head.setValue("AccType_", TAccType.记账凭证.ordinal());
            head.setValue("Final_", false);
            // On a failed append, nothing is remembered or cached and the page shows only the
            // record's message.
            if (!obj.append()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
            String key = String.format("%s-appendHead-%s", this.getId(), this.getCorpNo());
            // 放入记忆值
            try (Redis redis = new Redis()) {
                // Stores the date for two hours under the key that execute reads to prefill the
                // YearMonth box.
                redis.setex(key, TIMEOUT_2_HOUR, head.getFastDate("TBDate_").toString());
            }
            // TBNo_ is read after append, so it holds whatever number the append wrote back to the
            // header.
            String tbNo = head.getString("TBNo_");
            String it = head.getString("It_");
            // 新增一条数据，存入查询
            DataSet seachDataSet = new DataSet();
            seachDataSet.setJson(buff2.getString("searchData"));
            seachDataSet.append();
            seachDataSet.setValue("TBNo_", tbNo);
            seachDataSet.setValue("It_", it);
            buff2.setValue("searchData", seachDataSet.json());
            return new RedirectPage(this, String.format("TFrmAccBook.modify?tbNo=%s-%s", tbNo, it));
        }
    }

    /**
     * Form for adding one line to the buffered voucher. On the first request it only renders; when
     * submitted it downloads the voucher, appends the line and saves it through the modify
     * service.
     */
    public IPage appendBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 浏览记录
        header.addLeftMenu("TFrmAccBook", "会计凭证录入");
        header.addLeftMenu("TFrmAccBook.modify", "修改会计凭证");
        header.setPageTitle("添加记录");

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");
        search.setAction("TFrmAccBook.appendBody");
        CodeNameField fdDccCode = new CodeNameField(search, "会计名称", "AccCode_");
        fdDccCode.setNameField("Name_").setDialog("showAccountEditDialog").setReadonly(true);
        OptionField fdDrCr = new OptionField(search, "借贷属性", "DrCr_");
        fdDrCr.put("0", "借");
        fdDrCr.put("1", "贷");
        new DoubleField(search, "金额", "Amount_").setOnclick("this.select()");
        new StringField(search, "摘要", "Desc_");
        new StringField(search, "备注", "Remark_");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", search.getId()));
        // readAll returns non-null only when the form was submitted, so the save branch runs only
        // on submit.
        if (search.readAll() != null) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmAccBook.modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                ServiceSign svr1 = FinanceServices.TAppAccBook.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet dataOut = svr1.dataOut();
                dataOut.append();
                dataOut.copyRecord(search.current());
                dataOut.setValue("CorpNo_", getCorpNo());
                dataOut.setValue("TBNo_", dataOut.head().getString("TBNo_"));
                // The new line points to the header through Pit_ (the header's It_), and starts
                // with It_ 1 and a fresh UpdateKey_.
                dataOut.setValue("Pit_", dataOut.head().getInt("It_"));
                dataOut.setValue("It_", 1);
                dataOut.setValue("Final_", false);
                dataOut.setValue("UpdateKey_", Utils.newGuid());
                // A true DrCr_ puts Amount_ into CrAmount_, otherwise into DrAmount_; for example
                // 50 entered as a credit gives CrAmount_ 50. The other side stays unset.
                dataOut.setValue("DrCr_", fdDrCr.getBoolean());
                if (dataOut.getBoolean("DrCr_")) {
                    dataOut.setValue("CrAmount_", dataOut.getDouble("Amount_"));
                } else {
                    dataOut.setValue("DrAmount_", dataOut.getDouble("Amount_"));
                }

                ServiceSign svr2 = FinanceServices.TAppAccBook.modify.callLocal(this, dataOut);
                if (!svr2.isFail()) {
                    // The success message waits in the modify buffer and is shown once by modify
                    // after the redirect.
                    buff.setValue("msg", "添加成功!");
                    return new RedirectPage(this, "TFrmAccBook.modify");
                } else {
                    jspPage.setMessage(svr2.message());
                }
            }
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmAccBook.modifyBody");
        return jspPage;
    }

    /**
     * Deletes the lines whose It_ appear in the repeated "it" parameters from the buffered
     * voucher, then saves the remaining dataset. It always prints a result message to the response
     * and returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmAccBook.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = FinanceServices.TAppAccBook.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                // Result is set to true even when the download fails, so callers must read the
                // message to know the outcome.
                rm.setResult(true);
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            // No "it" parameters means nothing is deleted, but the unchanged voucher is still sent
            // to modify. Numbers that are not found are skipped.
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }
            ServiceSign svr2 = FinanceServices.TAppAccBook.modify.callLocal(this, ds);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
            return null;
        }

    }

    /**
     * Changes one voucher's status. tbNo arrives as "TBNo-It", so "AC1-2" gives TBNo_ "AC1" and
     * It_ "2"; a value without a hyphen makes tbNos[1] throw. The JSON reply holds a "status" flag
     * and a message keyed by the voucher number.
     */
    public void updatStatus() throws IOException {
        String status = this.getRequest().getParameter("status");
        String tbNo = getRequest().getParameter("tbNo");
        String it = "";
        if (tbNo != null) {
            String[] tbNos = tbNo.split("-");
            tbNo = tbNos[0];
            it = tbNos[1];
        }
        StatusMessage msg = new StatusMessage();
        ServiceSign svr = FinanceServices.TAppAccBook.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "It_", it, "Status_", status));
        if (svr.isFail()) {
            msg.add("status", false);
            msg.add(tbNo, "更新失败，原因：" + svr.message());
        } else {
            msg.add("status", true);
            msg.add(tbNo, msg.getStatus().get(status));
        }
        this.getResponse().getWriter().print(msg.getJSON());

    }

    /**
     * Returns the display name for a document type code. Names are cached as a JSON map under
     * "tbNameMap" in the list buffer, so the options service runs only when that entry is missing.
     */
    private String getTBName(MemoryBuffer buff, String tb) {
        Map<String, String> tbNameMap = new Gson().fromJson(buff.getString("tbNameMap"),
                new TypeToken<Map<String, String>>() {
                }.getType());
        if (tbNameMap == null) {
            // Each name is built as "code (name)". If the options service fails, only the two
            // fixed entries below are cached.
            tbNameMap = new HashMap<>();
            ServiceSign svr = AdminServices.TAppTBOptions.Search.callLocal(this);
            if (svr.isOk()) {
                DataSet dataOut = svr.dataOut();
                dataOut.first();
                while (dataOut.fetch()) {
                    tbNameMap.put(dataOut.getString("TB_"),
                            String.format("%s (%s)", dataOut.getString("TB_"), dataOut.getString("Name_")));
                }
            }
            // Fixed names for AC and AA, written after the service results so they replace any
            // names the service returned for those codes.
            tbNameMap.put(TBType.AC.name(), "AC (会计凭证)");
            tbNameMap.put(TBType.AA.name(), "AA (进货单)");
            buff.setValue("tbNameMap", new Gson().toJson(tbNameMap));
        }
        String name = tbNameMap.get(tb);
        // Unknown codes show as the bare code.
        return name != null ? name : tb;
    }

    /**
     * Prepares the print buffer for a single voucher and redirects to the print page. An
     * unconfirmed voucher (status "0") is blocked when report security is on or when AC drafts may
     * not be printed; the reason goes to the list's "msg" and the user returns to the list.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            String url = "TFrmAccBook";
            // The print buffer is reset first, so a blocked request leaves no voucher number from
            // an earlier print.
            buff.setValue("tbNo", "");
            buff.setValue("tbNos", "");
            buff.setValue("printClassName", "TRptAccBooks");
            buff.setValue("lastUrl", url);

            String status = getRequest().getParameter("status");

            if ("0".equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                }
                // 查询配置
                ServiceSign svr = AdminServices.TAppTBOptions.GetAllowDraftPrint.callLocal(this, DataRow.of("TB_", TBType.AC.name()));
                if (svr.isFail()) {
                    buff1.setValue("msg", svr.message());
                    return new RedirectPage(this, url);
                }
                if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                }
            }
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Batch version of sendPrint. It checks each checked "TBNo`It`Status" item, blocks the batch
     * if any unconfirmed item may not be printed, and stores the rest as "TBNo-It," pairs, so two
     * items give "AC1-1,AC2-1,".
     */
    public IPage sendPrintList() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            String url = "TFrmAccBook";
            buff.setValue("tbNo", "");
            buff.setValue("tbNos", "");
            buff.setValue("printClassName", "TRptAccBooks");
            buff.setValue("lastUrl", url);

            String[] items = getRequest().getParameterValues("items");

            if (items == null || items.length == 0) {
                buff1.setValue("msg", "请选择再进行打印");
                return new RedirectPage(this, url);
            }
            StringBuilder tbNos = new StringBuilder();
            for (String item : items) {
                String[] arr = item.split("`");
                // The draft printing option is fetched again for each unconfirmed item; the first
                // failing item stops the loop and nothing is stored in "tbNos".
                if ("0".equals(arr[2])) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "选择的单据存在未确认生效的，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    // 查询配置
                    ServiceSign svr = AdminServices.TAppTBOptions.GetAllowDraftPrint.callLocal(this, DataRow.of("TB_", TBType.AC.name()));
                    if (svr.isFail()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "选择的单据存在未确认生效的，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
                tbNos.append(arr[0]);
                tbNos.append("-");
                tbNos.append(arr[1]);
                tbNos.append(",");
            }
            buff.setValue("tbNos", tbNos);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Batch status change for the checked list rows. Each "TBNo`It`Status" item becomes a row with
     * TBNo_ and It_, and the target status from "opera" goes in the dataset header. The outcome is
     * left as the list's one-time message.
     */
    public IPage updateStatusAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook")) {
            String[] items = getRequest().getParameterValues("items");
            // 操作类型
            String status = getRequest().getParameter("opera");

            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择记录，在执行此操作");
                return new RedirectPage(this, "TFrmAccBook");
            }
            DataSet dataSet = new DataSet();
            for (int i = 0; i < items.length; i++) {
                String[] split = items[i].split("`");
                dataSet.append();
                dataSet.setValue("TBNo_", split[0]);
                dataSet.setValue("It_", split[1]);
            }
            dataSet.head().setValue("status", status);
            String msg = "撤销成功";
            // The success text depends only on the requested status: 已生效 gives the effect message,
            // any other value the revoke message. A service failure replaces it.
            if (String.valueOf(TBStatusEnum.已生效.ordinal()).equals(status)) {
                msg = "生效成功";
            }
            ServiceSign svr = FinanceServices.TAppAccBook.updateStatusAll.callLocal(this, dataSet);
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, "TFrmAccBook");
        }
    }

    /**
     * Shows the business documents behind the buffered voucher. With exactly one source document
     * it redirects to that document's page; otherwise it lists them with links. It shows a message
     * when no voucher number is buffered.
     */
    public IPage sourceRecords() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmAccBook.modify", "内容");
        header.setPageTitle("业务单据");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmAccBook.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            String tbNo = buff.getString("tbNo");
            if (!Utils.isEmpty(tbNo)) {
                // Drops the "-It" suffix, since the source service is queried by voucher number
                // only.
                tbNo = tbNo.split("-")[0];
                ServiceSign svr1 = FinanceServices.SvrSourceRecords.detailsAcc.callLocal(this,
                        DataRow.of("accNo", tbNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr1.dataOut();
                // The first two characters of tb_no_ select the document type, and buildUrl picks
                // that type's page for the link.
                if (dataOut.size() == 1) {
                    UIUrl uiUrl = new UIUrl();
                    TBLinkField.buildUrl(uiUrl, TBType.of(dataOut.getString("tb_no_").substring(0, 2)));
                    UrlRecord url = new UrlRecord();
                    url.setSite(uiUrl.getHref());
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    url.setTarget("_blank");
                    return new RedirectPage(this, url.getUrl());
                } else {
                    // 数据列表
                    UIForm form = new UIForm(jspPage.getContent());
                    form.setId("form2");
                    form.addHidden("buff_key", TFrmAccBook.class.getSimpleName() + "sourceRecords");
                    if (this.getClient().isPhone()) {
                        VuiChunk chunk = new VuiChunk(jspPage.getContent());
                        chunk.dataSet(dataOut);
                        SsrBlockStyleDefault defaultStyle = chunk.defaultStyle();
                        SsrChunkStyleCommon gridStyle = new SsrChunkStyleCommon();

                        VuiBlock2201 block1 = new VuiBlock2201(chunk);
                        block1.slot0(defaultStyle.getString2("日期", "tb_date_"));
                        block1.slot1(defaultStyle.getString2("摘要", "subject_"));

                        VuiBlock2201 block2 = new VuiBlock2201(chunk);
                        block2.slot0(defaultStyle.getString2("凭证单号", "acc_no_"));
                        block2.slot1(gridStyle.getCustomString("业务单号", "tb_no_", () -> {
                            UIUrl uiUrl1 = new UIUrl();
                            TBLinkField.buildUrl(uiUrl1, TBType.of(dataOut.getString("tb_no_").substring(0, 2)));
                            uiUrl1.putParam("tbNo", dataOut.getString("tb_no_"));
                            uiUrl1.setTarget("_blank");
                            return uiUrl1.setText(dataOut.getString("tb_no_")).toString();
                        }));
                    } else {
                        VuiGrid grid = new VuiGrid(form);
                        grid.templateId(getClass().getSimpleName() + "_execute_grid");
                        grid.dataSet(dataOut);
                        SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                        SsrGridStyleCommon style3 = new SsrGridStyleCommon();

                        grid.addBlock(defaultStyle.getIt());
                        grid.addBlock(defaultStyle.getString("日期", "tb_date_", 4));
                        grid.addBlock(defaultStyle.getString("摘要", "subject_", 4));
                        grid.addBlock(defaultStyle.getString("凭证单号", "acc_no_", 4));
                        grid.addBlock(style3.getCustomString("业务单号", "tb_no_", () -> {
                            UIUrl uiUrl1 = new UIUrl();
                            TBLinkField.buildUrl(uiUrl1, TBType.of(dataOut.getString("tb_no_").substring(0, 2)));
                            uiUrl1.putParam("tbNo", dataOut.getString("tb_no_"));
                            uiUrl1.setTarget("_blank");
                            return uiUrl1.setText(dataOut.getString("tb_no_")).toString();
                        }, 4));

                        grid.loadConfig(this);
                    }
                    return jspPage;
                }
            } else {
                jspPage.setMessage("会计科目不允许为空！");
                return jspPage;
            }
        }

    }

    /**
     * Routes function calls by id through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
