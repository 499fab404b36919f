package com.adobe.fmdita.service;

import com.adobe.fmdita.exception.ApplicationException;

import javax.jcr.Node;

import org.apache.lucene.analysis.Analyzer;

/**
 * Serializes a repository node for search, using a Lucene analyzer that can be replaced.
 */
public interface DITASearchSerializer {

  public void serialize(Node node) throws ApplicationException;

  public void setTextAnalyzer(Analyzer textAnalyzer);

  public Analyzer getTextAnalyzer();

}
