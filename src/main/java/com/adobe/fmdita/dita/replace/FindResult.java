package com.adobe.fmdita.dita.replace;

// A single hit of a find operation
public class FindResult {
  public String lastModified;
  public String path;
  public String excerpt;

  @Override
  public String toString() {
    // Leading and trailing spaces stay in the text, so joined hits show spaces around each comma.
    return String.format(" lastModified %s, path %s, excerpt %s ", lastModified, path, excerpt);
  }
}
