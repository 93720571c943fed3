/*
 * Builds a bank request as an XML document and posts it. The constructor asks the subclass for its
 * transaction code and builds a bocb2e root holding a head and a trans/trn-CODE-rq/CODE-rq chain.
 * It keeps doc, trans, trnrq and rq so subclasses can add content before request() is called.
 * request() posts doc, stores the reply text in response, then returns whatever the subclass's
 * decodeResponse() builds.
 */
package site.obvoro.finance.bank.boc.base;

import cn.cerc.db.core.Curl;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BocRequestClient - 中国银行请求客户端
 *
 * @param <T>
 */
public abstract class BocRequestClient<T extends BankResponse> implements IBankRequestClient<T> {

    private static final Logger log = LoggerFactory.getLogger(BocRequestClient.class);

    /**
     * Written as the version attribute of the bocb2e root.
     */
    private final static String VERSION = "120";
    /**
     * API链接
     */
    private String apiUrl;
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
     * token
     */
    private String token;
    /**
     * xml文档
     */
    private Document doc;
    /**
     * trans节点
     */
    private Element trans;

    /**
     * The trn-CODE-rq element inside trans; rq is the CODE-rq element inside it, the deepest one
     * the constructor creates.
     */
    private Element trnrq;

    private Element rq;

    /**
     * 报文
     */
    private String response;

    /**
     * 子类必须指定当前操作的交易码
     *
     * @return
     */
    public abstract Trncod getAction();

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getTrnid() {
        return trnid;
    }

    /**
     * These setters change only the fields; the head inside doc keeps the constructor's values,
     * and the constructor never assigns these fields.
     */
    public void setTrnid(String trnid) {
        this.trnid = trnid;
    }

    public String getCustid() {
        return custid;
    }

    public void setCustid(String custid) {
        this.custid = custid;
    }

    public String getCusopr() {
        return cusopr;
    }

    public void setCusopr(String cusopr) {
        this.cusopr = cusopr;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Document getDoc() {
        return doc;
    }

    public void setDoc(Document doc) {
        this.doc = doc;
    }

    public Element getTrans() {
        return trans;
    }

    public void setTrans(Element trans) {
        this.trans = trans;
    }

    public Element getTrnrq() {
        return trnrq;
    }

    public void setTrnrq(Element trnrq) {
        this.trnrq = trnrq;
    }

    public Element getRq() {
        return rq;
    }

    public void setRq(Element rq) {
        this.rq = rq;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * 构造参数
     *
     * @param apiUrl
     * @param termid
     * @param trnid
     * @param custid
     * @param cusopr
     */
    public BocRequestClient(String apiUrl, String termid, String trnid, String custid, String cusopr, String token) {
        this.apiUrl = apiUrl;
        // getAction runs during construction, before subclass field initializers, so it must not
        // rely on subclass instance fields; a null result fails with NullPointerException at
        // getCode.
        Trncod action = this.getAction();
        Document document = DocumentHelper.createDocument();
        document.setXMLEncoding("UTF-8");
        Element bocb2e = document.addElement("bocb2e");
        bocb2e.addAttribute("version", VERSION);
        bocb2e.addAttribute("security", "true");
        bocb2e.addAttribute("lang", "zh_CN");
        Element head = bocb2e.addElement("head");
        head.addElement("termid").setText(termid);
        head.addElement("trnid").setText(trnid);
        head.addElement("custid").setText(custid);
        head.addElement("cusopr").setText(cusopr);
        head.addElement("trncod").setText(action.getCode());
        head.addElement("token").setText(token);
        Element trans = bocb2e.addElement("trans");
        this.trans = trans;
        // For a code X the nesting is trans, then trn-X-rq, then X-rq.
        Element trnrq = trans.addElement("trn-" + action.getCode() + "-rq");
        this.trnrq = trnrq;
        Element rq = trnrq.addElement(action.getCode() + "-rq");
        this.doc = document;
        this.rq = rq;
    }

    @Override
    public T request() {
        // Only the transaction code, request id and reply length are logged, never the message
        // bodies.
        log.info("BOC 请求:trncod={}, trnid={}", getAction().getCode(), doc.getRootElement().element("head").elementText("trnid"));
        Curl curl = new Curl();
        curl.putHeader("Content-Type", "application/xml");
        // The body is serialized here, so any change made to doc before this call is sent.
        String response = curl.doPost(apiUrl, doc.asXML());
        // A null reply is logged as length 0 and still stored, so decodeResponse must cope with a
        // null response.
        log.info("BOC 响应报文长度:{}", response == null ? 0 : response.length());
        this.response = response;
        return decodeResponse();
    }

    /**
     * Called by request() after response is stored; subclasses build T from getResponse().
     */
    public abstract T decodeResponse();
}
