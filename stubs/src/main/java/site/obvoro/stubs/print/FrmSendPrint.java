// Stand-in for the ERP's print station (the page FrmSendPrint, which hands a print job to the user's printer): records
// the job that a screen leaves in the user's "FrmSendPrint" buffer and shows it; nothing is printed.
package site.obvoro.stubs.print;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("打印");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            MysqlQuery job = new MysqlQuery(this);
            job.add("select * from print_job where 1=0").open();
            job.append().setValue("CorpNo_", getCorpNo()).setValue("UserCode_", getUserCode())
                    .setValue("Command_", buff.getString("command")).setValue("PrintClass_", buff.getString("printClassName"))
                    .setValue("Service_", buff.getString("service")).setValue("ExportKey_", buff.getString("exportKey"))
                    .setValue("TBNo_", buff.getString("tbNo")).setValue("LastUrl_", buff.getString("lastUrl")).post();
            String lastUrl = buff.getString("lastUrl");
            page.appendContent(html -> html.print("<p><a href='%s'>返回</a></p>", lastUrl));
            return page.setMessage(String.format("打印任务已发送：%s", buff.getString("printClassName")));
        }
    }
}
