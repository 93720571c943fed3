package site.obvoro.common.ui;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Builds the modify page of a document (head and body): it loads the document (number from the
 * request's tbNo, else the one kept for the form) with the download service, changes its status
 * with the status service when a status button was pressed, and lays out the page; the subclass
 * fills in each part through the init methods.
 */
public abstract class CustomModifyDocument extends Handle {
    protected final AbstractForm form;
    protected final UICustomPage jspPage;
    private String formId;
    private String formName = "";
    private String serviceDownload;
    private String serviceModify;
    private String serviceUpdateStatus;
    private String serviceWorkFlowStatus;
    private boolean newStatusEnum;
    /**
     * Replaced by the download result in execute; empty until then.
     */
    private DataSet dataOut = new DataSet();

    public CustomModifyDocument(AbstractForm form, UICustomPage page) {
        super(form);
        this.form = form;
        this.jspPage = page;
    }

    public HttpServletRequest getRequest() {
        return form.getRequest();
    }

    /** The document as the download service returned it. */
    public DataSet dataOut() {
        return dataOut;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    /** The service that saves the document (called by the form's own save action). */
    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    /** The service that changes the sign-off state (called by the workflow actions). */
    public void setServiceWorkFlowStatus(String serviceWorkFlowStatus) {
        this.serviceWorkFlowStatus = serviceWorkFlowStatus;
    }

    /** The document's Status_ is a {@link site.obvoro.common.TBStatusEnum} ordinal. */
    public void isNewStatusEnum() {
        this.newStatusEnum = true;
    }

    public void initScript(UIFormHorizontal search) {
    }

    public void initHeadFields(UIFormHorizontal search) throws WorkingException, DataValidateException {
    }

    /** Adds the body's columns; fdDelete is the delete column, for the subclass to place. */
    public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
        return fdDelete;
    }

    public void initBottom(UIFooter footer, int status) {
    }

    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
    }

    public void initDataTotal(UISheetLine section, DataSet dataOut) {
    }

    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
    }

    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    /** Keeps what the form's other actions need from the document in the buffer. */
    public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
    }

    /**
     * The buttons of the head: 保存 (the form's saveData action, posted by the page script), 生效 and
     * 作废 while the document is not effective, 撤销 once it is effective or sent for signing (then it
     * carries the 已送签 ordinal, which routes the click to the workflow service); each status button
     * posts its status back to this page.
     */
    private void initButtons(UIFormHorizontal search, int status) {
        // Which buttons appear depends on the loaded Status_ and on which services were set.
        if (status == TBStatusEnum.未生效.ordinal()) {
            // Save is a plain button running saveTran, so it never posts a status.
            if (serviceModify != null)
                new ButtonField(search.getButtons(), "保存", "status", "save").setType("button")
                        .setOnclick(String.format("saveTran('%s.saveData', this)", formId));
            if (serviceUpdateStatus != null) {
                new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
                // Cancel goes through the page script cancelAlter instead of submitting at once.
                new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()))
                        .setType("button").setOnclick("cancelAlter(this)");
            }
        } else if (status == TBStatusEnum.已生效.ordinal() && serviceUpdateStatus != null)
            new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
        else if (status == TBStatusEnum.已送签.ordinal() && serviceWorkFlowStatus != null)
            new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
    }

    public IPage execute() throws WorkingException, DataValidateException {
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(formId, formName);
        header.setPageTitle("修改" + formName);
        // One buffer per user and form keeps tbNo and a pending message between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Stored back so later requests without tbNo open the same document.
            buff.setValue("tbNo", tbNo);
            String newStatus = getRequest().getParameter("status");
            // Nothing changes without serviceUpdateStatus, even a workflow revoke. "save" is no
            // status and is passed over.
            if (newStatus != null && serviceUpdateStatus != null && !"save".equals(newStatus)) {
                boolean revokeFlow = serviceWorkFlowStatus != null
                        && String.valueOf(TBStatusEnum.已送签.ordinal()).equals(newStatus);
                ServiceSign svr = new ServiceSign(revokeFlow ? serviceWorkFlowStatus : serviceUpdateStatus).callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", newStatus));
                // A failed change only shows its message; the page still loads the document as
                // stored.
                jspPage.setMessage(svr.isFail() ? svr.message() : "单据状态已更新");
            }
            // Loaded after the status change, so the page and buttons show the new status.
            ServiceSign svr = new ServiceSign(serviceDownload).callLocal(this, DataRow.of("TBNo_", tbNo));
            // Without the document, the page carries only the message.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            dataOut = svr.dataOut();
            DataRow head = dataOut.head();
            int status = head.getInt("Status_");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setId("search");
            search.setRecord(head);
            initHeadFields(search);
            initButtons(search, status);
            initScript(search);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Built here so every screen deletes lines the same way, through deleteBody with the
            // line's It_. It shows only where the subclass places it.
            OperaField fdDelete = new OperaField(null);
            fdDelete.setValue("删除");
            fdDelete.createUrl((row, url) -> url.setSite(String.format("javascript:deleteBody('%s.deleteBody', %s)",
                    formId, row.getString("It_"))));
            initBodyFields(grid, status, fdDelete);
            initBottom(jspPage.getFooter(), status);

            UIToolbar toolbar = jspPage.getToolBar();
            initHeadInfo(toolbar, dataOut);
            UISheetLine total = new UISheetLine(toolbar);
            total.setCaption("数据合计");
            // Rewound so initDataTotal starts at the first line, whatever the grid and earlier
            // init methods did.
            dataOut.first();
            initDataTotal(total, dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            // Export and print share one ExportFile keyed to the download call.
            ExportFile file = new ExportFile(svr.id(), svr.getExportKey());
            initExportFile(new UISheetExportUrl(toolbar), head, tbNo, file);
            UISheetUrl print = new UISheetUrl(toolbar);
            print.setCaption("打印");
            initPrintReport(print, head, tbNo, file);
            updateBuffer(buff, dataOut);
            // A message left in the buffer by another action is shown once, then cleared.
            String msg = buff.getString("msg");
            if (!msg.isEmpty()) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
