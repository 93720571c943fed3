package site.obvoro.finance;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.finance.FinanceDb;

/**
 * A browser for the tests: one running program for all of them (started on a free port, stopped when
 * the tests end), requests to its /forms/ pages with parameters given as name/value pairs.
 */
public final class FormClient {
    private static FormClient instance;
    private static int count;
    /**
     * Redirects are not followed, so tests can read a 302 status and its Location header as the
     * page answered them.
     */
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private final String base;

    private FormClient(int port) {
        this.base = "http://localhost:" + port + "/forms/";
    }

    /**
     * This is synchronized so that test classes starting together share one server instead of
     * starting two.
     */
    public static synchronized FormClient start() {
        if (instance == null) {
            try {
                // Port 0 lets the system choose a free port, and getPort gives the one actually
                // bound.
                FinanceServer server = FinanceServer.start(0);
                // The server is stopped when the JVM exits. Errors while stopping are ignored
                // because the tests are finished by then.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        server.stop();
                    } catch (Exception e) {
                        // the tests are over
                    }
                }));
                instance = new FormClient(server.getPort());
            } catch (Exception e) {
                // A failed start leaves instance null, so the next start tries again.
                throw new IllegalStateException("the program does not start", e);
            }
        }
        return instance;
    }

    /** A code that no earlier call has given (a one-letter prefix gives 10 characters). */
    public static synchronized String uniqueCode(String prefix) {
        // For example, "S" + 8 base-36 digits of the millisecond count + one digit. Calls within
        // the same millisecond differ only by that last digit, which runs 1..9 and then 0.
        return prefix + Long.toString(System.currentTimeMillis(), 36).toUpperCase() + (++count % 10);
    }

    public HttpResponse<String> get(String action, String... params) {
        String query = encode(params);
        // With no params, the URL has no "?".
        return send(HttpRequest.newBuilder(URI.create(base + action + (query.isEmpty() ? "" : "?" + query))).GET());
    }

    /** As get, the body as bytes (a PDF or Excel file). */
    public HttpResponse<byte[]> getBytes(String action, String... params) {
        try {
            // This goes straight to http because send always decodes the body as a string.
            return http.send(HttpRequest.newBuilder(URI.create(base + action + "?" + encode(params))).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public HttpResponse<String> post(String action, String... params) {
        return send(HttpRequest.newBuilder(URI.create(base + action))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(encode(params))));
    }

    /** Posts a multipart body (file uploads) whose parts are separated by the boundary. */
    public HttpResponse<String> postMultipart(String action, String boundary, byte[] body) {
        return send(HttpRequest.newBuilder(URI.create(base + action))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    /** Follows the link of the page captioned caption, as a click on it does. */
    public HttpResponse<String> follow(String page, String caption) {
        // The caption is put into the pattern as regex text, and the href must be single-quoted
        // with the caption as its whole link text.
        Matcher m = Pattern.compile("<a href='([^']*)'>" + caption + "</a>").matcher(page);
        if (!m.find())
            throw new AssertionError("no link " + caption + ": " + page);
        // The page writes & in hrefs as &amp;, so it is restored before the query is sent. The
        // href is taken as relative to /forms/.
        return get(m.group(1).replace("&amp;", "&"));
    }

    /** Runs steps with signing (签核) on for the documents of type tb, checked by checker; off again after. */
    public static void withSigning(String tb, String checker, Runnable steps) {
        try (AppSession session = new AppSession()) {
            Handle h = new Handle(session);
            // The config row is inserted before the steps run, and the finally block removes it
            // even if a step fails, so later tests run without signing.
            FinanceDb.execute(h, "insert into workflow_config (CorpNo_,TB_,CheckUser_) values (?,?,?)", h.getCorpNo(), tb, checker);
            try {
                steps.run();
            } finally {
                FinanceDb.execute(h, "delete from workflow_config where CorpNo_=? and TB_=?", h.getCorpNo(), tb);
            }
        }
    }

    /** The text of the page's message line, "" when it has none. */
    public static String message(String page) {
        // Only the first message is read, up to its next tag.
        Matcher m = Pattern.compile("class='message'>([^<]*)").matcher(page);
        return m.find() ? m.group(1).trim() : "";
    }

    /** The page's text without its tags and scripts, spaces collapsed. */
    public static String text(String page) {
        // Scripts are removed first; otherwise their code would remain as text once the tags are
        // stripped. (?s) lets a script span lines.
        return page.replaceAll("(?s)<script.*?</script>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    private HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            // Bodies are decoded as UTF-8 whatever the response declares.
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String... params) {
        StringBuilder sb = new StringBuilder();
        // params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException.
        // For example, ("a","1","b","x y") gives "a=1&b=x+y".
        for (int i = 0; i < params.length; i += 2)
            sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        return sb.toString();
    }
}
