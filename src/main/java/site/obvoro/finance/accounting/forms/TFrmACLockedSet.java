/*
 * Shows a month-by-month grid of the three ledger locks and lets the user flip any one of them.
 * execute builds the 起始年月/截止年月 search form, passes its row to TAppACLockedSet.search and adds one
 * column for each entry of LOCKS, whose cells link to modify with the opposite state. modify calls
 * TAppACLockedSet.modify, stores its outcome in the user's TFrmACLockedSet buffer and redirects
 * back to execute. execute then shows that message once and clears it, so the two methods share
 * state only through that buffer.
 */
package site.obvoro.finance.accounting.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 财务关帐设置: the months from YMFrom (the month that 损益结转 links with, else January) to this month, each
 * with its business, finance and general ledger lock, closed or opened through TAppACLockedSet. 损益结转 carries
 * the last month whose finance is closed.
 */
@Webform(module = "TAcc", name = "财务关帐设置", group = MenuGroupEnum.基本设置)
@Permission("acc.base.manage")
@Component
@Scope("prototype")
public class TFrmACLockedSet extends CustomForm {
    /**
     * Each pair is the data field and the column title; the field name also goes back to modify as
     * its field parameter, so it must match a field the service accepts.
     */
    private static final String[][] LOCKS = { { "BusLocked_", "业务关帐" }, { "FinLocked_", "财务关帐" },
            { "GaccLocked_", "总账关帐" } };

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().addLeftMenu("FrmProfitLossCarry", "损益结转");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("关帐后，该月份的单据与凭证不允许再变更");
        section.addLine("损益结转的年月为最后一个财务关帐的月份");
        // Uses the same buffer key as modify, which is how the result message of a change reaches
        // this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmACLockedSet")) {
            Datetime now = new Datetime();
            String ymFrom = jspPage.getValue(buff, "YMFrom");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmACLockedSet").dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // With no start month kept, the search starts at January of the current year:
            // getYear() followed by "01".
            search.dataRow().setValue("YMFrom", "".equals(ymFrom) ? now.getYear() + "01" : ymFrom);
            // The end month defaults to the current month on every visit; readAll below can still
            // replace both defaults with submitted values.
            search.dataRow().setValue("YMTo", now.getYearMonth());
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString("起始年月", "YMFrom").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()));
            search.addBlock(style.getString("截止年月", "YMTo").placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()));
            search.addBlock(style.getSubmitButton());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // A message left by modify is shown and then cleared, so it appears only on the first
            // load after the redirect.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            ServiceSign svr = FinanceServices.TAppACLockedSet.search.callLocal(this, search.dataRow());
            // If the service fails, the page returns with its message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            new ItField(grid);
            new StringField(grid, "年月", "YM_", 4);
            for (String[] lock : LOCKS)
                new StringField(grid, lock[1], lock[0], 5).createText((row, html) -> {
                    boolean locked = row.getBoolean(lock[0]);
                    html.print("%s <a href=\"TFrmACLockedSet.modify?ym=%s&field=%s&locked=%s\">%s</a>", locked ? "已关帐" : "未关帐",
                            row.getString("YM_"), lock[0], !locked, locked ? "开帐" : "关帐");
                });
        }
        return jspPage;
    }

    /** Closes (locked=true) or opens the lock field of the month ym. */
    public IPage modify() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmACLockedSet")) {
            String ym = getRequest().getParameter("ym");
            // Boolean.parseBoolean gives false for a missing or unrecognised value, so such a
            // request is sent as an opening of the lock.
            boolean locked = Boolean.parseBoolean(getRequest().getParameter("locked"));
            ServiceSign svr = FinanceServices.TAppACLockedSet.modify.callLocal(this,
                    DataRow.of("YM_", ym, "Field_", getRequest().getParameter("field"), "Locked_", locked));
            // Either the service's failure message or a success line such as "<ym> 关帐成功" is stored
            // for execute to show after the redirect.
            buff.setValue("msg", svr.isFail() ? svr.message() : String.format("%s %s成功", ym, locked ? "关帐" : "开帐"));
        }
        // Redirecting to the list means reloading the page afterwards repeats only the search, not
        // the change.
        return new RedirectPage(this, "TFrmACLockedSet");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Leaves method dispatch to the base class, which is how requests such as
        // TFrmACLockedSet.modify reach modify.
        return super.callDefault(funcCode);
    }
}
