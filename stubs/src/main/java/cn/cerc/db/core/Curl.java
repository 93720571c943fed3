// Replacement for the outside framework's cn.cerc.db.core.Curl: a plain HTTP client (java.net.http).
package cn.cerc.db.core;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Posts either the parameters given by put() as a form, or a body given as text; returns the reply body. */
public class Curl {
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Object> params = new LinkedHashMap<>();

    public Curl putHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public Curl put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /** Posts the parameters as application/x-www-form-urlencoded. */
    public String doPost(String url) {
        List<String> items = new ArrayList<>();
        params.forEach((k, v) -> items.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(Variant.asString(v), StandardCharsets.UTF_8)));
        headers.putIfAbsent("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return doPost(url, String.join("&", items));
    }

    public String doPost(String url, String body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        headers.forEach(builder::header);
        try {
            return client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (IOException e) {
            throw new IllegalStateException("POST " + url + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("POST " + url + " interrupted", e);
        }
    }
}
