/*
 * Lists opening inventory records for the charge module and lets users import them from Excel.
 * `execute` builds a search form whose fields are kept in a per-user `MemoryBuffer`. It passes the
 * resulting row to `SvrChargeInventory.search`, then shows the records as phone cards or as a
 * desktop grid. A second, unfiltered search decides whether the import help and the import link
 * appear. `importExcel` defines the sheet columns. `importExecute` then sends each parsed row to
 * `SvrChargeInventory.append` and turns the service outcome into an `ImportResult`.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmChargeManage", name = "导入物品开账资料", group = MenuGroupEnum.其它工具)
@Description("通过excel导入数据。审核将会自动生成请购单、进库单、领用单")
@Permission("acc.data.type")
@Component
@Scope("prototype")
public class FrmChargeInventory extends CustomForm implements IimportExcel {

    /**
     * Each option pairs a display label (the constant name) with the field code submitted as
     * `DateRangeType`. The date filter applies to the receiving date (`AUDate_`) or the issue date
     * (`BUDate_`).
     */
    public enum DateRangeType {
        领用日期("BUDate_"),
        进库日期("AUDate_");
        private String code;

        DateRangeType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("导入物品开账资料");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);

        // The buffer is keyed by user code and form name, so each user keeps their own search
        // values between requests. It also carries the `msg` value read at the end of this method.
        // Try-with-resources closes it on every return path, including the early failure returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeInventory")) {

            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // 服务数据预处理
            DataRow current = new DataRow();
            // These are starting values for the search row. For example, on the 17th of a month
            // the range runs from the 1st to the 17th, with at most 500 records.
            current.setValue("DateFrom_", new FastDate().toMonthBof());
            current.setValue("DateTo_", new FastDate());
            current.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmChargeInventory.class.getSimpleName());
            search.dataRow(current);
            search.buffer(buff);
            search.strict(false);

            // Filter fields start hidden. On a non-phone client they become selectable and the PC
            // search template replaces the default `_execute` template.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(FrmChargeInventory.class.getSimpleName() + "_execute");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmChargeInventory.class.getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(style.getString("物品名称", "WareName_"))
                    .display(display);
            // The blank key is offered as 全部 alongside the two enum codes. The service receives
            // whichever code is chosen.
            search.addBlock(style.getString("日期范围", "DateRangeType")
                    .toMap("", "全部")
                    .toMap(DateRangeType.进库日期.getCode(), DateRangeType.进库日期.name())
                    .toMap(DateRangeType.领用日期.getCode(), DateRangeType.领用日期.name())
            ).display(display);
            // The date range is required and must match the yyyy-MM-dd pattern. Unlike the other
            // filters, it is fixed to the form rather than given the `display` mode.
            search.addBlock(style.getDateRange("日期", "DateFrom_", "DateTo_")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true)
            ).fixed(search);

            search.addBlock(style.getCodeName("进库人", "AUHCode_", new String[]{"showWorker"})).display(display);
            search.addBlock(style.getCodeName("领用人", "BUHCode_", new String[]{"showWorker"})).display(display);
            search.loadConfig(this);

            // The request is read only after all blocks are added and the config is loaded, so
            // every declared field can take its submitted value. The resulting `search.dataRow()`
            // is what the service receives.
            search.readAll(getRequest(), "submit");

            // 获取数据
            var svr = FinanceServices.SvrChargeInventory.search.callLocal(this, search.dataRow());
            // On failure, only the service message is shown. The list, the help lines and the
            // import link are all skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            // Phone clients get a card layout, with two fields per `VuiBlock2101` row and one per
            // `VuiBlock1101` row. Other clients get a grid on the form with id "form".
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("物品名称", "WareName_").hideTitle(true));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("物品类别", "ClassName_"));
                block2.slot1(chunkStyle.getRowString2("物品规格", "WareSpec_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                // Shows 需要 or 不需要 instead of a raw boolean. The desktop grid uses the same labels
                // through `setBooleanText`.
                block3.slot1(chunkStyle.getRowBoolean("需要管控归还", "IsSerialNumber_")
                        .trueText("需要")
                        .falseText("不需要"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber("数量", "Num_"));
                block4.slot1(chunkStyle.getRowNumber("单价", "Price_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowBoolean("是否所有人可见", "IsVisible_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowString2("进库供应商简称", "SupName_"));
                block6.slot1(chunkStyle.getRowString2("进库人", "AUName_"));

                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowString2("进库日期", "AUDate_"));
                block7.slot1(chunkStyle.getRowString2("领用人", "BUName_"));

                VuiBlock2101 block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowString2("领用日期", "BUDate_"));
                block8.slot1(chunkStyle.getRowString2("领用数量", "BUNum_"));

                VuiBlock1101 block9 = new VuiBlock1101(chunk);
                block9.slot0(chunkStyle.getRowString2("仓别", "CWCode_"));

                VuiBlock1101 block10 = new VuiBlock1101(chunk);
                block10.slot0(chunkStyle.getRowString2("备注", "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                new ItField(grid);
                new StringField(grid, "物品类别", "ClassName_", 4);
                StringField name = new StringField(grid, "物品名称", "WareName_", 4);
                name.setShortName("");
                new StringField(grid, "物品规格", "WareSpec_", 8);
                StringField unit = new StringField(grid, "单位", "Unit_", 3);
                unit.setAlign("center");
                new DoubleField(grid, "数量", "Num_", 3);
                new DoubleField(grid, "单价", "Price_", 3);
                BooleanField isSerialNumber = new BooleanField(grid, "需要管控归还", "IsSerialNumber_", 4);
                isSerialNumber.setBooleanText("需要", "不需要");
                new BooleanField(grid, "是否所有人可见", "IsVisible_", 5);
                new StringField(grid, "进库供应商简称", "SupName_", 6);
                new StringField(grid, "进库人", "AUName_", 3);
                new DateField(grid, "进库日期", "AUDate_", 4);
                new StringField(grid, "领用人", "BUName_", 3);
                new DateField(grid, "领用日期", "BUDate_", 4);
                new DoubleField(grid, "领用数量", "BUNum_", 3);
                new StringField(grid, "仓别", "CWCode_", 3);
                new StringField(grid, "备注", "Remark_", 4);
            }

            // 页脚功能
            UISheetUrl section2 = new UISheetUrl(toolBar);
            //  获取数据
            svr = FinanceServices.SvrChargeInventory.search.callLocal(this, new DataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            String initYM = AccInitYearMonth.getYearMonth(this);
            dataOut = svr.dataOut();
            // Import is offered only when there are no records, or when the current year-month
            // equals the account-opening year-month from `AccInitYearMonth`. For example, if the
            // opening month is this month, import stays open even with existing data. Otherwise
            // only the "already opened" notice is shown.
            if (dataOut.eof() || initYM.equals(new FastDate().getYearMonth())) {
                section1.addLine("<font color=\"red\">仅限开账年月或无数据时导入,请谨慎操作</font>");
                section1.addLine("<font color=\"red\">如果仅需要生成物品类别</font>");
                // The help lines list the required and optional columns for each outcome. The
                // starred headers in `importExcel` mark the same required fields.
                section1.addLine("<b>必填:</b>物品类别、物品名称、单位");
                section1.addLine("<font color=\"red\">如果需要生成进库单：</font>");
                section1.addLine("<b>必填:</b>物品类别、物品名称、单位、数量、单价、进库供应商、进库人手机号。");
                section1.addLine("<b>选填：</b>");
                section1.addLine("一：需要管控归还，默认为需要归还。0-不需要，1-需要");
                section1.addLine("二：是否所有人可见，默认所有人不可见。0-否，1-是");
                section1.addLine("三：进库日期，默认为当前日期");
                section1.addLine("四：物品规格可以为空");
                section1.addLine("<font color=\"red\">如果需要生成领用单：</font>");
                section1.addLine("<b>必填:</b>领用员工手机号、及生成进库单必填项");
                section1.addLine("<b>选填：</b>");
                section1.addLine("一：领用日期，默认当前日期");
                section1.addLine("二：领用数量，默认导入数量");

                section1.addLine("<b>注意：</b>");
                section1.addLine("一：:进库供应商简称和进库/领用人手机号均需为系统存在数据。如不存在，请在供应商资料维护、员工档案管理新增后再填写。");
                section1.addLine("二：进库/领用人根据手机号获取，如果存在相同手机号，取第一个符合条件的人员");

                // The link's site is this form's simple name plus `.importExcel`, which targets
                // the `importExcel` method below.
                section2.addUrl().setName("从Excel导入")
                        .setSite(FrmChargeInventory.class.getSimpleName() + ".importExcel");
            } else {
                section1.addLine(String.format("<font color=\"red\">%s</font>",
                        "您已开账,不允许再次开账"));
            }
            // 取值并进行错误处理
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清除已显示的消息
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function dispatch is left entirely to the base class's `callDefault`.
        return super.callDefault(funcId);
    }

    /**
     * Builds the import page. Each `addColumn` maps a field code (the key seen by `importExecute`
     * and the append service) to the Excel header text. A trailing asterisk marks the columns that
     * are always required. Menu code and function code identify this import on the page.
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("ClassName_", "物品类别*");
        page.addColumn("WareName_", "物品名称*");
        page.addColumn("WareSpec_", "物品规格");
        page.addColumn("Unit_", "单位*");
        page.addColumn("Num_", "数量");
        page.addColumn("Price_", "单价");
        page.addColumn("IsSerialNumber_", "需要管控归还");
        page.addColumn("IsVisible_", "是否所有人可见");
        page.addColumn("SupName_", "进库供应商简称");
        // The spreadsheet carries the receiver's phone number under `AUHCode_`, and likewise the
        // issuer's under `BUHCode_`. The help text says the person is resolved by phone number,
        // taking the first match.
        page.addColumn("AUHCode_", "进库人手机号");
        page.addColumn("AUDate_", "进库日期");
        page.addColumn("BUHCode_", "领用人手机号");
        page.addColumn("BUDate_", "领用日期");
        page.addColumn("BUNum_", "领用数量");
        page.addColumn("CWCode_", "仓别");
        page.addColumn("Remark_", "物品备注");
        return page.show();
    }

    /**
     * No preparation is needed before rows are imported.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow dataRow) {
        ServiceSign callLocal = FinanceServices.SvrChargeInventory.append.callLocal(handle, dataRow);
        if (callLocal.isFail()) {
            return new ImportResult(false, 0, callLocal.dataOut().message());
        } else {
            DataSet dataOut = callLocal.dataOut();
            return new ImportResult(true, dataOut.getInt("UID_"), "导入成功");
        }
    }

    /**
     * No follow-up work is done after the import finishes.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {

    }
}
