/*
 * Builds the token pipeline Lucene uses when analyzing text, the same for every field name; for
 * example, "Hello World" comes out as hello and world.
 */
package com.adobe.fmdita.dita.serialization;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class CustomLuceneAnalyzer extends Analyzer {
  @Override
  protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
    // Standard tokenization followed by lower-casing of every token
    StandardTokenizer source = new StandardTokenizer(Version.LUCENE_47, reader);
    TokenStream filter = new LowerCaseFilter(Version.LUCENE_47, source);
    // The tokenizer is returned as the source so Lucene can give it a new reader when it reuses
    // these components.
    return new TokenStreamComponents(source, filter);
  }
}
