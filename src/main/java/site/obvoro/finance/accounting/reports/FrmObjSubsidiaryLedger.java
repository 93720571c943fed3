/*
 * Builds the object subsidiary-ledger page, which lists posted lines for a period range, an object
 * and an account range, either as cards on a phone or as a grid on a PC. It opens two per-user
 * buffers: its own form buffer, and a source buffer named by the buffKey request parameter, which
 * defaults to the general-ledger form's key. When the request carries an account code from a
 * drill-down link, it seeds the search row from the source buffer and narrows the account range to
 * that one code; otherwise it defaults both period ends to the current month. The form is then
 * laid out, loaded from config and read from the request, and its row goes to
 * `SvrObjSubsidiaryLedger.search`, whose result feeds the export link and the chosen layout.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "对象科目明细帐", group = MenuGroupEnum.管理报表)
@Submenu(order = 11, parent = "FrmObjBookAll", subname = "对象明细帐")
@Description("对象科目明细帐 是通过对象来对明细核算资料的账簿")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-12-06")
public class FrmObjSubsidiaryLedger extends CustomForm {

    public IPage execute() throws Exception {

        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("对象科目明细帐");

        // 缓存信息
        String buffKey = this.getRequest().getParameter("buffKey");
        // 当buffKey为空时，默认读取总分类帐的缓存
        buffKey = Utils.isEmpty(buffKey) ? "FrmObjGeneralIedger" : buffKey;
        // Both buffers are closed by the nested try-with-resources. Only buff is bound to the
        // form; buffForm is only read for the drill-down values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmObjSubsidiaryLedger")) {
            try (MemoryBuffer buffForm = new MemoryBuffer(BufferType.getUserForm, getUserCode(), buffKey)) {
                // 查询表单
                VuiForm search = new VuiForm(jspPage.getContent());
                // The form starts on an empty DataRow with strict(false); on a drill-down this row
                // is replaced by the buffer's record further down.
                search.action("FrmObjSubsidiaryLedger").buffer(buff).dataRow(new DataRow()).strict(false);

                String Code = this.getRequest().getParameter("Code_");
                String Name = this.getRequest().getParameter("Name_");
                String Name1 = this.getRequest().getParameter("Name1_");
                // A non-empty Code_ marks arrival from a link such as the general ledger's
                // account-code column; with no Code_, this whole block is skipped.
                if (!Utils.isEmpty(Code)) {
                    DataRow dataBuff = buff.getRecord();
                    DataRow dataBuff1 = buffForm.getRecord();
                    // Object code and name come from the source form's buffer, so the detail view
                    // keeps the object that was searched there.
                    dataBuff.copyValues(dataBuff1, new String[]{"ObjCode_", "ObjName_"});
                    // The general ledger stores a single YM_, so it is used for both ends, which
                    // gives a one-month range.
                    dataBuff.setValue("StartYM_", dataBuff1.getString("YM_"));
                    dataBuff.setValue("EndYM_", dataBuff1.getString("YM_"));
                    // These two source forms keep their own StartYM_ and EndYM_, which overwrite
                    // the single-month range just set.
                    if ("FrmObjBookAll".equals(buffKey) || "FrmAccBookAll".equals(buffKey)) {
                        dataBuff.setValue("StartYM_", dataBuff1.getString("StartYM_"));
                        dataBuff.setValue("EndYM_", dataBuff1.getString("EndYM_"));

                    }
                    // Start and end are both set to the clicked code, which limits the search to
                    // one account; the name fields display as "code name".
                    dataBuff.setValue("StartCode_", Code);
                    dataBuff.setValue("EndCode_", Code);
                    dataBuff.setValue("accountName", Code + " " + Name);
                    dataBuff.setValue("endAccountName", Code + " " + Name);

                    // Name1_ carries combined values: Code_ is split on "-" and Name1_ on a
                    // backtick. For example, Code_ "1001-OB7" with Name1_ "Cash`Shop" gives
                    // StartCode_/EndCode_ "1001", ObjCode_ "OB7", ObjName_ "Shop" and accountName
                    // "1001 Cash". If either value has no separator, the settings made above stay.
                    if (!Utils.isEmpty(Name1)) {
                        String[] oCode = Code.split("-");
                        String[] oName = Name1.split("`");
                        if (oCode.length > 1 && oName.length > 1) {
                            dataBuff.setValue("ObjCode_", oCode[1]);
                            dataBuff.setValue("ObjName_", oName[1]);
                            dataBuff.setValue("StartCode_", oCode[0]);
                            dataBuff.setValue("EndCode_", oCode[0]);
                            dataBuff.setValue("accountName", oCode[0] + " " + oName[0]);
                            dataBuff.setValue("endAccountName", oCode[0] + " " + oName[0]);
                        }
                    }
                    // From here the form works on the buffer's record instead of the empty row.
                    search.dataRow(dataBuff);
                }

                // The current year-month is written to the empty starting row only when there was
                // no drill-down.
                if (Utils.isEmpty(Code)) {
                    search.dataRow().setValue("StartYM_", new FastDate().getYearMonth());
                    search.dataRow().setValue("EndYM_", new FastDate().getYearMonth());
                }

                // On a phone, the account and posting filters default to hidden, while the
                // year-month fields are always forced visible. A PC makes them selectable and
                // switches to a "_pc" template id.
                int display = ViewDisplay.默认隐藏.ordinal();
                // 根据不同的终端类型从不同的配置文件读取模版样式
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                // 定义默认的样式
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // 对象
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getCodeName("对象名称", "ObjCode_", new String[]{"accountingObjDialog", "true"})
                                .field("ObjCode_,ObjName_")));
                // 起始年月
                search.addBlock(formStyle.getDatetime("起始年月", "StartYM_").setKind(DatetimeKindEnum.YearMonth))
                        .display(ViewDisplay.强制显示.ordinal());
                // 结束年月
                search.addBlock(formStyle.getDatetime("结束年月", "EndYM_").setKind(DatetimeKindEnum.YearMonth))
                        .display(ViewDisplay.强制显示.ordinal());
                // 起始科目
                search.addBlock(formStyle
                        .getCodeName("起始科目", "StartCode_", new String[]{"showAccountWindowDialog"})
                        .field("StartCode_,accountName")).display(display);
                // 结束科目
                search.addBlock(formStyle
                        .getCodeName("结束科目", "EndCode_", new String[]{"showAccountWindowDialog"})
                        .field("EndCode_,endAccountName")).display(display);
                // 是否包含未过账凭证
                search.addBlock(formStyle.getBoolean("包含未过账凭证", "IsPosting")).display(display);

                // 读取配置文件
                search.loadConfig(this);
                // Reads submitted values after loadConfig and after every block has been added, so
                // the blocks must exist before this call.
                search.readAll(this.getRequest(), "submit");
                // 根据查询信息，查询出对应信息
                DataRow current = search.dataRow();
                // 科目编号
                current.setValue("Code_", this.getRequest().getParameter("ItemCode_"));
                // Code_ is overwritten with the ItemCode_ request parameter, which is null when
                // the request lacks it, before the row is sent to the service.
                ServiceSign svr = FinanceServices.SvrObjSubsidiaryLedger.search.callLocal(this, current);

                // A failure shows the service message and returns the page with no export link or
                // result list; unlike the general ledger, the message is not written to a buffer.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // 导出excel
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                // The export link is added before the layout branch, so phone and PC both get it;
                // export() below consumes the service id and export key.
                section2.addUrl().setSite("FrmObjSubsidiaryLedger.export").setName("导出到Excel")
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());

                // 手机端使用卡片块展示，电脑端使用表格展示
                if (getClient().isPhone()) {

                    // On a phone, each result row is shown as a stack of blocks: number and
                    // direction, account, date and voucher, the three amounts, and the summary.
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut).strict(false);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    // 序号，方向
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    block1.slot0(blockStyle.getIt());
                    block1.slot1(blockStyle.getRowString2("方向", "DrCr_"));

                    VuiBlock2101 blockCode = new VuiBlock2101(chunk);
                    blockCode.slot0(blockStyle.getRowString2("科目编码", "Code_"));
                    blockCode.slot1(blockStyle.getRowString2("科目名称", "CodeName_"));

                    // 日期，凭证号
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(blockStyle.getRowString2("日期", "TBDate_"));
                    // The voucher link reads TBNo_ from dataOut's current record when the URL is
                    // built and appends "-1", matching the grid link below.
                    block2.slot1(blockStyle.getRowString2("凭证单号", "TBNo_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", dataOut.getString("TBNo_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                        return url.getUrl();
                    }));

                    // 借方，贷方，余额
                    VuiBlock3101 block3 = new VuiBlock3101(chunk);
                    block3.slot0(blockStyle.getRowNumber("借方", "DrAmount_"));
                    block3.slot1(blockStyle.getRowNumber("贷方", "CrAmount_"));
                    block3.slot2(blockStyle.getRowNumber("余额", "Amount_"));

                    new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("摘要", "Desc_"));

                } else {
                    // On a PC, one grid lists the same fields as the phone cards, plus a row
                    // number column.
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    new StringField(grid, "日期", "TBDate_", 4);
                    new StringField(grid, "科目编码", "Code_", 4);
                    new StringField(grid, "科目名称", "CodeName_", 8);
                    StringField s2 = new StringField(grid, "凭证单号", "TBNo_", 4);
                    s2.setAlign("center");
                    // Opens the voucher editor for this row's TBNo_ with "-1" appended, for
                    // example "AB123" becomes "AB123-1".
                    s2.createUrl((record, url) -> {
                        url.setSite("TFrmAccBook.modify");
                        url.putParam("tbNo", record.getString("TBNo_") + "-1");
                        url.setTarget("TFrmAccBook.modify");
                    });
                    new StringField(grid, "摘要", "Desc_", 8);

                    new DoubleField(grid, "借方", "DrAmount_", 4);
                    new DoubleField(grid, "贷方", "CrAmount_", 4);
                    new StringField(grid, "方向", "DrCr_", 2);
                    new DoubleField(grid, "余额", "Amount_", 4);
                }
            }
            return jspPage;
        }
    }

    /**
     * Hands the export to the shared Excel export queue under this form's name and export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmObjSubsidiaryLedger", "FrmObjSubsidiaryLedger.export");
    }

    /**
     * Function dispatch is left to the base class's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
