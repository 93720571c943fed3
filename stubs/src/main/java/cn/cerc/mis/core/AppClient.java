// Part of the replacement for the outside framework: the client device of a request.
package cn.cerc.mis.core;

import javax.servlet.http.HttpServletRequest;

/** The device comes from the request parameter "device" (phone, pc, kanban), else from the browser's user agent. */
public class AppClient {
    private final String device;

    public AppClient(HttpServletRequest request) {
        String value = request == null ? null : request.getParameter("device");
        if (value == null || value.isEmpty()) {
            String agent = request == null ? null : request.getHeader("User-Agent");
            value = agent != null && agent.matches("(?s).*(Mobile|Android|iPhone).*") ? "phone" : "pc";
        }
        this.device = value;
    }

    public String getDevice() {
        return device;
    }

    public boolean isPhone() {
        return "phone".equals(device);
    }
}
