package site.obvoro.common.u8;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;

/**
 * Plugin of corporations that pass documents on to a U8 accounting system: tells whether a document
 * was already passed on (then it may not be changed here).
 */
public interface SearchU8Impl extends PluginsImpl {

    /** Whether the document was passed to U8 as any of these kinds (e.g. "pay", "accept"). */
    boolean isSyncToU8(IHandle handle, String tbNo, List<String> kinds);
}
