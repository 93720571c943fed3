/*
 * Builds one Spring context from the classes under site.obvoro and publishes it through
 * Application. It then starts an embedded Tomcat whose single servlet takes every path. The
 * servlet splits each path and dispatches it. A /forms/ name with no slash is looked up as a bean,
 * and a form has its action run in a fresh AppSession after its Permission codes pass. A services/
 * name runs a service that answers JSON, and any other name is served from the class path. The
 * context must be refreshed and handed to Application before Tomcat starts, because every request
 * finds its beans through Application.getBean.
 */
package site.obvoro.finance;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import site.obvoro.stubs.bank.BocBankServer;
import site.obvoro.stubs.bank.HaixiaBankServer;
import site.obvoro.stubs.mall.DiaoyouMallServer;
import site.obvoro.stubs.xiaoxiang.XiaoxiangServer;

/**
 * The program's start: the Spring context of every form, service and queue under site.obvoro, and
 * an embedded Tomcat that runs the forms. {@code /forms/FrmName} runs the form's execute(),
 * {@code /forms/FrmName.method} its method(); {@code /forms/services/SvrName.method} runs a service for
 * the pages that scripts build (see runService); other paths are files of the class-path folder static/
 * (webjars/ those of the webjars).
 */
public class FinanceServer {
    private static final Logger log = LoggerFactory.getLogger(FinanceServer.class);
    private final AnnotationConfigApplicationContext context;
    private final Tomcat tomcat;

    private FinanceServer(int port) throws Exception {
        context = new AnnotationConfigApplicationContext();
        // Registers beans under their fully qualified class names, so two classes with the same
        // simple name in different packages do not collide.
        context.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        context.scan("site.obvoro");
        context.refresh();
        Application.setContext(context);

        tomcat = new Tomcat();
        // Each start makes a new temporary work folder for Tomcat.
        tomcat.setBaseDir(Files.createTempDirectory("obvoro-tomcat").toString());
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setURIEncoding("UTF-8");
        tomcat.setConnector(connector);
        Context root = tomcat.addContext("", null);
        root.addMimeMapping("js", "application/javascript");
        root.addMimeMapping("css", "text/css");
        root.addMimeMapping("svg", "image/svg+xml");
        root.addMimeMapping("png", "image/png");
        Tomcat.addServlet(root, "forms", new FormServlet());
        // Maps every path, static files included, to the one servlet, which sorts them itself.
        root.addServletMappingDecoded("/*", "forms");
        tomcat.start();
    }

    /** Starts the program on the given port (0 takes a free one). */
    public static FinanceServer start(int port) throws Exception {
        return new FinanceServer(port);
    }

    public int getPort() {
        // The local port is the one actually bound, so a start with port 0 reports the port the
        // system chose.
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * Stops Tomcat before closing the context, so no request is still looking up beans when they
     * are destroyed.
     */
    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        context.close();
    }

    public static void main(String[] args) throws Exception {
        // The port comes from the server.port setting, 8080 when unset.
        FinanceServer server = start(Integer.parseInt(ServerConfig.getProperty("server.port", "8080")));
        // the stand-ins for the outside servers that the program talks to (see stubs/)
        log.info("bank stand-ins: {} {}", BocBankServer.start(Integer.parseInt(ServerConfig.getProperty("bank.boc.stub.port", "0"))).getUrl(),
                HaixiaBankServer.start(Integer.parseInt(ServerConfig.getProperty("bank.haixia.stub.port", "0"))).getUrl());
        log.info("xiaoxiang stand-in: {}", XiaoxiangServer.start(Integer.parseInt(ServerConfig.getProperty("xiaoxiang.stub.port", "0"))).getUrl());
        log.info("member mall stand-in: {}", DiaoyouMallServer.start(Integer.parseInt(ServerConfig.getProperty("mall.diaoyou.stub.port", "0"))).getUrl());
        log.info("finance started: http://localhost:{}/forms/FrmCurrencyRate", server.getPort());
        // Blocks the main thread until the Tomcat server is shut down.
        server.tomcat.getServer().await();
    }

