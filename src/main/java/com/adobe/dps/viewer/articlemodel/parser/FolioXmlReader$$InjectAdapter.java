/*
 * Registers FolioXmlReader with Dagger under its provide and members keys; get() returns a newly
 * constructed reader through the no-argument constructor.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FolioXmlReader$$InjectAdapter extends Binding<FolioXmlReader> implements Provider<FolioXmlReader> {

    public FolioXmlReader$$InjectAdapter() {
      super("com.adobe.dps.viewer.articlemodel.parser.FolioXmlReader", "members/com.adobe.dps.viewer.articlemodel.parser.FolioXmlReader", true, FolioXmlReader.class);
    }

    @Override
    public FolioXmlReader get() {
      return new FolioXmlReader();
    }

  }
