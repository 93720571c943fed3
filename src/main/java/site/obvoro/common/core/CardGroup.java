package site.obvoro.common.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a card service (an {@link IVuiReport}): the value names the module whose page shows the
 * card.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CardGroup {
    /**
     * RUNTIME retention keeps the value readable by reflection on the card class.
     */
    String value();
}
