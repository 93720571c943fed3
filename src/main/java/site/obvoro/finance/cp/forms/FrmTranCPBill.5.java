package site.obvoro.finance.cp.forms;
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
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.cp.services.SvrTranCPBill;

@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;

    private Map<String, DataRow> items = new ConcurrentHashMap<String, DataRow>();

    private void detailGrid(VuiGrid grid, DataSet dataOut) {

        SsrGridStyleDefault style = grid.defaultStyle();
        SsrGridStyleCommon style2 = new SsrGridStyleCommon();

        // The checkbox value joins TBNo_ and It_ with a backtick; importTB splits on that
        // character, so the two must change together.
        grid.addBlock(style2.getCustomString("选择", "checkBoxName",
                () -> String.format("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                        dataOut.getString("TBNo_"), dataOut.getString("It_")),
                2));
        grid.addBlock(style.getIt());
        grid.addBlock(style2.getCustomString("业务单号", "TBNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_"), 6));
        grid.addBlock(style.getString("单据日期", "TBDate_", 4));
        grid.addBlock(style.getString("单据类型", "TBName_", 5));
        grid.addBlock(style2.getCustomString("采购单号", "PurNo_",
                () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "PurNo_"), 6));
        grid.addBlock(style.getString("币别", "Currency_", 3));
        grid.addBlock(style2.getDescSpecField(dataOut, "品名规格", "descSpec", "PartCode_"));
        grid.addBlock(style.getString("单位", "Unit_", 3));
        grid.addBlock(style.getString("仓别", "CWCode_", 4));
        grid.addBlock(style.getNumber("数量", "Num_", 4));
        grid.addBlock(style.getNumber("单价", "OriUP_", 4));
        grid.addBlock(style.getNumber("金额", "Amount_", 4).formatStyle("0.00"));
        grid.addBlock(style.getString("备注", "Remark_", 7));

        // Read last so a saved column layout for this form can act on all blocks added above.
        grid.loadConfig(this);
    }

    public IPage importTB() {
        try (MemoryBuffer buff = new MemoryBuffer(site.obvoro.common.core.BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // No ticked rows: the message goes into the shared form buffer and the user is sent
            // back to the selection page instead of calling the service with an empty set.
            if (items == null || items.length == 0) {
                //	提示并返回
                buff.setValue("msg", "请先勾选明细！");
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }

            String selectSource = getRequest().getParameter("selectSource");
            DataSet ds = new DataSet().setJson(selectSource);
            // selectSource is the JSON of the last query result posted back with the form; an
            // empty or missing set means there is nothing to match the ticks against, so the user
            // must query again.
            if (ds.eof()) {
                buff.setValue("msg", "请重新查询，再执行此操作！");
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            DataSet newData = new DataSet();

            // 按照勾选的明细行，创建新数据集
            for (String item : items) {
                // The checkbox value is "TBNo_`It_" (see detailGrid), so detail mode splits on the
                // backtick and matches both keys; the other mode looks the whole value up as TBNo_
                // alone. The option is read on every pass, and the later import call reads it
                // again, so both must see the same setting.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    String[] arr = item.split("`");
                    // Only rows that locate finds in the posted selectSource are copied; a ticked
                    // value with no matching row is dropped silently. Each ticked value appends
                    // one row, so the same value sent twice is copied twice.
                    if (ds.locate("TBNo_;It_", arr[0], arr[1])) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                } else {
                    if (ds.locate("TBNo_", item)) {
                        newData.append();
                        newData.copyRecord(ds.current());
                    }
                }
            }
            // 执行导入
            ServiceSign svr = null;
            // Detail mode sends single detail lines to importSrcTBDetail; otherwise whole
            // documents go to importTB. Both get the target statement number and the filtered rows
            // as JSON.
            if (EnableDetailCreateCRCP.isOn(this)) {
                svr = FinanceServices.SvrTranCPBill.importSrcTBDetail
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            } else {
                svr = FinanceServices.SvrTranCPBill.importTB
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "SelectSource", newData.json()));
            }
            // On failure the service message is shown on the selection page; only success goes to
            // the modify page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCPBill.selectCP");
            }
            buff.setValue("msg", "导入完成！");
            return new RedirectPage(this, "FrmTranCPBill.modify");
        }
    }

    public IPage showCPDetail() throws WorkingException, DataValidateException {

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill", "应付对账单");
        header.setPageTitle("应付对账明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询供应商原始业务单据明细");
        // 查询功能
        try (MemoryBuffer buff = new MemoryBuffer(site.obvoro.common.core.BufferType.getUserForm, getUserCode(),
                "FrmTranCPBill.showCPDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showCPDetail");
            String currency = jspPage.getValue(buff, "currency");
            String supCode = jspPage.getValue(buff, "supCode");
            // 供应商信息
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "SupCode_");
            fdSupName.setPlaceholder("请点击获取供应商").setReadonly(true);
            fdSupName.setDialog(DialogConfig.showSupDialog());
            if (!Utils.isEmpty(supCode)) {
                BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);

                String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.current().setValue(fdSupName.getField(), supCode);
                search.getBuffer().setValue(fdSupName.getField(), supCode);
                search.current().setValue(fdSupName.getNameField(), supName);
                search.getBuffer().setValue(fdSupName.getNameField(), supName);
            }
            //时间区间条件
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            // An empty month falls back to the current year-month, and that value is written back
            // to the buffer under the date field keys so the next visit shows it too.
            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
                buff.setValue("TBDate_From", ymFrom);
            }
            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
                buff.setValue("TBDate_To", ymTo);
            }
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The range always covers whole months: the start is the first day of ymFrom's month
            // and the end is the last day of ymTo's month, e.g. "202404" gives 2024-04-01 to
            // 2024-04-30.
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            //状态
            OptionField fdStatus = new OptionField(search, "冲账状态", "APStatus_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待冲账");
            fdStatus.put("1", "已冲账");
            fdStatus.put("2", "自动冲账");
            // Defaults to "待冲账" (status 0) before readAll, so a value from the request or buffer
            // can replace it.
            search.current().setValue(fdStatus.getField(), "0");
            //币别
            OptionField fdCurrency = null;
            // The currency filter shows only when the currency rate menu is enabled. The rate
            // helper sets the default first, and a buffered currency replaces it.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                fdCurrency = new OptionField(search, "币别", "Currency_");
                search.current().setValue(fdCurrency.getField(), this.currencyRate.loadTo(this, fdCurrency));
                if (!Utils.isEmpty(currency)) {
                    search.current().setValue(fdCurrency.getField(), currency);
                }
            }

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll pulls the request and buffer values over the defaults set above, so the
            // checks below see what the user actually entered.
            search.readAll();
            // 调用服务
            if (!search.current().hasValue("SupCode_")) {
                jspPage.setMessage("请选择供应商进行查询！");
                return jspPage;
            }
            ServiceSign svr = FinanceServices.SvrTranCPBill.getCPYMDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 金额合计
            SumRecord sum = new SumRecord(dataOut);
            // run(true) sums these columns into a new row; that row is then tagged "小计" in
            // Subject_, which the status renderers check so that no status text shows for it.
            sum.addField("AddAmount_", "ReduceAmount_", "Amount_", "TaxAmount_", "BillAmount_", "RemainAmount");
            sum.run(true);

            // 写合计字段
            dataOut.setValue("Subject_", "小计");
            // Go back to the first row so the renderers walk the data from the start and not from
            // the summary row.
            dataOut.first();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                // 配置简单配置默认样式
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style2.getCustomString("", "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                //第二区
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style2.getCustomString("对账批号", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                block2.slot1(style1.getString2("单据类型", "TBName_"));
                block2.slot2(style1.getNumber("增加额", "AddAmount_"));
                //第三区
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style1.getNumber("减少额", "ReduceAmount_"));
                block3.slot1(style1.getNumber("本期应付", "Amount_"));
                block3.slot2(style1.getNumber("进项税", "TaxAmount_"));
                //第四区
                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style2.getCustomRowString("冲账状态", "APStatus_", () -> {

                    // Status codes 0-3 map to labels; any other value, and the summary row, show
                    // blank. This mapping appears again in the desktop grid below, so keep the two
                    // the same.
                    if (!"小计".equals(dataOut.getString("Subject_"))) {
                        String _status = "";
                        switch (dataOut.getInt("APStatus_")) {
                            case 0:
                                _status = "待冲账";
                                break;
                            case 1:
                                _status = "已冲账";
                                break;
                            case 2:
                                _status = "自动冲账";
                                break;
                            case 3:
                                _status = "已请付";
                                break;
                            default:
                                _status = "";
                        }
                        return _status;

                    } else {
                        return "";
                    }
                }));
                block4.slot1(style1.getNumber("冲账金额", "BillAmount_"));
                block4.slot2(style1.getNumber("待冲金额", "RemainAmount"));
                //第五区
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("摘要", "Subject_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                // A large page size keeps the whole statement, summary row included, on one page
                // in normal use.
                grid.getPages().setPageSize(2000);
                new ItField(grid);

                new TBLinkField(grid, "对账批号", "TBNo_", "It_");

                StringField col1 = new StringField(grid, "单据类型", "TBName_", 4);
                col1.setAlign("center");

                TBLinkField col2 = new TBLinkField(grid, "业务单号", "SrcNo_");
                col2.setShortName("");

                new StringField(grid, "摘要", "Subject_", 10);

                new DoubleField(grid, "增加额", "AddAmount_");
                new DoubleField(grid, "减少额", "ReduceAmount_");
                new DoubleField(grid, "本期应付", "Amount_");
                new DoubleField(grid, "冲账金额", "BillAmount_");
                new DoubleField(grid, "待冲金额", "RemainAmount");
                new DoubleField(grid, "进项税", "TaxAmount_");
                StringField col8 = new StringField(grid, "冲账状态", "APStatus_", 4);
                col8.createText((record, html) -> {
                    if (!"小计".equals(record.getString("Subject_"))) {
                        switch (record.getInt("APStatus_")) {
                            case 0:
                                html.print("待冲账");
                                break;
                            case 1:
                                html.print("已冲账");
                                break;
                            case 2:
                                html.print("自动冲账");
                                break;
                            case 3:
                                html.print("已请付");
                                break;
                            default:
                                html.print("");
                        }
                    } else {
                        html.print("");
                    }
                });
            }
        }
        return jspPage;
    }


}
