package site.obvoro.common.core.other;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.IPage;
import site.obvoro.common.ui.UICustomPage;

/**
 * The attachments of a document as FrmUploadFile, and on phones also pictures taken with the
 * camera (setPhotograph), posted as a data URL in the parameter image.
 */
@Component
@Scope("prototype")
public class FrmUploadAnnex extends FrmUploadFile {
    private boolean photograph;

    public void setPhotograph(boolean photograph) {
        this.photograph = photograph;
    }

    /** The attachment list; with setPhotograph(true) also a button that takes a picture with the camera. */
    @Override
    public IPage execute() {
        IPage page = super.execute();
        // The camera button appears only with setPhotograph(true) and only when the list page is a
        // UICustomPage.
        if (photograph && page instanceof UICustomPage custom)
            custom.appendContent(html -> html.println("<form method='post' enctype='multipart/form-data' action='%s.upload?tbNo=%s'>"
                    + "<input type='file' name='file' accept='image/*' capture='environment'> <button type='submit'>拍照上传</button></form>",
                    getFormId(), URLEncoder.encode(String.valueOf(tbNo()), StandardCharsets.UTF_8)));
        return page;
    }

    /** Stores the posted picture (image = data:image/...;base64,...) as photo-time.jpg and answers with JSON. */
    public void photographUpload() {
        String image = getRequest().getParameter("image");
        String result;
        try {
            if (image == null || !image.contains(","))
                throw new IOException("没有收到图片");
            // Only the part after the first comma is decoded: "data:image/png;base64,AAAA" gives
            // the bytes of "AAAA". Bad base64 throws IllegalArgumentException, which the catch
            // below turns into a false result.
            byte[] data = Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
            // The name is always .jpg, whatever the image type. save replaces a file of the same
            // name, so two pictures in the same millisecond keep only the last.
            save(tbNo(), String.format("photo-%d.jpg", System.currentTimeMillis()), new ByteArrayInputStream(data),
                    data.length);
            result = "{\"result\":true,\"message\":\"上传成功\"}";
        } catch (IOException | IllegalArgumentException e) {
            // Double quotes become single ones so the message stays inside the JSON string.
            result = String.format("{\"result\":false,\"message\":\"%s\"}", e.getMessage().replace("\"", "'"));
        }
        try {
            getResponse().setContentType("application/json;charset=utf-8");
            getResponse().getWriter().print(result);
        } catch (IOException e) {
            // A failure to write the answer becomes unchecked.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
