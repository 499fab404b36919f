/*
 * Summarises per-path replace outcomes. An empty error string counts as a success, anything else
 * is kept by path, and getErrorString renders the failures as one string. The no-version flag is
 * set separately through its setter.
 */
package com.adobe.fmdita.dita.replace;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ReplaceResult {
  public static final String NOVERSION = "NOVERSION";
  private boolean noVersionCreated;
  public Integer countReplaced = 0;
  public Map<String, String> errors = new HashMap<>();

  /**
   * For example, {a="", b="locked"} gives countReplaced 1 and errors {b=locked}.
   */
  public ReplaceResult(final Map<String, String> results) {
    results.forEach((path, error) -> {
      if (error.isEmpty()) {
        countReplaced++;
      } else {
        errors.put(path, error);
      }
    });
  }
  public String getErrorString() {
    if (errors!=null && errors.size()>0) {
      // Entries become path=error joined by ":::: ". Their order follows the HashMap and is not
      // fixed.
      return errors.keySet().stream().map(key ->
              key + "=" + errors.get(key)).collect(Collectors.joining(":::: ", "",
              ""));
    }
    return "";
  }
  public boolean getNoVersionCreated() {
      return noVersionCreated;
  }

  public void setNoVersionCreated(boolean noVersionCreated){
      this.noVersionCreated = noVersionCreated;
  }
}