    private static class FormServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Must run before any parameter is read, or posted Chinese text would be decoded with
            // the container's default charset.
            req.setCharacterEncoding("UTF-8");
            String path = req.getRequestURI().substring(req.getContextPath().length());
            // For example, "/forms/FrmX.save" gives name "FrmX.save" and dot 4, so bean "FrmX" and
            // method "save". "/forms/services/SvrY.list" contains a slash, so it skips the bean
            // lookup and goes to runService with "SvrY.list". "/app.js" gives "app.js" and goes to
            // sendFile.
            String name = path.startsWith("/forms/") ? path.substring("/forms/".length()) : path.substring(1);
            int dot = name.indexOf('.');
            Object bean = path.startsWith("/forms/") && !name.contains("/")
                    ? Application.getBean(dot < 0 ? name : name.substring(0, dot)) : null;
            if (bean instanceof AbstractForm form)
                runForm(form, dot < 0 ? "execute" : name.substring(dot + 1), req, resp);
            else if (name.startsWith("services/"))
                runService(name.substring("services/".length()), req, resp);
            else
                sendFile(name, resp);
        }

        private void runForm(AbstractForm form, String method, HttpServletRequest req, HttpServletResponse resp)
                throws IOException {
            // Each request gets its own session, which try-with-resources closes when the action
            // ends, whether it returns or throws.
            try (AppSession session = new AppSession()) {
                form.setSession(session);
                form.setRequest(req);
                form.setResponse(resp);
                // a page sets its own type; actions that print an answer themselves write UTF-8 text
                resp.setContentType("text/html;charset=UTF-8");
                Permission permission = form.getClass().getAnnotation(Permission.class);
                // Every listed code must pass SecurityPolice.check. An annotation with no codes
                // lets the call through.
                if (permission != null && !Arrays.stream(permission.value()).allMatch(code -> SecurityPolice.check(form, code))) {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN, "no permission: " + String.join(",", permission.value()));
                    return;
                }
                // A method name the form lacks surfaces as NoSuchMethodException and is answered
                // with 404 below.
                form._call(method);
            } catch (NoSuchMethodException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no such action: " + method);
            } catch (Exception e) {
                log.error("{}.{} failed", form.getClass().getSimpleName(), method, e);
                // Once the form has flushed part of its answer, sendError can no longer change the
                // status, so the error is only logged.
                if (!resp.isCommitted())
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
            }
        }

        /**
         * Calls the service with the posted dataIn (a DataSet as JSON) as the signed-in user and answers its
         * dataOut as JSON; with export=true also the exportKey that an export link reruns the call with.
         */
        private void runService(String id, HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try (AppSession session = new AppSession()) {
                // dataIn is read as the JSON of a DataSet and is the only input the service
                // receives.
                DataSet dataIn = new DataSet().setJson(req.getParameter("dataIn"));
                ServiceSign svr = new ServiceSign(id).callLocal(new Handle(session), dataIn);
                // The service's output is parsed back into a JsonObject so that exportKey can be
                // added beside its own fields.
                JsonObject answer = JsonParser.parseString(svr.dataOut().json()).getAsJsonObject();
                if ("true".equals(req.getParameter("export")))
                    answer.addProperty("exportKey", svr.getExportKey());
                resp.setContentType("application/json;charset=UTF-8");
                resp.getWriter().print(answer);
            }
        }

        private void sendFile(String name, HttpServletResponse resp) throws IOException {
            // Any name holding ".." gets 404, so the resource path cannot step up out of the
            // static/ or META-INF/resources/ folder.
            if (name.contains("..")) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // For example, "webjars/jquery/x.js" is read from
            // "META-INF/resources/webjars/jquery/x.js", while "app.js" is read from
            // "static/app.js".
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(
                    (name.startsWith("webjars/") ? "META-INF/resources/" : "static/") + name)) {
                if (in == null) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                // The type comes from the context's MIME mappings, including the ones added at
                // start-up; an unmapped extension is sent as application/octet-stream.
                String type = getServletContext().getMimeType(name);
                resp.setContentType(type == null ? "application/octet-stream" : type);
                // Only scripts and styles are marked UTF-8, since they are text; images keep a
                // type without a charset.
                if (name.endsWith(".js") || name.endsWith(".css"))
                    resp.setCharacterEncoding("UTF-8");
                in.transferTo(resp.getOutputStream());
            }
        }
    }
}
