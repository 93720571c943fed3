package site.obvoro.common.core;

/**
 * A document type as the shopping cart of pending documents knows it; every TBType is one.
 */
public interface ITBConfig {

    /** The type code. */
    String name();
}
