/*
 * Holds one parsed bank reply: the raw text, the dom4j document, the head fields, a top-level
 * status, and a Trans to TrnRs to BizRs chain for per-business results. The String constructor
 * fills these from the reply XML, but the chain it builds carries only the status and no business
 * list. So bizStatus, bizResponse and bizResponses see business results only after something sets
 * bizRs on the TrnRs. Each property has a get/set pair and a fluent pair that read and write the
 * same field, and every setter returns this for chaining.
 */
package site.obvoro.finance.bank.boc.base;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class BankResponse{
    private static final Logger log = LoggerFactory.getLogger(BankResponse.class);
    /**
     * 响应结果
     */
    private String response;
    /**
     * 响应头
     */
    private Head head;
    /**
     * 响应状态
     */
    private Status status;
    /**
     * 响应xml文档
     */
    private Document xml;
    /**
     * 响应相关内容
     */
    private Trans<? extends TrnRs> trans;

    /**
     * Leaves every field null; bizStatus, bizResponse and bizResponses need trans and its trnrs
     * set before they are called.
     */
    public BankResponse() {
    }

    /**
     * Stores the parts as given; nothing here checks that xml matches response or that status
     * matches the status inside trans.
     */
    public BankResponse(String response, Head head, Status status, Document xml, Trans<? extends TrnRs> trans) {
        this.response = response;
        this.head = head;
        this.status = status;
        this.xml = xml;
        this.trans = trans;
    }

    public String getResponse() {
        return response;
    }

    public BankResponse setResponse(String response) {
        this.response = response;
        return this;
    }

    public String response() {
        return response;
    }

    public BankResponse response(String response) {
        this.response = response;
        return this;
    }

    public Head getHead() {
        return head;
    }

    public BankResponse setHead(Head head) {
        this.head = head;
        return this;
    }

    public Head head() {
        return head;
    }

    public BankResponse head(Head head) {
        this.head = head;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public BankResponse setStatus(Status status) {
        this.status = status;
        return this;
    }

    public Status status() {
        return status;
    }

    public BankResponse status(Status status) {
        this.status = status;
        return this;
    }

    public Document getXml() {
        return xml;
    }

    public BankResponse setXml(Document xml) {
        this.xml = xml;
        return this;
    }

    public Document xml() {
        return xml;
    }

    public BankResponse xml(Document xml) {
        this.xml = xml;
        return this;
    }

    public Trans<? extends TrnRs> getTrans() {
        return trans;
    }

    public BankResponse setTrans(Trans<? extends TrnRs> trans) {
        this.trans = trans;
        return this;
    }

    public Trans<? extends TrnRs> trans() {
        return trans;
    }

    public BankResponse trans(Trans<? extends TrnRs> trans) {
        this.trans = trans;
        return this;
    }

    /**
     * Expects a root with a trans element whose first child holds status/rspcod and status/rspmsg,
     * and a head element. Only parse errors are caught: then response and an empty status remain,
     * while xml, trans and head stay null. A missing trans, head or status element throws
     * NullPointerException, and an empty trans throws IndexOutOfBoundsException.
     */
    public BankResponse(String response) {
        // Created before parsing so that status() is non-null even when parsing fails.
        this.status = new Status();
        this.response = response;
        try {
            // 禁止解析外部实体
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // A null response throws NullPointerException from the StringReader constructor, which
            // the catch does not handle.
            Document xml = reader.read(new StringReader(response));
            this.xml = xml;
            // Takes the first child element of trans whatever its name, so with two children only
            // the first one's status is read.
            Element xmlTrans = (Element) xml.getRootElement().element("trans").elements().get(0);
            Element tranStatus = xmlTrans.element("status");
            this.status().rspcod(tranStatus.elementText("rspcod"));
            this.status().rspmsg(tranStatus.elementText("rspmsg"));
            // The TrnRs gets the very Status instance held in this.status, so a change made
            // through either is seen by both; its bizRs stays null.
            Trans<? extends TrnRs> trans = new Trans<>(new TrnRs().status(status()));
            this.trans(trans);
            Element head = xml.getRootElement().element("head");
            Head header = new Head();
            // elementText gives null for an absent child, so any header field can end up null.
            header.cusopr(head.elementText("cusopr"));
            header.custid(head.elementText("custid"));
            header.termid(head.elementText("termid"));
            header.token(head.elementText("token"));
            header.trncod(head.elementText("trncod"));
            header.trnid(head.elementText("trnid"));
            this.head(header);
        } catch (DocumentException | SAXException e) {
            // Logs the whole reply text together with the error.
            log.error("{} -> error {}", response, e.getMessage(), e);
        }
    }

    /**
     * Returns the first business result's status, or a new B999 status with its message when the
     * list is null or empty. The empty case applies right after the String constructor, which
     * never sets bizRs.
     */
    public Status bizStatus(){
        if (this.trans().trnrs().bizRs() == null || this.trans().trnrs().bizRs().size() < 1) {
            return new Status().rspcod(BocReturnCode.B999.name()).rspmsg(BocReturnCode.B999.getMsg());
        }
        return this.trans().trnrs().bizRs().get(0).status();
    }
    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
     * assigns the result, not here; a null or empty list gives null.
     */
    public <T extends BizRs> T bizResponse(){
        List<? extends BizRs> bizRs = this.trans().trnrs().bizRs();
        if (bizRs == null || bizRs.size() == 0) {
            return null;
        }
        return (T)bizRs.get(0);
    }
    /**
     * Returns the list itself under an unchecked cast, so it can be null and a wrong element type
     * fails only when an element is read.
     */
    public <T extends BizRs> List<T> bizResponses(){
        return  (List<T>) this.trans().trnrs().bizRs();
    }

    /**
     * Mirrors the six head elements; the parsing constructor reads each by the same lowercase name
     * as the field.
     */
    public static class Head {
        /**
         * 交易发起节点代码
         */
        private String termid;
        /**
         * 请求唯一标识号
         */
        private String trnid;
        /**
         * 客户号
         */
        private String custid;
        /**
         * 操作员号
         */
        private String cusopr;
        /**
         * 交易码
         */
        private String trncod;
        /**
         * token
         */
        private String token;

        public String getTermid() {
            return termid;
        }

        public Head setTermid(String termid) {
            this.termid = termid;
            return this;
        }

        public String termid() {
            return termid;
        }

        public Head termid(String termid) {
            this.termid = termid;
            return this;
        }

        public String getTrnid() {
            return trnid;
        }

        public Head setTrnid(String trnid) {
            this.trnid = trnid;
            return this;
        }

        public String trnid() {
            return trnid;
        }

        public Head trnid(String trnid) {
            this.trnid = trnid;
            return this;
        }

        public String getCustid() {
            return custid;
        }

        public Head setCustid(String custid) {
            this.custid = custid;
            return this;
        }

        public String custid() {
            return custid;
        }

        public Head custid(String custid) {
            this.custid = custid;
            return this;
        }

        public String getCusopr() {
            return cusopr;
        }

        public Head setCusopr(String cusopr) {
            this.cusopr = cusopr;
            return this;
        }

        public String cusopr() {
            return cusopr;
        }

        public Head cusopr(String cusopr) {
            this.cusopr = cusopr;
            return this;
        }

        public String getTrncod() {
            return trncod;
        }

        public Head setTrncod(String trncod) {
            this.trncod = trncod;
            return this;
        }

        public String trncod() {
            return trncod;
        }

        public Head trncod(String trncod) {
            this.trncod = trncod;
            return this;
        }

        public String getToken() {
            return token;
        }

        public Head setToken(String token) {
            this.token = token;
            return this;
        }

        public String token() {
            return token;
        }

        public Head token(String token) {
            this.token = token;
            return this;
        }
    }

    /**
     * Code/message pair used for the top-level status, the TrnRs status and each BizRs status
     * alike.
     */
    public static class Status{
        /**
         * 返回码
         */
        private String rspcod;
        /**
         * 返回信息
         */
        private String rspmsg;

        public Status() {
        }

        public Status(String rspcod, String rspmsg) {
            this.rspcod = rspcod;
            this.rspmsg = rspmsg;
        }

        public String getRspcod() {
            return rspcod;
        }

        public Status setRspcod(String rspcod) {
            this.rspcod = rspcod;
            return this;
        }

        public String rspcod() {
            return rspcod;
        }

        public Status rspcod(String rspcod) {
            this.rspcod = rspcod;
            return this;
        }

        public String getRspmsg() {
            return rspmsg;
        }

        public Status setRspmsg(String rspmsg) {
            this.rspmsg = rspmsg;
            return this;
        }

        public String rspmsg() {
            return rspmsg;
        }

        public Status rspmsg(String rspmsg) {
            this.rspmsg = rspmsg;
            return this;
        }
    }

    /**
     * The type parameter lets a TrnRs subclass be held; the parsing constructor stores a plain
     * TrnRs.
     */
    public static class Trans<T extends TrnRs>{
        private T trnrs;

        public Trans() {
        }

        public Trans(T trnrs) {
            this.trnrs = trnrs;
        }

        public T getTrnrs() {
            return trnrs;
        }

        public Trans<T> setTrnrs(T trnrs) {
            this.trnrs = trnrs;
            return this;
        }

        public T trnrs() {
            return trnrs;
        }

        public Trans<T> trnrs(T trnrs) {
            this.trnrs = trnrs;
            return this;
        }
    }

    /**
     * bizRs is a wildcard list, so no element other than null can be added through it; replace the
     * whole list instead.
     */
    public static class TrnRs{
        private Status status;
        private List<? extends BizRs> bizRs;

        public TrnRs() {
        }

        public TrnRs(Status status, List<? extends BizRs> bizRs) {
            this.status = status;
            this.bizRs = bizRs;
        }

        public Status getStatus() {
            return status;
        }

        public TrnRs setStatus(Status status) {
            this.status = status;
            return this;
        }

        public Status status() {
            return status;
        }

        public TrnRs status(Status status) {
            this.status = status;
            return this;
        }

        public List<? extends BizRs> getBizRs() {
            return bizRs;
        }

        public TrnRs setBizRs(List<? extends BizRs> bizRs) {
            this.bizRs = bizRs;
            return this;
        }

        public List<? extends BizRs> bizRs() {
            return bizRs;
        }

        public TrnRs bizRs(List<? extends BizRs> bizRs) {
            this.bizRs = bizRs;
            return this;
        }
    }

    /**
     * bizStatus reads the status of the first BizRs, and bizResponse casts that first one to the
     * caller's subclass.
     */
    public static class BizRs{
        private Status status;

        public BizRs() {
        }

        public BizRs(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }

        public BizRs setStatus(Status status) {
            this.status = status;
            return this;
        }

        public Status status() {
            return status;
        }

        public BizRs status(Status status) {
            this.status = status;
            return this;
        }
    }
}
