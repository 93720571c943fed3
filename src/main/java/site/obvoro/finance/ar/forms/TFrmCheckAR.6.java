package site.obvoro.finance.ar.forms;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UITd;

import java.io.IOException;
import java.util.List;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "开发者甲", name = "开发者乙", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    public IPage uploadFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.uploadFile")) {
            String info = getRequest().getParameter("info");
            // With no info in the request, the value buffered by an earlier call for this user is
            // reused. A non-empty request value replaces it.
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            var build = Application.getBean(this, FrmUploadFile.class);
            build.addMenuPath("TFrmCheckAR.showTBDetail", "对账明细");
            build.setFormId("TFrmCheckAR");
            String fileInfo = info;
            // keep only files whose number range overlaps the requested range
            build.dataCallBack(dataSet -> {
                while (dataSet.fetch()) {
                    String[] fileName = dataSet.current().getString("fileName_").split("_");
                    // File names with fewer than three underscore parts are never filtered, so
                    // they always stay in the list.
                    if (fileName.length > 2) {
                        int min = Integer.parseInt(fileName[1]);
                        int max = Integer.parseInt(fileName[2]);
                        // Splits info on underscores and reads parts [1] and [2] as the low and
                        // high bounds, so info needs at least three numeric parts. A shorter or
                        // non-numeric info throws here for every file that passes the length
                        // check.
                        boolean minIn = Integer.parseInt(fileInfo.split("_")[1]) >= min && Integer.parseInt(fileInfo.split("_")[1]) <= max;
                        boolean maxIn = Integer.parseInt(fileInfo.split("_")[2]) >= min && Integer.parseInt(fileInfo.split("_")[2]) <= max;
                        boolean contain = Integer.parseInt(fileInfo.split("_")[1]) <= min && Integer.parseInt(fileInfo.split("_")[2]) >= max;
                        // A file is removed only when neither requested bound falls inside its
                        // range and the requested range does not enclose it. Requested 10_20 keeps
                        // file 15_30, because the high bound 20 lies within it, and drops file
                        // 25_30.
                        if (!minIn && !maxIn && !contain) {
                            dataSet.delete();
                        }
                    }
                }
            });
            return build.execute();
        }
    }

    public IPage upload() throws FileUploadException, IOException {
        // Uses the same buffer key as uploadFile, so info kept while browsing files carries over
        // to the upload request, and the reverse.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.uploadFile")) {
            String info = getRequest().getParameter("info");
            if (Utils.isEmpty(info)) {
                info = buff.getString("info");
            } else {
                buff.setValue("info", info);
            }
            var build = Application.getBean(this, FrmUploadFile.class);
            build.setFormId("TFrmCheckAR");
            String fileInfo = info;
            // Prefixes the stored name with info, so an uploaded file's name carries the range
            // that the uploadFile filter later parses from parts [1] and [2].
            build.cusFileName(name -> String.format("%s_%s", fileInfo, name));
            return build.upload();
        }

    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmCheckAR");
        return build.deleteFile();
    }



    public IPage exportTBDetail() throws WorkingException {
        String exportAll = getRequest().getParameter("exportAll");
        return new ExportExcelQueue(this)
                .headIn("exportAll", exportAll)
                .headIn("isExportPrintTBDetail", true)
                .export("TFrmCheckAR.showTBDetail", "TFrmCheckAR.exportTBDetail");
    }

    public IPage exportTBDetail_214021() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR.showTBDetail", "TFrmCheckAR.exportTBDetail_214021");
    }

    public IPage setTBDetailCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmCheckAR.showTBDetail", "对账明细");
        page.setOwnerPage("TFrmCheckAR.showTBDetail");
        page.setAction("TFrmCheckAR.setTBDetailCustomGrid");

        List<String> thList = List.of("导出", "打印");
        // Each grid row gets an export checkbox and a print checkbox, in the same order as the
        // headings in thList. Each box's value is the column field, and each is pre-checked from
        // the column's export or print flag.
        page.setCusCol(new CustomGridPage.CustomerColumn(thList, (tr, column) -> {
            UITd export = new UITd(tr);
            var exportInput = new UIInput(export);
            exportInput.setInputType("checkbox");
            exportInput.setValue(column.getField());
            exportInput.setCssProperty("role", "exportField");
            exportInput.setChecked(column.isExportField());

            UITd print = new UITd(tr);
            var printInput = new UIInput(print);
            printInput.setInputType("checkbox");
            printInput.setValue(column.getField());
            printInput.setCssProperty("role", "printField");
            printInput.setChecked(column.isPrintField());
        }));
        page.call();
        return page;
    }

}
