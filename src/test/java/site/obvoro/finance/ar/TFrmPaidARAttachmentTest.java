/*
 * Drives the receipt attachment screens over HTTP through one FormClient. It uploads a hand-built
 * multipart body under a fresh document number, then lists, downloads (by document and file name,
 * then by storage path), deletes, and lists again, checking each returned page or status.
 */
package site.obvoro.finance.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import site.obvoro.finance.FormClient;

/** 收款单 attachments: a file uploaded to a receipt is listed, downloaded and deleted. */
class TFrmPaidARAttachmentTest {
    private final FormClient web = FormClient.start();

    @Test
    void aFileIsAttachedListedAndDeleted() throws Exception {
        String tbNo = FormClient.uniqueCode("A");
        String boundary = "----attach";
        // The body is a single multipart/form-data part. Its boundary must be the same string
        // passed to postMultipart, and the closing delimiter carries two trailing dashes; without
        // them the part is not terminated.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n收款凭据\r\n--" + boundary + "--\r\n";
        // The upload answers with a redirect, so 302 is the success signal. Any other status fails
        // the test before the listing is read.
        assertEquals(302, web.postMultipart("TFrmPaidAR.upload?tbNo=" + tbNo, boundary, body.getBytes(StandardCharsets.UTF_8))
                .statusCode());

        assertTrue(web.get("TFrmPaidAR.uploadFile", "tbNo", tbNo).body().contains("fileName=note.txt"));
        assertEquals("收款凭据", web.get("FrmUploadFile.download", "tbNo", tbNo, "fileName", "note.txt").body());
        // the storage's links (ObvoroOss.host() + "/" + object) name it by path
        assertEquals("收款凭据", web.get("FrmUploadFile.download", "path", "/100001/template/" + tbNo + "/note.txt").body());
        web.get("TFrmPaidAR.deleteFile", "tbNo", tbNo, "fileName", "note.txt");
        // The same listing is read again after the delete, so the missing marker shows the removal
        // rather than an empty document.
        assertFalse(web.get("TFrmPaidAR.uploadFile", "tbNo", tbNo).body().contains("fileName=note.txt"));
    }
}
