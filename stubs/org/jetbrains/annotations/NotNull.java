// Stands in for the host platform's nullability annotation.
package org.jetbrains.annotations;

import java.lang.annotation.*;

/**
 * Lacks the library's value and exception attributes.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE})
public @interface NotNull {
}
