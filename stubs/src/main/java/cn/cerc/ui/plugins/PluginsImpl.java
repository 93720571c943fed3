// Replacement for the outside framework's cn.cerc.ui.plugins.PluginsImpl: the base of a corp-specific extension.
package cn.cerc.ui.plugins;

import java.util.List;

/**
 * A plugin interface extends this one; its implementations are Spring beans, each serving the
 * corps (books) it lists.
 */
public interface PluginsImpl {

    /** The corp numbers the implementation serves. */
    List<String> getSupportCorpList();
}
