// Replacement for the outside framework's cn.cerc.mis.core.Application: holds the running Spring context and finds its beans.
package cn.cerc.mis.core;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;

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

    /** The bean whose class has this simple name (a new one for a prototype bean), or null when there is none. */
    public static Object getBean(String simpleName) {
        String name = beanNames.get(simpleName);
        return name == null ? null : context.getBean(name);
    }
}
