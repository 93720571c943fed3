// Replacement for the outside framework's cn.cerc.mis.core.Application: holds the running Spring context and finds its beans.
package cn.cerc.mis.core;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

public class Application {
    private static ApplicationContext context;
    // simple class name -> bean name (bean names are fully-qualified class names)
    private static final Map<String, String> beanNames = new HashMap<>();

    /** Called by the program's start once the context is refreshed; indexes its beans by simple class name. */
    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
        beanNames.clear();
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> type = context.getType(name);
            if (type != null)
                beanNames.putIfAbsent(ClassUtils.getUserClass(type).getSimpleName(), name);
        }
    }

    public static ApplicationContext getContext() {
        return context;
    }

    /** The bean whose class has this simple name (a new one for a prototype bean), or null when there is none. */
    public static Object getBean(String simpleName) {
        String name = beanNames.get(simpleName);
        return name == null ? null : context.getBean(name);
    }

    /** The bean of that bean name or simple class name, as the type. */
    public static <T> T getBean(String name, Class<T> requiredType) {
        String beanName = context.containsBean(name) ? name : beanNames.get(name);
        return beanName == null ? null : context.getBean(beanName, requiredType);
    }

    public static <T> T getBean(Class<T> requiredType) {
        return context.getBean(requiredType);
    }

    /** The bean, working for the handle's session when it is a handle itself. */
    public static <T> T getBean(IHandle handle, Class<T> requiredType) {
        return withSession(handle, context.getBean(requiredType));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String simpleName) {
        return (T) withSession(handle, getBean(simpleName));
    }

    public static boolean containsBean(Class<?> requiredType) {
        return context.getBeanNamesForType(requiredType).length > 0;
    }

    /** The settings of the whole system. */
    public static SystemTable getSystemTable() {
        return new SystemTable();
    }

    public static class SystemTable {

        /** The book (corp) that manages the system: setting app.manage.book, else the stand-in corp app.corp.no. */
        public String getManageBook() {
            return ServerConfig.getProperty("app.manage.book", ServerConfig.getProperty("app.corp.no"));
        }
    }

    private static <T> T withSession(IHandle handle, T bean) {
        if (bean instanceof IHandle item)
            item.setSession(handle.getSession());
        // a form taken by a form answers that form's request
        if (bean instanceof AbstractForm form && handle instanceof AbstractForm owner) {
            form.setRequest(owner.getRequest());
            form.setResponse(owner.getResponse());
        }
        return bean;
    }
}
