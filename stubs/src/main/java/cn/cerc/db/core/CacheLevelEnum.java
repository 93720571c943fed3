// Replacement for the outside framework's cn.cerc.db.core.CacheLevelEnum: where an entity's rows may be cached.
package cn.cerc.db.core;

public enum CacheLevelEnum {
    Disabled, Redis
}
