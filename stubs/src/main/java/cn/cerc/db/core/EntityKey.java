// Replacement for the outside framework's cn.cerc.db.core.EntityKey: names the key fields of an entity.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The fields that find one row of the entity's table. With corpNo = true the key includes CorpNo_,
 * which is taken from the session instead of being passed by the caller.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {

    String[] fields();

    boolean corpNo() default false;

    /** Where read rows may be cached; this replacement reads the database every time. */
    CacheLevelEnum cache() default CacheLevelEnum.Disabled;
}
