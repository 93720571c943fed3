/*
 * Lists the company's option settings that belong to the accounting package and links each one to
 * its edit page. execute asks the remote option service for all of the company's options and keeps
 * only rows whose Code_ matches the simple class name of a FinanceIBookOption bean in the
 * application context. It then renders the kept rows as stacked blocks on phones or as a grid
 * elsewhere. Both layouts send the row's code to the TFrmVineOptions.modify form with
 * isFinance=true.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.FinanceIBookOption;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

@Webform(module = "TAcc", name = "财务参数设置", group = MenuGroupEnum.基本设置)
@Description("财务参数设置")
@Permission("acc.base.manage")
@Component
@Scope("prototype")
public class FrmFinanceVineOptions extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The call runs on a center token for the current company. Any failure ends the page early
        // with the service's message and an empty body.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmFinanceVineOptions")) {
            ServiceSign svr = AdminServices.TAppVineOptions.GetCorpOptions.callRemote(new CenterToken(this),
                    DataRow.of("CorpNo_", getCorpNo(), "Code_", true));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Holds only the filtered rows, so its row order follows the bean iteration order
            // rather than the service's order.
            DataSet dataSet = new DataSet();

            // 选出会计工作包中需要的参数设置
            for (FinanceIBookOption iBookOption : Application.getContext()
                    .getBeansOfType(FinanceIBookOption.class).values()) {
                // A match needs Code_ to equal the bare class name exactly. An option class with
                // no row in dataOut adds nothing.
                String clssName = iBookOption.getClass().getSimpleName();
                // locate moves dataOut's cursor onto the matching row, which is why copyRecord
                // reads dataOut.current() next. Two beans sharing one simple class name would copy
                // the same row twice.
                if (dataOut.locate("Code_", clssName)) {
                    dataSet.append().copyRecord(dataOut.current());
                }
            }

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // strict(false) lets the chunk accept fields that the blocks do not declare up
                // front.
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(blockStyle.getIt());
                    block.slot1(blockStyle.getRowString2("参数描述", "Title_").hideTitle(true));
                    // The supplier reads Code_ from whatever row of dataSet is current when it
                    // runs, not from a captured value. The link therefore depends on that cursor
                    // sitting on the row being drawn.
                    block.slot2(blockStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmVineOptions.modify");
                        url.putParam("code", dataSet.getString("Code_"));
                        url.putParam("isFinance", "true");
                        return url.getUrl();
                    }).title("设置"));
                }
                {
                    new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("当前状态", "Value_"));
                }
                {
                    new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("备注信息", "Remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                {
                    ItField field = new ItField(grid);
                    field.setAlign("center");
                }
                new StringField(grid, "参数描述", "Title_", 30);
                new StringField(grid, "当前状态", "Value_", 6).setAlign("center");
                new StringField(grid, "备注信息", "Remark_", 4);

                OperaField opera = new OperaField(grid);
                opera.setWidth(2);
                opera.setField("opera");
                opera.setShortName("");
                opera.setValue("设置");
                // The grid passes each rendered record in directly, so each row's link carries
                // that row's own Code_.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmVineOptions.modify");
                    url.putParam("code", record.getString("Code_"));
                    url.putParam("isFinance", "true");
                });
            }
        }
        return jspPage;
    }

    /**
     * Forwards the function id to the default dispatcher of CustomForm.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
