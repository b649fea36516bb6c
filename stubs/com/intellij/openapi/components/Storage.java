// Stands in for the host platform's storage declaration; the stand-in host keeps every state in the workspace file.
package com.intellij.openapi.components;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {
  String value() default "";
}
