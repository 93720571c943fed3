// Replacement for the outside framework's cn.cerc.mis.core.DataValidates: several DataValidate of one method.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DataValidates {

    DataValidate[] value();
}
