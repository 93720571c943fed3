/*
 * Builds the personal item-requisition report page. It shows a search form whose values persist in
 * a per-user memory buffer. Once the form is submitted, it shows the rows returned by the local
 * searchReport service, as stacked cards on phones or as a two-line grid elsewhere. execute first
 * assembles the header, help text and search fields, and until the request carries a submit it
 * returns with only the form. Only then does it call the service with the form's data row; a
 * failed call shows its message instead of results.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Description("查询物品领用明细")
@Webform(module = "FrmChargeManage", name = "个人领用报表", group = MenuGroupEnum.管理报表)
@Permission("acc.report.office")
@Component
@Scope("prototype")
public class FrmChargeBUReport extends CustomForm {

    /**
     * Every request rebuilds the page from scratch, with the search form bound to the memory
     * buffer opened below rather than to fields of this object.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("个人领用报表");

        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("查询物品领用明细");
        // The buffer is keyed by the user code and this form's name, so each user gets their own
        // saved search values; try-with-resources closes it on every return path inside the block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeBUReport")) {

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmChargeBUReport");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").autofocus(true));
            // On phones the optional fields start hidden and the phone template is used; the PC
            // branch switches to selectable display and a _pc template, e.g.
            // FrmChargeBUReport_execute_search versus FrmChargeBUReport_execute_search_pc.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The employee code is readonly and filled through the showWorker picker, and unlike
            // the two fields after it, it is forced visible on both device types.
            search.addBlock(style.getCodeName("员工工号", "HCode_", "showWorker")
                    .placeholder("请点击获取员工")
                    .readonly(true))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("物品查询", "WareName_"))
                    .display(display);
            search.addBlock(style.getString("仓别", "CWCode_")
                    .dialog(DialogConfig.showPartStockDialog())
                    .placeholder("请点击选择仓别"))
                    .display(display);
            // 载入自定义属性配置
            search.loadConfig(this);

            // readAll reads the request into the form's row and reports whether submit was
            // present; without it the page holds only the form and no service call is made.
            boolean submit = search.readAll(getRequest(), "submit", "search");
            if (!submit) {
                return jspPage;
            }

            DataRow headIn = search.dataRow();
            // The form's own data row, with search text, employee code, item name and warehouse,
            // is passed as the service head.
            var svr = FinanceServices.SvrChargeInfo.searchReport.callLocal(this, headIn);
            if (!svr.isFail()) {
                DataSet dataOut = svr.dataOut();

                // Phone clients get the card layout: blocks filled through slot0 and slot1 hold
                // two values, those filled only through slot0 hold one.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                    var block1 = new VuiBlock2101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    block1.slot1(chunkStyle.getString2("姓名", "Name_").hideTitle(true));
                    var block2 = new VuiBlock2201(chunk);
                    block2.slot0(chunkStyle.getString2("职位", "Position_"));
                    block2.slot1(chunkStyle.getString2("部门", "DeptName_"));
                    var block3 = new VuiBlock2101(chunk);
                    block3.slot0(chunkStyle.getRowString2("手机", "Mobile_"));
                    block3.slot1(chunkStyle.getRowString2("入职日期", "EntryDate_"));
                    // This custom row renders EntryDate_ as its date part only, read through the
                    // lambda from dataOut's current record.
                    block3.slot1(chunkCommonStyle.getCustomRowString("入职日期", "EntryDate_", () -> {
                        return dataOut.getDatetime("EntryDate_").getDate();
                    }));
                    var block4 = new VuiBlock2101(chunk);
                    // WorkStatus_ is shown through toList, which supplies the ordered labels for
                    // the numeric status.
                    block4.slot0(chunkStyle.getRowNumber("在职状态", "WorkStatus_").toList("未入职", "在职中", "已离职"));
                    block4.slot1(chunkStyle.getRowString2("名称", "WareName_"));
                    var block5 = new VuiBlock2101(chunk);
                    block5.slot0(chunkStyle.getRowString2("规格", "WareSpec_"));
                    block5.slot1(chunkStyle.getRowString2("单位", "Unit_"));
                    var block6 = new VuiBlock1101(chunk);
                    // IsSerialNumber_ is shown as blank or a check mark through the same
                    // ordered-label mapping.
                    block6.slot0(chunkStyle.getRowNumber("需要归还", "IsSerialNumber_").toList("", "√"));
                    var block7 = new VuiBlock2101(chunk);
                    block7.slot0(chunkStyle.getRowNumber("数量", "Stock_"));
                    block7.slot1(chunkStyle.getRowString2("领用时间", "OutDate_"));
                    var block8 = new VuiBlock1101(chunk);
                    block8.slot0(chunkStyle.getRowString2("仓别", "CWCode_"));
                } else {
                    // table 网格
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    var col1 = new StringField(grid, "姓名", "Name_", 2);
                    col1.setShortName("");
                    new StringField(grid, "职位", "Position_", 4);
                    new StringField(grid, "部门", "DeptName_", 4);
                    new StringField(grid, "手机", "Mobile_", 4);
                    new DateField(grid, "入职日期", "EntryDate_", 3);
                    var col7 = new RadioField(grid, "在职状态", "WorkStatus_", 2);
                    col7.add("未入职","在职中","已离职");
                    new StringField(grid, "名称", "WareName_", 4);
                    new StringField(grid, "规格", "WareSpec_", 2);
                    new DoubleField(grid, "数量", "Stock_", 2);
                    var col11 = new StringField(grid, "单位", "Unit_", 2);
                    col11.setAlign("center");
                    new StringField(grid, "仓别", "CWCode_", 4);
                    var col12 = new RadioField(grid, "需要归还", "IsSerialNumber_", 2);
                    col12.setAlign("center");
                    col12.add("", "√");
                    new StringField(grid, "领用时间", "OutDate_", 3);
                    var line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    new StringField(line, "备注", "Remark_", 12);
                    // The remark cell spans every master column except the first; e.g. with 14
                    // master fields it spans 13, so the blank cell sits alone under the first
                    // column.
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    // Runs before each line is output and hides the remark line for records whose
                    // Remark_ is an empty string, so such records take a single line.
                    grid.setBeforeOutput((line1) -> {
                        String remark = line1.dataSet().getString("Remark_");
                        line1.setVisible(!"".equals(remark));
                    });
                }
            } else {
                // On failure no result area is built and only the service message is shown.
                jspPage.setMessage(svr.dataOut().message());
            }
        }
        return jspPage;
    }

    /**
     * Forwards every function id to the base form's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
