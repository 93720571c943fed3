// Replacement for the outside framework's cn.cerc.mis.core.AbstractForm: the base of a web form (a screen).
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.Handle;

/**
 * A form runs one request: the dispatcher sets the session, request and response, then calls
 * _call with the action's name ("execute" for the form itself).
 */
public abstract class AbstractForm extends Handle {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private AppClient client;

    public abstract IPage execute() throws Exception;

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
        this.client = new AppClient(request);
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public AppClient getClient() {
        return client;
    }

    public boolean isPhone() {
        return client != null && client.isPhone();
    }

    /** Runs the named action of this form. */
    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }

    /**
     * Calls the public method of that name with no arguments; a returned IPage is written to the
     * response, a returned text is handed back as it is.
     */
    public String callDefault(String funcCode) throws Exception {
        Method method = getClass().getMethod(funcCode);
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause)
                throw cause;
            throw e;
        }
        if (result instanceof IPage page)
            return page.execute();
        return result instanceof String text ? text : null;
    }
}
