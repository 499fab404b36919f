package com.adobe.fmdita.dita.replace;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

// Results of a find operation
public class FindResults {
  // list of results
  public List<FindResult> hits = new ArrayList<>();

  // total number of results
  public long totalCount;

  // offset of the next results
  public Integer nextOffset;


  /**
   * Returns the hits as a comma-separated string
   *
   * @return string representation of the hits, or an empty string if there are none
   */
  public String getHitsAsString() {
    // A null list gives "". An empty list also gives "", because joining nothing yields an empty
    // string.
    if (hits != null) {
      return hits.stream().map(Object::toString).collect(Collectors.joining(","));
    }
    return "";
  }
}
