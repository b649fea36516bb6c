// Stands in for the host platform's API status annotations.
package org.jetbrains.annotations;

import java.lang.annotation.*;

public final class ApiStatus {
  @Documented
  @Retention(RetentionPolicy.CLASS)
  public @interface Internal {
  }
}
