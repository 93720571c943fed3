/*
 * Builds and parses the bank's 快捷代发业务 transaction. QuickShipRequest passes the connection values
 * to the base client and adds insid first. Each setter then appends one element to the request
 * body, so elements appear in the order the setters are called. decodeResponse wraps the raw reply
 * in QuickShipResponse. That class lets BankResponse parse the reply, then collects each result
 * element of the transaction into a QuickShipRs with its insid and status, and attaches the list
 * to the transaction reply.
 */
package site.obvoro.finance.bank.boc.api;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import site.obvoro.finance.bank.boc.base.BankResponse;
import site.obvoro.finance.bank.boc.base.BocRequestClient;
import site.obvoro.finance.bank.boc.base.Trncod;

/**
 * 快捷代发业务 (b2e0078): pays an amount from the company account to a person's card. Each setter
 * adds the element of the same name (lower case) to the request body.
 */
public class QuickShip {

    /**
     * The type parameter ties this request to QuickShipResponse, which decodeResponse builds.
     */
    public static class QuickShipRequest extends BocRequestClient<QuickShipResponse> {

        public QuickShipRequest(String host, String terminateId, String trnid, String customerId, String operatorId,
                String insid, String token) {
            // A null token is sent as an empty string, and insid is added before any setter, so it
            // leads the body.
            super(host, terminateId, trnid, customerId, operatorId, token == null ? "" : token);
            set("insid", insid);
        }

        @Override
        public Trncod getAction() {
            // The action's code also names the result elements that QuickShipResponse looks for.
            return Trncod.快捷代发业务;
        }

        /**
         * A null value is written as an empty element, not omitted. addElement always appends, so
         * calling the same setter twice yields two elements.
         */
        private QuickShipRequest set(String name, String value) {
            getRq().addElement(name).setText(value == null ? "" : value);
            return this;
        }

        public QuickShipRequest setFrActnam(String value) {
            return set("fractnam", value);
        }

        public QuickShipRequest setFrActacn(String value) {
            return set("fractacn", value);
        }

        public QuickShipRequest setToactn(String value) {
            return set("toactn", value);
        }

        public QuickShipRequest setToname(String value) {
            return set("toname", value);
        }

        public QuickShipRequest setPydcur(String value) {
            return set("pydcur", value);
        }

        /**
         * Amounts are passed as text and written unchanged, so the caller must supply them already
         * formatted.
         */
        public QuickShipRequest setPydamt(String value) {
            return set("pydamt", value);
        }

        public QuickShipRequest setToidtp(String value) {
            return set("toidtp", value);
        }

        public QuickShipRequest setTobank(String value) {
            return set("tobank", value);
        }

        public QuickShipRequest setToidet(String value) {
            return set("toidet", value);
        }

        public QuickShipRequest setPybcur(String value) {
            return set("pybcur", value);
        }

        public QuickShipRequest setPybnum(String value) {
            return set("pybnum", value);
        }

        public QuickShipRequest setPybamt(String value) {
            return set("pybamt", value);
        }

        public QuickShipRequest setCrdtyp(String value) {
            return set("crdtyp", value);
        }

        public QuickShipRequest setFurinfo(String value) {
            return set("furinfo", value);
        }

        public QuickShipRequest setUseinf(String value) {
            return set("useinf", value);
        }

        public QuickShipRequest setTrfdate(String value) {
            return set("trfdate", value);
        }

        @Override
        public QuickShipResponse decodeResponse() {
            // Parses the raw reply text kept by the base client.
            return new QuickShipResponse(getResponse());
        }
    }

    /** The reply; its business results are the b2e0078-rs nodes of the transaction node. */
    public static class QuickShipResponse extends BankResponse {
        public QuickShipResponse(String response) {
            super(response);
            // When the reply has no transaction node, no business results are attached.
            if (trans() == null)
                return;
            List<QuickShipRs> list = new ArrayList<>();
            // Only the first child of trans is read as the transaction reply. If trans has no
            // children, List.get(0) throws IndexOutOfBoundsException.
            Element trnrs = xml().getRootElement().element("trans").elements().get(0);
            // The loop collects every element named by the transaction code followed by "-rs", so
            // a reply with several results yields several items.
            for (Element rs : trnrs.elements(Trncod.快捷代发业务.getCode() + "-rs")) {
                // A result without a status node still gets a Status, with both rspcod and rspmsg
                // null.
                Element st = rs.element("status");
                QuickShipRs item = new QuickShipRs().insid(rs.elementText("insid"));
                item.status(new Status(st == null ? null : st.elementText("rspcod"),
                        st == null ? null : st.elementText("rspmsg")));
                list.add(item);
            }
            // The collected list, possibly empty, is stored on the parsed transaction reply for
            // callers to read.
            trans().trnrs().bizRs(list);
        }
    }

    /** One business result: the instruction id (insid) and its status. */
    public static class QuickShipRs extends BankResponse.BizRs {
        /**
         * The instruction id echoed in the result lets the caller match each result to the request
         * that carried the same insid.
         */
        private String insid;

        public String insid() {
            return insid;
        }

        public QuickShipRs insid(String insid) {
            this.insid = insid;
            return this;
        }
    }
}
