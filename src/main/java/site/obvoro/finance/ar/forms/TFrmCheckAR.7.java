package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import java.text.ParseException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    public IPage showDetail() throws ParseException {
	UICustomPage jspPage = new UICustomPage(this);
	UIHeader header = jspPage.getHeader();
	header.setPageTitle("应收对账单（经营历程）");
	UIFooter footer = jspPage.getFooter();
	footer.addButton("保存", "javascript:updateData('TFrmCheckAR.saveTBDetailRemark')");

	// Two buffers are used: one private to this detail page, and one shared with the summary form
	// that holds currency, type and month range.
	try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmCheckAR.showDetail"});
		MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), TFrmCheckAR.class.getSimpleName()})) {
	    jspPage.addScriptFile("js/modifyDocument-7.js");
	    jspPage.addScriptFile("js/TFrmCheckAR.js");
	    jspPage.addScriptCode(html -> {
		html.println("trPosition();");
		html.println("clearNearHidden();");
	    });

	    // 输入查询条件
	    var search = jspPage.createSearch(buff);
	    search.setAction("TFrmCheckAR.showDetail");
	    String currency = jspPage.getValue(buffSearch, "Currency_");//系统提示币种

	    // 获取输入参数
	    String cusCode = jspPage.getValue(buff, "cusCode");
	    String ym = jspPage.getValue(buff, "ym");
	    String tb = jspPage.getValue(buffSearch, "tb");

	    // With no month chosen, the current month is used and written back to both buffers so this
	    // page and the summary search agree on the period.
	    if ("".equals(ym)) {
		ym = new Datetime().getYearMonth();  //获取年月
		buff.setValue("ym", ym);
		buffSearch.setValue("YMFrom", ym);
		buffSearch.setValue("YMTo", ym);
	    }
	    String srcUrl = jspPage.getValue(buff, "url");

	    // Without a return URL stored in the buffer, the left menu links to the yearly view for
	    // the same customer, passing the January amount along.
	    if (Utils.isEmpty(srcUrl)) {
		UrlRecord menuUrl = new UrlRecord();
		menuUrl.setSite("TFrmCheckAR.showDetailByYear");
		menuUrl.putParam("cusCode", cusCode);
		menuUrl.putParam("januaryAmount", jspPage.getValue(buff, "januaryAmount"));
		header.addLeftMenu(menuUrl.getUrl(), "应收账款汇总表月明细");
	    } else {
		header.addLeftMenu(srcUrl, "返回上级");
	    }

	    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
	    // When the customer code is not in the cache, the code itself is shown as the short name.
	    String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
	    StringField fdCusName = new StringField(search, "客户简称", "CusName_");
	    fdCusName.setReadonly(true);
	    search.current().setValue(fdCusName.getField(), cusName);
	    buff.setValue(fdCusName.getField(), cusName);

	    DateField fdDateFrom = new DateField(search, "起始日期", "dateFrom");
	    fdDateFrom.setPlaceholder("yyyy-MM-dd");
	    fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");//输入框内日期格式校验
	    fdDateFrom.setRequired(true);
	    // The date range defaults to the first and last day of the chosen month; readAll below may
	    // replace them with submitted values.
	    search.current().setValue(fdDateFrom.getField(), new Datetime(ym).toMonthBof().getDate());

	    DateField fdDateTo = new DateField(search, "截止日期", "dateTo");
	    fdDateTo.setPlaceholder("yyyy-MM-dd");
	    fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");//输入框内日期格式校验
	    fdDateTo.setRequired(true);
	    search.current().setValue(fdDateTo.getField(), new Datetime(ym).toMonthEof().getDate());

	    // The invoiced filter is offered only to this one corporation; for others PayRemark_ reads
	    // as empty and is sent that way to the service.
	    if ("184023".equals(getCorpNo())) {
		var optionField2 = new OptionField(search, "开票否", "PayRemark_");
		optionField2.put("", "请选择");
		optionField2.put("true", "已开票");
		optionField2.put("false", "未开票");
	    }
	    new ButtonField(search.getButtons(), "查询", "submit", "search");
	    search.readAll();

	    String dateFrom = fdDateFrom.getString();
	    String dateTo = fdDateTo.getString();
	    // Falls back to the current month only when the start date is empty; an empty end date
	    // alone is passed through unchanged.
	    if ("".equals(dateFrom)) {
		dateFrom = new Datetime().toMonthBof().getDate();
		dateTo = new Datetime().toMonthEof().getDate();
	    }

	    // 获取期初数据
	    DataRow head = new DataRow();
	    head.setValue("CusCode_", cusCode);
	    head.setValue("TBDate_From", dateFrom);
	    head.setValue("TBDate_To", dateTo);
	    head.setValue("TB_", tb);
	    // 追加调整区分
	    head.setValue("AdjAmountTag", true);
	    // 追加开票否取值
	    head.setValue("PayRemark_", search.current().getString("PayRemark_"));
	    head.setValue("Currency_", currency);
	    ServiceSign svr = FinanceServices.TAppCusBook.get_custrade_history.callLocal(this, head);
	    // On service failure the page returns with only the message, skipping the grid and
	    // toolbar.
	    if (svr.isFail()) {
		jspPage.setMessage(svr.message());
		return jspPage;
	    }
	    DataSet dataOut = svr.dataOut();

	    // 取本界面所要显示的字段小计
	    dataOut.last();
	    double amount1 = dataOut.getDouble("Amount1");

	    // 追加取退货额
	    double amount5 = dataOut.getDouble("Amount5");
	    double amount4 = dataOut.getDouble("Amount4");
	    double amount2 = dataOut.getDouble("Amount2");
	    double amount3 = dataOut.getDouble("Amount3");
	    double amount6 = dataOut.getDouble("Amount6");
	    // The last row of dataOut carries the totals; it is read into amount1..amount6 and then
	    // deleted so the grid and phone list show only document rows, while the toolbar totals
	    // still use the saved values.
	    dataOut.delete();  //删除最后一行

	    // Rewind after the delete so rendering starts from the first document row.
	    dataOut.first();

	    if (getClient().isPhone()) {
		VuiChunk chunk = new VuiChunk(jspPage.getContent());
		chunk.dataSet(dataOut);
		var chunkStyle = chunk.defaultStyle();
		var chunkStyle2 = new SsrChunkStyleCommon();

		var block1 = new VuiBlock2101(chunk);
		block1.slot0(chunkStyle.getIt());
		block1.slot1(chunkStyle.getRowString2("单据日期", "TBDate_"));

		var block3 = new VuiBlock1101(chunk);
		block3.slot0(chunkStyle2.getCustomRowString("单据编号", "TBNo_", () -> {
		    String TB = dataOut.getString("TB_");
		    String tbNo = dataOut.getString("TBNo_");
		    UrlRecord url = new UrlRecord();
		    // The opening balance row has the marker text "(期初数据)" as its number and no document
		    // behind it, so it is shown as plain text without a link.
		    if (!"(期初数据)".equals(tbNo)) {
			String url1 = null;
			switch (TBType.of(TB)) {
			    case BC:
			    case BE:
			    case AG:
			    case AI:
			    case BG:
			    case AB:
				url1 = String.format("TFrmTran%s.modify?tbNo=%s", TB, tbNo);
				break;
			    // Documents of type AA open in the AB edit form, not in a form named after AA.
			    case AA:
				url1 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
				break;
			    case AR:
			    case AP:
			    case PA:
			    case PB:
			    case RA:
			    case RB:
			    case FY:
				url1 = String.format("TFrmPaid%s.modify?tbNo=%s", TB, tbNo);
				break;
			}
			url.setSite(url1);
			return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getString("TBNo_"));
		    }
		    return dataOut.getString("TBNo_");
		}));

		var block2 = new VuiBlock3201(chunk);
		block2.slot0(chunkStyle.getString2("单据类型", "TBName"));
		// A scale of -2 rounds amounts to two decimal places before they are turned into text.
		block2.slot1(chunkStyle2.getCustomString("销售额", "Amount1", () -> "" + dataOut.getDouble("Amount1", -2)));
		block2.slot2(chunkStyle2.getCustomString("退货额", "Amount5", () -> "" + dataOut.getDouble("Amount5", -2)));

		var block4 = new VuiBlock3201(chunk);
		block4.slot0(chunkStyle2.getCustomString("调整额", "Amount4", () -> "" + dataOut.getDouble("Amount4", -2)));
		block4.slot1(chunkStyle2.getCustomString("收款额", "Amount2", () -> "" + dataOut.getDouble("Amount2", -2)));
		block4.slot2(chunkStyle2.getCustomString("应收账款", "Amount3", () -> "" + dataOut.getDouble("Amount3", -2)));

		var block5 = new VuiBlock3201(chunk);
		block5.slot0(chunkStyle.getString2("销项税", "Amount6"));
		block5.slot1(chunkStyle2.getCustomString("更新人员", "UpdateUserName", () -> {
		    UrlRecord url = new UrlRecord();
		    url.setSite("UserInfo");
		    url.putParam("code", dataOut.getString("UpdateUser_"));
		    url.putParam("bgu", "TFrmCheckAR");
		    url.putParam("bgn", "应收账款汇总表");
		    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("UpdateUserName"));
		}));
		block5.slot2(chunkStyle2.getCustomString("制单人员", "AppUserName", () -> {
		    UrlRecord url = new UrlRecord();
		    url.setSite("UserInfo");
		    url.putParam("code", dataOut.getString("AppUser_"));
		    url.putParam("bgu", "TFrmCheckAR");
		    url.putParam("bgn", "应收账款汇总表");
		    return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), dataOut.getString("AppUserName"));
		}));
	    } else {
		// 显示查询结果到页面
		DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
		// A page size of 1000 keeps a typical month of documents on one page.
		grid.getPages().setPageSize(1000);

		new ItField(grid);
		new DateField(grid, "单据日期", "TBDate_");
		StringField col2 = new StringField(grid, "单据编号", "TBNo_", 6);
		col2.createUrl((record, url) -> {
		    String TB = record.getString("TB_");
		    String tbNo = record.getString("TBNo_");
		    if (!"(期初数据)".equals(tbNo)) {
			String url1 = null;
			switch (TBType.of(TB)) {
			    case BC:
			    case BE:
			    case AG:
			    case AI:
			    case BG:
			    case AB:
				url1 = String.format("TFrmTran%s.modify?tbNo=%s", TB, tbNo);
				break;
			    case AA:
				url1 = String.format("TFrmTranAB.modify?tbNo=%s", tbNo);
				break;
			    case AR:
			    case AP:
			    case PA:
			    case PB:
			    case RA:
			    case RB:
			    case FY:
				url1 = String.format("TFrmPaid%s.modify?tbNo=%s", TB, tbNo);
				break;
			}
			if (getClient().isPhone()) {
			    url.setSite(url1);
			} else {
			    // On desktop the link calls a page script with the row number and target URL
			    // instead of navigating directly; on phone the raw edit URL is used.
			    url.setSite(String.format("javascript:showBillDetailed('%s','%s',2)", record.dataSet().recNo(), url1));
			}
		    }
		});
		new StringField(grid, "单据类型", "TBName", 6);
		new DoubleField(grid, "销售额", "Amount1", 4);
		//追加退货额
		new DoubleField(grid, "退货额", "Amount5", 4);
		new DoubleField(grid, "调整额", "Amount4", 4);
		new DoubleField(grid, "收款额", "Amount2", 4);

		new DoubleField(grid, "销项税", "Amount6", 4);
		new DoubleField(grid, "应收账款", "Amount3", 4);
		AbstractGridLine line1 = grid.getLine(1);
		new StringField(line1, "单据备注", "Remark_", 2).setReadonly(false);
		new StringField(line1, "收款备注", "PayRemark_", 2).setReadonly(false);

		ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
		expender.setShortName("");
		expender.createText((record, html) -> {
		    String tbNo = record.getString("TBNo_");
		    // No expand link for the opening balance row, because it has no update or creator user
		    // to show.
		    if ("(期初数据)".equals(tbNo)) {
			html.print("");
		    } else {
			String url = String.format("<a href=\"javascript:displaySwitch('%d')\">展开</a>",
				grid.dataSet().recNo());
			html.print(url);
		    }
		});

		new UserField(grid.getExpender(), "更新人员", "UpdateUser_", "UpdateUserName");
		new UserField(grid.getExpender(), "制单人员", "AppUser_", "AppUserName");
		//调整标签宽度
		OperaField opera2 = new OperaField(grid);
		opera2.setWidth(3);
		opera2.setField("opera2");
		opera2.setValue("备注");
		opera2.setName("查看");
		opera2.setShortName("");
		opera2.createText((record, html) -> {
		    String tbNo = record.getString("TBNo_");
		    if ("(期初数据)".equals(tbNo)) {
			html.print("");
		    } else {
			String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">备注</a>",
				record.dataSet().recNo());
			html.print(url);
		    }
		});

		// The second line of each record holds the two remarks and is shown only when at least one
		// remark is non-empty.
		grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_")) || !"".equals(line.dataSet().getString("PayRemark_"))));
		// Column spans of the remark line are set so the two editable cells stretch across the row
		// under the first line.
		line1.getCell(0).setColSpan(5);
		line1.getCell(1).setColSpan(6);
	    }

	    // 创建工具栏
	    UIToolbar toolbar = jspPage.getToolBar(this);

	    UISheetHelp section1 = new UISheetHelp(toolbar);
	    section1.addLine("用于查询客户某段时间范围内的销售单据明细，点击单据编号可查询单据详细信息。");

	    UISheetLine section2 = new UISheetLine(toolbar);
	    section2.setCaption("数据合计");
	    new StrongItem(section2).setName("销售额").setValue(amount1);
	    new StrongItem(section2).setName("退货额").setValue(amount5);
	    new StrongItem(section2).setName("调整额").setValue(amount4);
	    new StrongItem(section2).setName("收款额").setValue(amount2);
	    new StrongItem(section2).setName("应收账款").setValue(amount3);

	    // 追加本年销售总额和本年收款总额
	    new StrongItem(section2).setName("本年销售总额").setValue(dataOut.head().getDouble("AddAmount_"));
	    new StrongItem(section2).setName("本年收款总额").setValue(dataOut.head().getDouble("ActualAmount_"));
	    // 追加销项税
	    new StrongItem(section2).setName("销项税").setValue(amount6);

	    UISheetUrl section3 = new UISheetUrl(toolbar);
	    UrlRecord url1 = section3.addUrl();
	    url1.setName("+收款单");
	    url1.setSite("TFrmCheckAR.appendAR");
	    url1.putParam("cusCode", cusCode);
	    UISheetUrl section4 = new UISheetUrl(toolbar);
	    UrlRecord url3 = section4.addUrl();
	    url3.setName("打印应收对账详单");
	    url3.setSite("TFrmCheckAR.printDetailPDF");
	    url3.putParam("cusCode", cusCode);
	    url3.setTarget("_blank");
	    // 导出到XLS
	    UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
	    UrlRecord url4 = section5.addUrl();
	    url4.setName("导出到XLS").setSite("TFrmCheckAR.exportCheckAR");
	    // Export reuses the service id and export key of this query so the file matches what is on
	    // screen.
	    url4.putParam("service", svr.id());
	    url4.putParam("exportKey", svr.getExportKey());
	    String msg = jspPage.getValue(buff, "msg");
	    // A message left by an earlier action is shown once and then cleared so it does not appear
	    // again on reload.
	    if (!"".equals(msg)) {
		jspPage.setMessage(msg);
		buff.setValue("msg", "");
	    }
	}
	return jspPage;
    }
}
