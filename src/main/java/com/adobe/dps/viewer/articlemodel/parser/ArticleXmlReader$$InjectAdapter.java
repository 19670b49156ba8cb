/*
 * Lets Dagger supply ArticleXmlReader: get() builds each instance with the no-argument
 * constructor, and the base Binding holds the lookup keys.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding to inject the @Inject default constructor of
 * {@link ArticleXmlReader}.
 */
public final class ArticleXmlReader$$InjectAdapter extends Binding<ArticleXmlReader>
    implements Provider<ArticleXmlReader> {
  public ArticleXmlReader$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the @Singleton annotation on the
    // reader class.
    super("com.adobe.dps.viewer.articlemodel.parser.ArticleXmlReader",
          "members/com.adobe.dps.viewer.articlemodel.parser.ArticleXmlReader",
          true,
          ArticleXmlReader.class);
  }

  @Override
  public ArticleXmlReader get() {
    return new ArticleXmlReader();
  }
}
