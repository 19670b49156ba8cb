/*
 * Lets Dagger build a ConfigurationParser and fill the members it inherits. The linker calls
 * attach to resolve a members-injection binding for BaseXmlParser, and getDependencies reports
 * that binding. get builds the parser with the no-argument constructor and passes it to
 * injectMembers, which hands the work entirely to that superclass binding.
 */
package com.adobe.dps.viewer.configuration;

import com.adobe.dps.viewer.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is used by Dagger to create and inject the ConfigurationParser (plus members) objects.
 * This class is generated automatically by Dagger and should never be modified manually.
 */
public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements Provider<ConfigurationParser>, MembersInjector<ConfigurationParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    // The true flag makes this a singleton binding, matching the Singleton annotation on
    // ConfigurationParser.
    super("com.adobe.dps.viewer.configuration.ConfigurationParser", "members/com.adobe.dps.viewer.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // This must run before get or injectMembers, because supertype stays null until the linker
    // resolves it.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.adobe.dps.viewer.utils.BaseXmlParser", ConfigurationParser.class, ConfigurationParser$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ConfigurationParser object) {
    supertype.injectMembers(object);
  }

}
