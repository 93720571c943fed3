// Replacement for the outside framework's cn.cerc.db.core.Strict: whether an entity class maps to a table strictly.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Strict(false) marks an entity used only to carry values (report lines), not bound to table columns. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Strict {

    boolean value() default true;
}
