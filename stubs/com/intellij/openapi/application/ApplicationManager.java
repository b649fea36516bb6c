// Stands in for the host platform's application holder.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

public final class ApplicationManager {
  private static final Application ourApplication = new ApplicationImpl();

  public static Application getApplication() {
    return ourApplication;
  }
}
