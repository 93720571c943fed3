// Replacement for the outside framework's cn.cerc.mis.core.DataValidate: a field that a service method needs in
// the head of its input; the call fails with the message when the field has no value.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DataValidate {

    /** The field. */
    String value();

    /** The field's name in the message (default: the field). */
    String name() default "";

    /** A "%s" in it is replaced by the name. */
    String message() default "%s不允许为空！";
}
