/*
 * Builds a searchable list of journal entries. Filter values are the date range, voucher number,
 * maker, document type, status and a row cap. They start from defaults, are overlaid from the
 * request, and are kept in a memory buffer keyed by user and form. That row goes to the
 * searchAccEntry service, and the returned DataSet is drawn as a card list on phones or as a grid
 * elsewhere. The document-type dropdown is filled from download_AccTB, and getTBName supplies its
 * labels from a JSON map cached in the same buffer. If either service call fails, the page shows
 * that message and returns without any result list.
 */
package site.obvoro.finance.accounting.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "会计分录序时簿", group = MenuGroupEnum.管理报表)
@Permission("acc.data.report2")
@Component
@Scope("prototype")
public class FrmAccEntry extends CustomForm {

    /**
     * Builds the whole page in one pass: search form, dropdown data, the search call, the result
     * view, and the totals in the toolbar.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("会计分录序时簿");
        // The buffer is keyed by user code and class name, so each user has their own saved
        // filters for this form. try-with-resources closes it once the page is built, and
        // getTBName depends on it staying open until then.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), FrmAccEntry.class.getSimpleName()})) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // These are defaults only: both dates are today, Status_ is "-2" and at most 500 rows
            // are returned. readAll below overwrites them with the values the user submitted.
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("Status_", "-2");
            current.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search
                    .buffer(buff)
                    .dataRow(current)
                    .strict(false);
            // Optional filter blocks start hidden on phones. On other clients they switch to
            // selectable display, and a PC-specific template id replaces the phone one.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmAccEntry.class.getSimpleName() + "execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.action(FrmAccEntry.class.getSimpleName());
            SsrFormStyleDefault style = search.defaultStyle();
            // One custom search button block holds both the voucher-number field and the
            // MaxRecord_ row cap.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("凭证单号", "TBNo_"), "MaxRecord_"));
            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(0);
            // The maker filter and its user dialog appear only when the ShowAllCus option is on
            // for this user.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", new String[] {DialogConfig.showUserDialog()})).display(display);
            }
            // The dropdown starts with a "*" entry for all document types; service rows are added
            // to it after the failure check.
            var tbMap = style.getString("单别", "TB_");
            tbMap.toMap("*", "全部单别");
            var svr1 = FinanceServices.TAppAccBook.download_AccTB.callLocal(this);
            // On failure the method returns before readAll and the search, so only the message and
            // the partly built form are shown.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            search.addBlock(tbMap).display(display);
            var tbType = svr1.dataOut();
            tbType.first();
            // Walks every row returned by download_AccTB. Each type code is mapped to a label from
            // getTBName, which falls back to the bare code when no label is known.
            while (tbType.fetch()) {
                tbMap.toMap(tbType.getString("TB_"), this.getTBName(buff, tbType.getString("TB_")));
            }
            search.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap));
            search.loadConfig(this);
            // Fills current from the request, so the search below uses the user's filters rather
            // than the defaults set above.
            search.readAll(getRequest(), "submit");

            // The same current row that the form edited is passed to the service as its input.
            var svr2 = FinanceServices.TAppAccBook.searchAccEntry.callLocal(this, current);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style1.getIt());
                // The link is built when the card is rendered and reads dataOut's current row. It
                // appends "-1" to the voucher number, so "AC001" opens TFrmAccBook.modify with
                // tbNo=AC001-1.
                block11.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_") + "-1");
                    return url.getUrl();
                }));

                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(style1.getString2("凭证日期", "TBDate_"));
                block2.slot1(style1.getString2("会计期间", "YearMonth_"));

                VuiBlock1201 block3 = new VuiBlock1201(chunk);
                block3.slot0(style1.getString2("摘要", "Desc_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                // Swaps in an inline template with overflow: auto, so a long account code or name
                // scrolls inside its own item instead of widening the card.
                block4.cpu(new SsrBlock("""
                        <li role='UISsrBlock2201' style="overflow: auto;">
                            ${callback(slot0)}
                            ${callback(slot1)}
                        </li>
                        """));
                block4.slot0(style1.getString2("科目代码", "AccCode_"));
                block4.slot1(style1.getString2("科目名称", "Name_"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(style1.getString2("借方金额", "DrAmount_"));
                block5.slot1(style1.getString2("贷方金额", "CrAmount_"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(style1.getRowString2("制单人", "AppName"));
            } else {
                // The desktop grid shows the same fields as the phone cards, with fixed relative
                // widths and alignment for each column.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);

                DateField col1 = new DateField(grid, "凭证日期", "TBDate_");
                col1.setWidth(7);

                StringField col10 = new StringField(grid, "会计期间", "YearMonth_", 5);
                col10.setAlign("center");

                TBNoFieldNew col11 = new TBNoFieldNew(grid, "凭证单号", "TBNo_", "Status_");
                col11.setWidth(9);
                col11.setAlign("center");
                // Uses the same "-1" suffix as the phone link, so both views open the same voucher
                // form.
                col11.createUrl((record, url) -> {
                    url.setSite("TFrmAccBook.modify");
                    url.putParam("tbNo", record.getString("TBNo_") + "-1");
                });

                new StringField(grid, "摘要", "Desc_", 9);

                new StringField(grid, "科目代码", "AccCode_", 5);

                new StringField(grid, "科目名称", "Name_", 9);

                StringField col4 = new StringField(grid, "借方金额", "DrAmount_", 3);
                col4.setAlign("right");

                StringField col5 = new StringField(grid, "贷方金额", "CrAmount_", 3);
                col5.setAlign("right");

                StringField col6 = new StringField(grid, "制单人", "AppName", 5);
                col6.setAlign("center");
            }

            // The totals come from the result's head fields DrSum_ and CrSum_ as the service
            // supplied them; they are not summed from the displayed rows.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(new UIComponent(section2))
                    .setName("借方金额合计")
                    .setValue(dataOut.head().getDouble("DrSum_"));
            new StrongItem(new UIComponent(section2))
                    .setName("贷方金额合计")
                    .setValue(dataOut.head().getDouble("CrSum_"));
        }
        return jspPage;
    }

    /**
     * Resolves a document-type code to its display label. When the buffer holds no "tbNameMap"
     * JSON, Gson returns null and the map is rebuilt from TAppTBOptions.Search as "code (name)",
     * so code XX with name Foo becomes "XX (Foo)". Fixed labels for AC and AA are then added,
     * replacing any service entries for those codes, and the map is cached back into the buffer.
     * If the options call fails, only AC and AA are cached. Each call parses the cached JSON
     * again.
     */
    private String getTBName(MemoryBuffer buff, String tb) {
        @SuppressWarnings("serial")
        Map<String, String> tbNameMap = new Gson().fromJson(buff.getString("tbNameMap"), new TypeToken<Map<String, String>>() {
        }.getType());
        if (tbNameMap == null) {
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
            tbNameMap.put(TBType.AC.name(), "AC (会计凭证)");
            tbNameMap.put(TBType.AA.name(), "AA (进货单)");
            buff.setValue("tbNameMap", new Gson().toJson(tbNameMap));
        }
        String name = tbNameMap.get(tb);
        // An unknown code is returned unchanged, so the dropdown always has a label to show.
        return name != null ? name : tb;
    }

    /**
     * Sends function ids through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
