// Replacement for the outside framework's cn.cerc.mis.core.RedirectPage: answers a form's request with a redirect.
package cn.cerc.mis.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RedirectPage implements IPage {
    // Characters kept as they are: unreserved ones and the delimiters that give the URL its parts.
    private static final String KEPT = "-._~:/?#[]@!$&'()*,;=";
    AbstractForm form;
    private String url;
    private final StringBuilder params = new StringBuilder();

    /** For a form's action: the form that returns the page answers with it. */
    public RedirectPage() {
    }

    /** The url is given by setUrl. */
    public RedirectPage(AbstractForm form) {
        this.form = form;
    }

    /** The url is relative to the form's page, e.g. "FrmCurrencyRate.modify?code=USD". */
    public RedirectPage(AbstractForm form, String url) {
        this.form = form;
        this.url = url;
    }

    public RedirectPage setUrl(String url) {
        this.url = url;
        return this;
    }

    /** Adds a parameter to the url (the value encoded). */
    public RedirectPage put(String name, Object value) {
        params.append(params.length() == 0 && !url.contains("?") ? '?' : '&');
        params.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8));
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(encode(url) + params);
        return null;
    }

    /**
     * Callers join values into the url without encoding them, so every other character (non-ASCII
     * text, spaces, '%', '+', ...) is percent-encoded as UTF-8 to make a valid Location header; a
     * '%' with two hex digits is kept, as a url of UrlRecord comes encoded already.
     */
    private static String encode(String url) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            char c = (char) (b & 0xff);
            boolean escape = c == '%' && i + 2 < bytes.length && Character.digit(bytes[i + 1], 16) >= 0
                    && Character.digit(bytes[i + 2], 16) >= 0;
            if (c < 0x80 && (Character.isLetterOrDigit(c) || KEPT.indexOf(c) >= 0 || escape))
                sb.append(c);
            else
                sb.append(String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }
}
