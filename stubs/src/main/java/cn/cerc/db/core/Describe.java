// Replacement for the outside framework's cn.cerc.db.core.Describe: extra column facts of an entity field.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Describe {

    /** The column's default value, as SQL text (e.g. "0", "0.0000", "b'0'"). */
    String def() default "";
}
