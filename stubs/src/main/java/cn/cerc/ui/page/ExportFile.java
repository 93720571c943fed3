// Replacement for the outside framework's cn.cerc.ui.page.ExportFile: names the export service and ticket of a page.
package cn.cerc.ui.page;

/**
 * The service that exports (or prints) a page's data and the key under which its request is kept;
 * links to the export put both as parameters (service, key).
 */
public class ExportFile {
    private final String service;
    private final String key;

    public ExportFile(String service, String key) {
        this.service = service;
        this.key = key;
    }

    public String getService() {
        return service;
    }

    public String getKey() {
        return key;
    }
}
