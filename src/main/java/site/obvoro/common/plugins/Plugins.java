package site.obvoro.common.plugins;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * Corporation-specific additions to a page: a bean named FormName_CorpNo (e.g. TFrmCheckAP_C001)
 * that implements {@link Attach} adds its links or totals; without one the page stays as it is.
 */
public final class Plugins {

    private Plugins() {
    }

    /** What a corporation's plugin of a form may add; funcCode is the page function being built. */
    public interface Attach {
        /**
         * Every hook defaults to doing nothing, so a plugin overrides only what it adds.
         */
        default void attachMenu(AbstractForm form, UISheetUrl section, String funcCode) {
        }

        default void attachExport(AbstractForm form, UISheetUrl section, ServiceSign svr, String funcCode) {
        }

        default void attachPrint(AbstractForm form, UISheetUrl section, ServiceSign svr, String funcCode) {
        }

        default void attachDataTotal(AbstractForm form, UISheetLine total, DataSet dataOut, String funcCode) {
        }
    }

    /**
     * The plugin is looked up afresh on every call.
     */
    public static void attachMenu(AbstractForm form, UISheetUrl section, String funcCode) {
        Attach plugin = find(form);
        if (plugin != null)
            plugin.attachMenu(form, section, funcCode);
    }

    public static void attachExport(AbstractForm form, UISheetUrl section, ServiceSign svr, String funcCode) {
        Attach plugin = find(form);
        if (plugin != null)
            plugin.attachExport(form, section, svr, funcCode);
    }

    public static void attachPrint(AbstractForm form, UISheetUrl section, ServiceSign svr, String funcCode) {
        Attach plugin = find(form);
        if (plugin != null)
            plugin.attachPrint(form, section, svr, funcCode);
    }

    public static void attachDataTotal(AbstractForm form, UISheetLine total, DataSet dataOut, String funcCode) {
        Attach plugin = find(form);
        if (plugin != null)
            plugin.attachDataTotal(form, total, dataOut, funcCode);
    }

    private static Attach find(AbstractForm form) {
        // The bean name is the form's simple class name and the corporation number, as
        // TFrmCheckAP_C001. A bean of that name that is not an Attach is ignored.
        Object bean = Application.getBean(form.getClass().getSimpleName() + "_" + form.getCorpNo());
        return bean instanceof Attach attach ? attach : null;
    }
}
