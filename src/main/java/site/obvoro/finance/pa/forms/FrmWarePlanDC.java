/*
 * Shows asset purchase progress for a search and lets the user close or reopen selected detail
 * lines. execute keeps the search values in a per-user MemoryBuffer keyed "FrmWarePlanDC" and
 * sends the search row to the SvrPlanTranDC search service. It shows the result as stacked blocks
 * on phones or as a two-line grid elsewhere, with each row's checkbox holding "TBNo`It". The
 * footer buttons call updateFinish with status 2 or 0, and the hidden form posts to update_finish.
 * update_finish calls the update service, writes a result message into the same buffer and
 * redirects back to execute, which shows that message once.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.pa.core.WareFinish;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Permission("ware.tran.af")
@Webform(module = "pa", group = MenuGroupEnum.管理报表, name = "采购进度查询")
@Description("对资产采购进度进行查询及结案或反结案操作")
@Submenu(subname = "进度查询", parent = "FrmWareTranDC", order = 2)
@Scope("prototype")
@Component
@LastModified(name = "张三", date = "2023-09-06")
public class FrmWarePlanDC extends CustomForm {
	@Override
	public IPage execute() throws Exception {
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.setPageTitle("采购进度查询");
		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine("资产采购进度维护");

		UIFooter footer = jspPage.getFooter();
		footer.setCheckAllTargetId("checkboxName");
		footer.addButton("已结案", "javascript:updateFinish(2)");
		footer.addButton("反结案", "javascript:updateFinish(0)");

		// The buffer key matches the one in update_finish, so a message stored there after a close
		// or reopen is read here on the redirect.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWarePlanDC")) {
			jspPage.addScriptFile("js/ware/FrmWarePlanDC.js");

			jspPage.addScriptCode(html -> {
				html.println("trCheck();");
				html.println("trPosition();");
				html.println("clearNearHidden();");
			});
			// Hidden form that posts tbNo, newStatus, checkboxName and finishRemark to
			// update_finish; the browser requires the remark before submitting.
			jspPage.appendContent(html -> {
				html.println("<div id=\"finishRemark\" style=\"display: none;\">");
				html.println("<form method=\"post\" action=\"FrmWarePlanDC.update_finish\">");
				html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
				html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
				html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
				html.println("  <br/>");
				html.println("  <div>备注：");
				html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"备注不允许为空\" autocomplete=\"off\" required />");
				html.println("  </div>");
				html.println("  <div style=\"margin: 0.5em;\">");
				html.println("      <button name=\"submit\">确认</button>");
				html.println("      <button type=\"button\" id=\"cancel\">取消</button>");
				html.println("  </div>");
				html.println("  </form>");
				html.println("</div>");
			});
			VuiForm search = new VuiForm(jspPage.getContent());
			search.action("FrmWarePlanDC").buffer(buff).dataRow(new DataRow()).strict(false);
			// Phones get the hidden-by-default display and the base template id; other clients get
			// the optional display and the "_pc" template, and the department block below uses
			// this display value.
			int display = ViewDisplay.默认隐藏.ordinal();
			search.templateId(this.getClass().getSimpleName() + "_execute_search");
			if (!isPhone()) {
				display = ViewDisplay.选择显示.ordinal();
				search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
			}
			var formStyle = search.defaultStyle();
			search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
			search.addBlock(formStyle.getString("采购单号", "TBNo_"));
			// Defaults go into the fresh row before loadConfig and readAll, so those calls can
			// replace them: bill numbers matching "DC*" and a date range from 30 days ago to
			// today.
			search.dataRow().setValue("TBNo_", "DC*");
			search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
			search.dataRow().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -30)).setValue("TBDate_To",
					new FastDate());
			// The empty key maps to all statuses, so no Finish_ filter is applied unless a status
			// is picked.
			search.addBlock(formStyle.getString("结案状态", "Finish_").toMap("", "全部状态").toMap(WareFinish.getItems()));
			search.addBlock(formStyle.getCodeName("部门查询", "DeptCode_", DialogConfig.showDepartmentDialog()).placeholder("请点击获取部门"))
					.display(display);

			search.loadConfig(this);
			search.readAll(getRequest(), "submit");
			LocalService svr = new LocalService(this, FinanceServices.SvrPlanTranDC.search.id());
			// The whole search row, including the defaults above, becomes the service head.
			svr.dataIn().head().copyValues(search.dataRow());
			// If the search fails, the page returns with the service message and no list.
			if (!svr.exec()) {
				jspPage.setMessage(svr.message());
				return jspPage;
			}
			DataSet dataOut = svr.dataOut();

			// The message left by update_finish is shown once and then cleared, so a later refresh
			// does not repeat it.
			String msg = jspPage.getValue(buff, "msg");
			if (!"".equals(msg)) {
				jspPage.setMessage(msg);
				buff.setValue("msg", "");
			}
			// The phone layout renders one chunk per record.
			if (getClient().isPhone()) {
				VuiChunk chunk = new VuiChunk(jspPage.getContent());
				chunk.dataSet(dataOut);
				chunk.strict(false);
				var style = chunk.defaultStyle();
				var commonStyle = new SsrChunkStyleCommon();

				var block11 = new VuiBlock2101(chunk);
				// The checkbox value joins bill number and line number with a backtick, for
				// example "DC001`3". update_finish splits on that character, so the grid checkbox
				// uses the same format.
				block11.slot0(style.getCheckboxIt("checkboxName", () -> {
					return String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"));
				}));
				block11.slot1(style.getString2("", "WareName_"));

				var block21 = new VuiBlock2101(chunk);
				block21.slot0(style.getRowString2("单号", "TBNo_").url(() -> {
					return new UrlRecord().setSite("FrmWareTranDC.modify").putParam("tbNo", dataOut.getString("TBNo_"))
							.getUrl();
				}));
				block21.slot1(style.getRowString2("日期", "TBDate_"));

				var block31 = new VuiBlock3201(chunk);
				block31.slot0(style.getString2("单序", "It_"));
				block31.slot1(style.getString2("使用状态", "Finish_").toMap(WareFinish.getItems()));
				block31.slot2(style.getString2("单位", "Unit_"));

				var block4 = new VuiBlock3201(chunk);
				// An AssetType_ of 0 shows as expense asset; any other value shows as fixed asset.
				block4.slot0(commonStyle.getCustomString("折旧类别", "AssetType_", () -> {
					int assetType = dataOut.getInt("AssetType_");
					return assetType == 0 ? "费用资产" : "固定资产";
				}));
				block4.slot1(style.getString2("部门", "DeptName_"));
				block4.slot2(style.getString2("采购人", "UserName_"));

				var block5 = new VuiBlock3201(chunk);
				block5.slot0(style.getRowString2("采购量", "Num_"));
				block5.slot1(style.getRowString2("已进货", "AFNum_"));
				block5.slot2(style.getRowString2("金额", "OriAmount_"));

				var block6 = new VuiBlock1101(chunk);
				block6.slot0(style.getRowString2("供应商", "SupName_"));

				var block7 = new VuiBlock1101(chunk);
				block7.slot0(style.getRowString2("单身备注", "Remark_"));

				var block8 = new VuiBlock1101(chunk);
				block8.slot0(style.getRowString2("结案备注", "FinishRemark_"));
			} else {
				DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
				AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
				select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s\"/>",
						record.getString("TBNo_"), record.getString("It_")));
				new ItField(grid);
				new DateField(grid, "日期", "TBDate_");
				StringField lin2 = new StringField(grid, "单号", "TBNo_", 5);
				lin2.setAlign("center").createUrl((record, url) -> {
					url.setSite("FrmWareTranDC.modify");
					url.putParam("tbNo", record.getString("TBNo_"));
				});
				StringField lin3 = new StringField(grid, "单序", "It_", 2);
				lin3.setAlign("center");
				new RadioField(grid, "使用状态", "Finish_", 3).add(WareFinish.getNames());
				StringField lin5 = new StringField(grid, "资产名称", "WareName_", 6);
				lin5.setShortName("");
				StringField lin6 = new StringField(grid, "型号", "WareSpec_", 6);
				lin6.setShortName("");
				StringField lin7 = new StringField(grid, "单位", "Unit_", 3);
				lin7.setAlign("center");
				StringField lin8 = new StringField(grid, "折旧类别", "AssetType_", 3);
				lin8.setAlign("center").createText((record, html) -> {
					int assetType = record.getInt("AssetType_");
					html.print(assetType == 0 ? "费用资产" : "固定资产");

				});
				new StringField(grid, "供应商", "SupName_", 6);
				new StringField(grid, "部门", "DeptName_", 4);
				new StringField(grid, "采购人", "UserName_", 4);
				new DoubleField(grid, "采购量", "Num_");
				new DoubleField(grid, "已进货", "AFNum_");
				new DoubleField(grid, "金额", "OriAmount_");

				// The second grid line under each record holds the detail remark and the closing
				// remark. The blank first cell keeps them clear of the select column, with the
				// remark cells spanning 7 and 8 columns.
				var line1 = grid.getLine(1);
				new StringField(line1, "", "blank1");
				new StringField(line1, "单身备注", "Remark_");
				line1.getCell(1).setColSpan(7);
				new StringField(line1, "结案备注", "FinishRemark_");
				line1.getCell(2).setColSpan(8);
			}

		}
		return jspPage;
	}

	/**
	 * 解析前端传过来的参数，判断是否有选中的采购明细单，若有则调服务接口进行结案或反结案操作，否则提示未勾选
	 */
	public IPage update_finish() {
		String chk = getRequest().getParameter("checkboxName");
		// The tbNo parameter is split on commas into "TBNo`It" entries. For example,
		// "DC001`1,DC001`2" yields two entries that become two dataset rows below.
		String[] tbNos = getRequest().getParameter("tbNo").split(",");
		String newStatus = getRequest().getParameter("newStatus");
		String finishRemark = getRequest().getParameter("finishRemark");

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWarePlanDC")) {
			// The check uses the checkboxName parameter, but the rows sent to the service come
			// from tbNo.
			if (chk == null || "".equals(chk)) {
				buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
				return new RedirectPage(this, "FrmWarePlanDC");
			}
			// An empty remark is rejected with a buffered message and a redirect, so the service
			// is not called.
			if ("".equals(finishRemark)) {
				buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
				return new RedirectPage(this, "FrmWarePlanDC");
			}
			DataSet dataIn = new DataSet();
			if (tbNos.length > 0) {
				for (String tbNo : tbNos) {
					// Each entry must contain a backtick: arr[0] is the bill number and arr[1] the
					// line number. Every row gets the same newStatus and remark.
					String[] arr = tbNo.split("`");
					dataIn.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]).setValue("Value", newStatus)
							.setValue("FinishRemark_", finishRemark);
				}
			}
			// The service runs in-process with the whole dataset. On failure its message is
			// buffered for the redirected page.
			ServiceSign svr = FinanceServices.SvrPlanTranDC.update_finish.callLocal(this, dataIn);
			if (svr.isFail()) {
				buff.setValue("msg", svr.message());
				return new RedirectPage(this, "FrmWarePlanDC");
			}
			// Only status "2" (close) and "0" (reopen) set a success message; any other status
			// leaves the buffer untouched.
			if ("2".equals(newStatus)) {
				buff.setValue("msg", "单项结案，执行完成！");
			}
			if ("0".equals(newStatus)) {
				buff.setValue("msg", "单项反结案，执行完成！");
			}
		}
		return new RedirectPage(this, "FrmWarePlanDC");
	}

	/**
	 * Method dispatch by funcCode is left to the base class's default handling.
	 */
	@Override
	public String _call(String funcCode) throws Exception {
		return super.callDefault(funcCode);
	}

}
