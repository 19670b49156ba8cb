/*
 * Dagger binding that builds PeekabooManager from a Context and a PreferencesService. attach looks
 * up both bindings by their type keys, and it must run before get() is called, because get reads
 * the resolved bindings to call the constructor. getDependencies reports the same two bindings as
 * requirements of this one.
 */
package com.adobe.dps.viewer.placeholder.peekaboo;

import android.content.Context;

import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager>
{
   private Binding<Context> context;
   private Binding<PreferencesService> preferencesService;

   public PeekabooManager$$InjectAdapter() 
   {
      // The arguments are the provide key, the members-injection key, the singleton flag set to
      // true, and the class that needs the bindings.
      super("com.adobe.dps.viewer.placeholder.peekaboo.PeekabooManager", "members/com.adobe.dps.viewer.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
   }

   @Override
   @SuppressWarnings("unchecked")
   public void attach(Linker linker) 
   {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, PeekabooManager$$InjectAdapter.class.getClassLoader());
      preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", PeekabooManager.class, PeekabooManager$$InjectAdapter.class.getClassLoader());
   }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
   {
      getBindings.add(context);
      getBindings.add(preferencesService);
   }

   @Override
   public PeekabooManager get() 
   {
      return new PeekabooManager(context.get(), preferencesService.get());
   }

}
