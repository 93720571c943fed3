package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A column of document numbers with the document's status icon (from the status field) before
 * each number.
 */
public class TBNoFieldNew extends StringField {
    private final String statusField;

    public TBNoFieldNew(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field);
        this.statusField = statusField;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        // Only the status is known here, so the caption carries no sign-off details.
        TBStatus status = new TBStatus(row.getInt(statusField));
        // The same text is used as alt and title, so it also shows on hover.
        html.print("<img class='tbStatus' src='%s' alt='%s' title='%s'>", status.getImage(), escape(status.getName()),
                escape(status.getName()));
        super.outputCell(html, row);
    }

    /**
     * The status of a document as its icon shows it: the caption, with the sign-off details
     * (who signs now, the sign-off list, the last remark and reply) when the document is being
     * signed.
     */
    public static class TBStatus {
        private final int status;
        /**
         * Details start empty, so getName adds nothing until a setter fills them.
         */
        private String flowUser = "";
        private String flowList = "";
        private String description = "";
        private String reply = "";

        public TBStatus(int status) {
            this.status = status;
        }

        public void setFlowUser(String flowUser) {
            this.flowUser = flowUser;
        }

        public void setFlowList(String flowList) {
            this.flowList = flowList;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setReply(String reply) {
            this.reply = reply;
        }

        /** The caption, followed by the sign-off details that are known. */
        public String getName() {
            StringBuilder name = new StringBuilder(TBNoField.statusName(status));
            // Null or empty details are skipped; with only a flow user "X" set the result is
            // "<caption> X".
            for (String item : new String[] { flowUser, flowList, description, reply })
                if (item != null && !item.isEmpty())
                    name.append(' ').append(item);
            return name.toString();
        }

        /** The icon of the status (images/status/N.png, N the status, "cancel" for -1). */
        public String getImage() {
            // Every negative status maps to cancel.png, not only -1; status 2 gives
            // images/status/2.png.
            return "images/status/" + (status < 0 ? "cancel" : String.valueOf(status)) + ".png";
        }
    }
}
