/*
 * Lets Dagger create ArticleSharedResource instances and inject their members. attach must run
 * before get or injectMembers, because it resolves the DynamicContentSharedResource members
 * binding into supertype. The adapter sets no fields itself; injection delegates wholly to that
 * binding. getDependencies reports the binding to the linker.
 */
package com.adobe.dps.viewer.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleSharedResource$$InjectAdapter
    extends Binding<ArticleSharedResource>
    implements Provider<ArticleSharedResource>, MembersInjector<ArticleSharedResource> {
  private Binding<DynamicContentSharedResource> supertype;

  public ArticleSharedResource$$InjectAdapter() {
    // The provider key is the class name and the members key adds the "members/" prefix; false
    // marks the binding as not a singleton.
    super("com.adobe.dps.viewer.model.joins.ArticleSharedResource", "members/com.adobe.dps.viewer.model.joins.ArticleSharedResource", false, ArticleSharedResource.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/com.adobe.dps.viewer.model.joins.DynamicContentSharedResource", ArticleSharedResource.class, ArticleSharedResource$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ArticleSharedResource get() {
    // Uses the package-private no-argument constructor, then fills injected members.
    ArticleSharedResource result = new ArticleSharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleSharedResource object) {
    supertype.injectMembers(object);
  }

}
