// Stand-in for the BOC bank's API server: a small HTTP server on loopback that answers the XML requests of bank/boc.
package site.obvoro.stubs.bank;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.sun.net.httpserver.HttpExchange;

import cn.cerc.db.core.ServerConfig;

import site.obvoro.stubs.LoopbackServer;

/**
 * Answers 签到交易 (b2e0001: a token for the operator's password, setting bank.boc.stub.password,
 * 123456) and 快捷代发业务 (b2e0078: accepted when
 * the token was issued here, the payee account and name are given and the amounts agree); any
 * other code gets B999. Start with {@link #start(int)} (setting bank.boc.stub.port, 0 = any free
 * port); point the BOC bank's PrefixHost_ at the returned address.
 */
public class BocBankServer extends LoopbackServer {
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static BocBankServer start(int port) throws IOException {
        BocBankServer stub = new BocBankServer();
        stub.listen(port, "/");
        return stub;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            reply = answer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply = "<error>" + e.getMessage() + "</error>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(String request) throws Exception {
        Element root = new SAXReader().read(new StringReader(request)).getRootElement();
        Element head = root.element("head");
        String code = head.elementText("trncod");
        Element rq = root.element("trans").elements().get(0).elements().get(0);
        String token = head.elementText("token");
        Document doc = DocumentHelper.createDocument();
        Element bocb2e = doc.addElement("bocb2e").addAttribute("version", root.attributeValue("version"));
        Element rsHead = bocb2e.addElement("head");
        for (String name : new String[] { "termid", "trnid", "custid", "cusopr", "trncod" })
            rsHead.addElement(name).setText(head.elementText(name));
        Element trnrs = bocb2e.addElement("trans").addElement("trn-" + code + "-rs");
        if ("b2e0001".equals(code)) {
            if (rq.elementText("custpws") == null || rq.elementText("custpws").isEmpty()) {
                status(trnrs, "B999", "密码不允许为空");
            } else if (!rq.elementText("custpws").equals(ServerConfig.getProperty("bank.boc.stub.password", "123456"))) {
                status(trnrs, "B999", "密码错误");
            } else {
                token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                status(trnrs, "B001", "签到成功");
            }
        } else if ("b2e0078".equals(code)) {
            if (!tokens.contains(token)) {
                status(trnrs, "B999", "token无效，请重新签到");
            } else if (isEmpty(rq.elementText("toactn")) || isEmpty(rq.elementText("toname"))) {
                status(trnrs, "B999", "收款人账号或户名为空");
            } else if (new BigDecimal(rq.elementText("pydamt")).compareTo(new BigDecimal(rq.elementText("pybamt"))) != 0) {
                status(trnrs, "B999", "收款金额与业务总金额不符");
            } else {
                status(trnrs, "B001", "交易成功");
                Element rs = trnrs.addElement(code + "-rs");
                status(rs, "B001", "已受理：" + rq.elementText("toname") + " " + rq.elementText("pydamt"));
                rs.addElement("insid").setText(rq.elementText("insid"));
            }
        } else {
            status(trnrs, "B999", "不支持的交易码 " + code);
        }
        rsHead.addElement("token").setText(token == null ? "" : token);
        return doc.asXML();
    }

    private static void status(Element parent, String code, String msg) {
        Element status = parent.addElement("status");
        status.addElement("rspcod").setText(code);
        status.addElement("rspmsg").setText(msg);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
