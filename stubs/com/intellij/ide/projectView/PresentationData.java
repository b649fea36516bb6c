// Stands in for the host platform's tree node presentation: text, colored fragments and icon.
package com.intellij.ide.projectView;

import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class PresentationData {
  private String myPresentableText;
  private final List<String> myColoredText = new ArrayList<>();
  private Icon myIcon;

  public String getPresentableText() {
    return myPresentableText;
  }

  public void setPresentableText(String presentableText) {
    myPresentableText = presentableText;
  }

  public List<String> getColoredText() {
    return myColoredText;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }
}
