// Replacement for the outside framework's cn.cerc.ui.plugins.PluginsFactory: finds the corp's implementations of a plugin interface.
package cn.cerc.ui.plugins;

import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

/** Looks in the Spring context for the beans of a plugin interface that serve the signed-in corp. */
public class PluginsFactory {

    /** Every bean of the interface whose corp list holds the handle's corp, in the context's order. */
    public static <T extends PluginsImpl> List<T> getPluginsList(IHandle handle, Class<T> clazz) {
        String corpNo = handle.getCorpNo();
        return Application.getContext().getBeansOfType(clazz).values().stream()
                .filter(bean -> bean.getSupportCorpList() != null && bean.getSupportCorpList().contains(corpNo))
                .toList();
    }

    /** The first such bean, or none. */
    public static <T extends PluginsImpl> Optional<T> getPluginsOne(IHandle handle, Class<T> clazz) {
        return getPluginsList(handle, clazz).stream().findFirst();
    }
}
