/*
 * Lets a user upload an expense photo to object storage and register it with an expense category
 * and remark through the SvrChargeCamera.append service. execute renders the multipart upload
 * form. save parses the post, checks the image type, uploads the file and appends the record, then
 * redirects to uploadResult, or back to execute with an error message held in a per-user memory
 * buffer. modifyImgRemark edits the category and remark of an already stored file. upload is a
 * JSON-only variant that stores the file and returns its object id without registering anything.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILi;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.MyOss;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIPhone;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;

@Component
@Webform(module = "my", name = "费用相机", group = MenuGroupEnum.日常操作)
@Permission("users")
@Scope("prototype")
public class FrmChargeCamera extends CustomForm {
    public static final String CHARGE_CAMERA = "charge_camera";

    /**
     * Builds the form, then consumes any message save left behind; the buffer key
     * FrmChargeCamera.execute must match the one in save for the message to arrive.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/charge/FrmChargeCamera.css");
        page.addScriptFile("js/charge/FrmChargeCamera.js");
        page.addScriptCode(html -> {
            html.println("hidePhoneToolBar();");
        });

        UIPhone phone = new UIPhone(page.getContent());
        UIForm form = new UIForm(phone);
        form.setId("form1");
        // The form posts as multipart/form-data to save, which parses it with ServletFileUpload;
        // plain form encoding would not yield file items there.
        form.setAction("FrmChargeCamera.save");
        form.setEnctype("multipart/form-data");

        new UISpan(form).setText("上传费用照片");

        UIDiv imageDiv = new UIDiv(form).setCssClass("image-editor");
        // 文件上传
        var inp = new UIInput(imageDiv).setName("scanPC");
        inp.setInputType("file");

        var imageContent = new UIDiv(imageDiv).setCssClass("imageContent");

        var uploadBox = new UIDiv(imageContent).setCssClass("uploadBox");
        new UIImage(uploadBox).setId("cropperImg");
        var defaultImageDiv = new UIDiv(uploadBox).setCssClass("defaultImageDiv");
        // Clicking the placeholder image calls uploadQRCode, the same script function the 重新选择
        // footer button uses.
        defaultImageDiv.setCssProperty("onclick", "uploadQRCode()");
        new UIImage(defaultImageDiv).setSrc(ImageConfig.FrmQRDedecode_upload());
        new UIDiv(defaultImageDiv).setText("请上传费用照片");

        var fieldEdit = new UIUl(imageDiv);
        fieldEdit.setCssClass("fieldEdit");
        // The category code is readonly and set through the showChargeDialog picker, with its name
        // shown from ExpenseName_.
        new CodeNameField(new UILi(fieldEdit), "费用类别", "expenseCode")
                .setNameField("ExpenseName_").setReadonly(true)
                .setDialog("showChargeDialog");
        new TextAreaField(new UILi(fieldEdit), "备注", "remark");

        UIFooter footer = phone.getFooter();
        footer.addButton("重新选择", "javascript:uploadQRCode();").setCssClass("reSelect");
        footer.addButton("上传", "javascript:submitCamera();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmChargeCamera.execute")) {
            // Show-once message: a non-empty msg is put on the page and then blanked in the
            // buffer, so a reload does not repeat it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage execute_phone() {
        // Sends the request on to FrmChargeAlbum instead of rendering the camera form.
        return new RedirectPage(this).setUrl("FrmChargeAlbum");
    }

    public IPage save() throws FileUploadException, DataValidateException, IOException, WorkingException {
        // Opens the same buffer key that execute reads, so an error stored here shows once on the
        // redirected execute page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmChargeCamera.execute")) {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // 5242880 bytes is 5 MiB: items up to that size stay in memory, and the factory spools
            // larger ones to temporary disk files.
            factory.setSizeThreshold(5242880);
            ServletFileUpload upload = new ServletFileUpload(factory);
            HttpServletRequest request = this.getRequest();
            request.setCharacterEncoding("UTF-8");

            List<FileItem> fileItems = upload.parseRequest(request);
            // The first multipart item is taken as the photo; a post with no items makes get(0)
            // throw.
            FileItem fileItem = fileItems.get(0);

            // 判断选择上传的文件是否是空文件
            if (!fileItem.isFormField() && fileItem.getSize() != 0L) {
                // Lowercasing makes the check case-insensitive, e.g. RECEIPT.JPG passes, while
                // .jpeg or .gif names throw a DataValidateException before any upload.
                String fileName = fileItem.getName().toLowerCase();
                if (!fileName.endsWith(".jpg") && !fileName.endsWith(".png"))
                    throw new DataValidateException("上传失败,请确认上传的文件存在并且类型是图片!");
                // The post must contain both expenseCode and remark items; findFirst().get()
                // throws NoSuchElementException when either is missing.
                String code = fileItems.stream()
                        .filter(item -> "expenseCode".equals(item.getFieldName()))
                        .findFirst().get().getString();
                // Without a charset on the part, commons-fileupload getString() decodes the bytes
                // as ISO-8859-1. Re-encoding to ISO-8859-1 therefore recovers the raw bytes, and
                // decoding them as UTF-8 restores Chinese remark text.
                String remark = new String(fileItems.stream()
                        .filter(item -> "remark".equals(item.getFieldName()))
                        .findFirst().get().getString().getBytes(StandardCharsets.ISO_8859_1),StandardCharsets.UTF_8);
                MyOss oss = new MyOss(this);
                // The upload must happen before the append because the returned object id becomes
                // the record's code.
                String objectId = oss.upload(fileItem);
                DataRow current = new DataRow();
                current.setValue("code", objectId);
                current.setValue("expenseCode", code);
                current.setValue("remark", remark);
                var svr = FinanceServices.SvrChargeCamera.append.callLocal(this, current);
                // On failure the service message is buffered and the user is sent back to the form
                // rather than to the result page.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmChargeCamera.execute");
                }
            }
        }

        return new RedirectPage(this, "FrmChargeCamera.uploadResult");
    }

    /**
     * The code, size and path query parameters fill the form. When the form reads back a
     * submission, the current row is appended through the same service, and the user is sent to
     * uploadResult with the code.
     */
    public IPage modifyImgRemark() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        page.addCssFile("css/charge/FrmChargeCamera.css");
        page.addScriptFile("js/charge/FrmChargeCamera.js");

        header.addLeftMenu("FrmChargeCamera", "费用相册");

        String code = this.getRequest().getParameter("code");
        String size = this.getRequest().getParameter("size");
        String fileName = this.getRequest().getParameter("path");

        UIFormVertical form = page.createForm();
        DataRow current = new DataRow();
        current.setValue("code", code);
        current.setValue("fileName", fileName);
        current.setValue("size", size);
        form.setRecord(current);
        form.setAction("FrmChargeCamera.modifyImgRemark");

        // These hidden fields carry the file identity through the post back, so the append
        // receives code, size and fileName along with the edited category and remark.
        new StringField(form, "文件标识", "code").setHidden(true);
        new StringField(form, "文件大小", "size").setHidden(true);
        new StringField(form, "文件名称", "fileName").setHidden(true);
        new CodeNameField(form, "费用类别", "expenseCode")
                .setNameField("ExpenseName_")
                .setReadonly(true)
                .setDialog("showChargeDialog");
        new TextAreaField(form, "备注", "remark");

        UIDiv footerButton = new UIDiv(page.getContent()).setCssClass("footerButton");
        UIButton button2 = new UIButton(footerButton).setText("保存");
        // The save button calls submitForm with this form's id and confirm; a non-empty readAll
        // result below marks such a submission.
        button2.setOnclick(String.format("javascript:submitForm('%s','%s')", form.getId(), "confirm"));

        // An empty result means no submission yet, so the page is returned without calling the
        // service.
        String opera = form.readAll();
        if (!Utils.isEmpty(opera)) {
            var svr = FinanceServices.SvrChargeCamera.append.callLocal(this, form.current());
            if (svr.isFail())
                return page.setMessage(svr.message());
            return new RedirectPage(this, String.format("FrmChargeCamera.uploadResult?code=%s", code));
        }
        return page;
    }

    /**
     * Builds a fixed success page: it reads no parameter or upload state, and it always reports
     * success.
     */
    public IPage uploadResult() {
        UICustomPage page = new UICustomPage(this);
        page.disableAside();
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmChargeAlbum", "费用相册");

        page.addCssFile("css/charge/FrmChargeCamera.css");
        page.addScriptFile("js/charge/FrmChargeCamera.js");

        UIPhone phone = new UIPhone(page.getContent());
        var bodyDiv = new UIDiv(phone).setCssClass("bodyDiv");

        var contentDiv = new UIDiv(bodyDiv).setCssClass("contentDiv");
        UIImage statusImage = new UIImage(contentDiv);
        UISpan statusSpan = new UISpan(contentDiv);
        UIDiv statusDetail = new UIDiv(contentDiv).setCssClass("statusDetail");
        UIButton statusButton = new UIButton(bodyDiv);

        // The current time is stored in a one-row DataSet and read back as a Datetime, then
        // printed as the upload time.
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("time_", new Datetime());
        Datetime time = dataOut.getDatetime("time_");

        statusImage.setSrc(ImageConfig.Public_Success());
        statusSpan.setText("上传成功");
        statusDetail.setText("相片已存放至:我的-“费用相册”");
        statusDetail.setCssClass(statusDetail.getCssClass() + " statusDetailLeft");
        new UISpan(statusDetail).setText("识别信息");
        // The label span is written into the text itself, so the div's content is markup followed
        // by the time string.
        new UIDiv(statusDetail).setText("<span>上传时间：</span>" + time);

        statusButton.setText("查看相册").setOnclick("location.href='FrmChargeAlbum';");
        return page;
    }

    /**
     * Applies the same first-item and image-type rules as save, but reads no category or remark,
     * calls no service and writes its reply body directly.
     */
    public IPage upload() throws FileUploadException, IOException, WorkingException, DataValidateException {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(5242880);
        ServletFileUpload upload = new ServletFileUpload(factory);
        List<FileItem> fileItems = upload.parseRequest(this.getRequest());
        FileItem fileItem = fileItems.get(0);

        // 判断选择上传的文件是否是空文件
        if (!fileItem.isFormField() && fileItem.getSize() != 0L) {
            String fileName = fileItem.getName().toLowerCase();
            if (!fileName.endsWith(".jpg") && !fileName.endsWith(".png"))
                throw new DataValidateException("上传失败,请确认上传的文件存在并且类型是图片!");
            MyOss myOss = new MyOss(this);
            String objectId = myOss.upload(fileItem);
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("objectId", objectId);
            // The reply carries state 1 with the object id in the DataSet head; null is returned
            // because the written JSON is the whole response.
            this.getResponse().getWriter().print(dataSet.setState(1).json());
            return null;
        } else {
            // An empty or non-file first item still answers state 1, only without an objectId in
            // the head, so callers must check for that key.
            this.getResponse().getWriter().print(new DataSet().setState(1).json());
            return null;
        }
    }

    /**
     * Forwards every function id to the base form's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
