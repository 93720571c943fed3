// Part of the replacement for the outside framework's report/excel templates: finds a template by its id.
package cn.cerc.mis.excel.output;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AssignableTypeFilter;

import cn.cerc.mis.core.Application;

/**
 * The id names a bean of the running Spring context (the program defines its templates as prototype beans);
 * otherwise, when an owner is given and the id has no dot, a class of that simple name under the owner's top two
 * packages.
 */
public final class Templates {

    private Templates() {
    }

    public static <T> T find(String id, Class<T> type, Object owner) {
        ApplicationContext context = Application.getContext();
        if (context != null && context.containsBean(id))
            return context.getBean(id, type);
        if (owner != null && !id.contains(".")) {
            String[] parts = owner.getClass().getPackageName().split("\\.");
            String base = parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            // the program's own class loader: a request's thread may hold another one (mvn exec:java)
            scanner.setResourceLoader(new DefaultResourceLoader(owner.getClass().getClassLoader()));
            scanner.addIncludeFilter(new AssignableTypeFilter(type));
            for (BeanDefinition item : scanner.findCandidateComponents(base)) {
                String name = item.getBeanClassName();
                if (name != null && name.substring(name.lastIndexOf('.') + 1).equals(id))
                    try {
                        return type.cast(Class.forName(name).getConstructor().newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("template " + id + " cannot be created: " + e.getMessage(), e);
                    }
            }
        }
        throw new IllegalArgumentException("template not found: " + id);
    }
}
