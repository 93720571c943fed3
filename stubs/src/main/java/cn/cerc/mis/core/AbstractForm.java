// Replacement for the outside framework's cn.cerc.mis.core.AbstractForm: the base of a web form (a screen).
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.annotation.Description;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;

/**
 * A form runs one request: the dispatcher sets the session, request and response, then calls
 * _call with the action's name ("execute" for the form itself).
 */
public abstract class AbstractForm extends Handle {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private AppClient client;

    public abstract IPage execute() throws Exception;

    /** The action that brings the user to the form's page from elsewhere; forms override it. */
    public IPage redirectPage() throws Exception {
        return execute();
    }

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
        this.response = response == null ? null : new Answered(response);
    }

    /** The response of the form, which knows whether the action has written an answer itself. */
    private static class Answered extends HttpServletResponseWrapper {
        private boolean written;

        Answered(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            written = true;
            return super.getWriter();
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            written = true;
            return super.getOutputStream();
        }
    }

    public AppClient getClient() {
        return client;
    }

    /** The form's name in URLs: its simple class name. */
    public String getId() {
        return AopUtils.getTargetClass(this).getSimpleName();
    }

    private String name;

    /** Sets the title getName() gives. */
    public void setName(String name) {
        this.name = name;
    }

    /** The form's title: setName, else @Webform(name), else @Description, else its id. */
    public String getName() {
        if (name != null)
            return name;
        Class<?> clazz = AopUtils.getTargetClass(this);
        Webform webform = clazz.getAnnotation(Webform.class);
        Description description = clazz.getAnnotation(Description.class);
        return webform != null ? webform.name() : description != null ? description.value() : getId();
    }

    public boolean isPhone() {
        return client != null && client.isPhone();
    }

    /** Runs the named action of this form. */
    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }

    /**
     * Calls the public method of that name with no arguments (after checking its @Permission); a
     * returned IPage is written to the response, a returned text is handed back as it is.
     */
    public String callDefault(String funcCode) throws Exception {
        Method method = getClass().getMethod(funcCode);
        Permission permission = method.getAnnotation(Permission.class);
        if (permission != null)
            for (String code : permission.value())
                if (!SecurityPolice.check(this, code))
                    throw new SecurityException("您没有执行此操作的权限：" + code);
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause)
                throw cause;
            throw e;
        }
        if (result instanceof RedirectPage page && page.form == null)
            page.form = this;
        // an action that has written its answer (JSON, a file) and still returns a page: the page adds nothing
        if (result instanceof IPage page && !(response instanceof Answered answered && answered.written))
            return page.execute();
        return result instanceof String text ? text : null;
    }
}
