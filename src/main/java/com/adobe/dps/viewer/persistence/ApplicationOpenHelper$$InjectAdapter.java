/*
 * Supplies ApplicationOpenHelper instances to Dagger's graph. attach resolves bindings for three
 * things: the constructor's Context, the UpgradeHelper field and the members of the
 * OrmLiteSqliteOpenHelper supertype. getDependencies reports those bindings, and get constructs
 * the helper and then runs injectMembers. attach must run before get or injectMembers, because
 * until then the three binding fields are null.
 */
package com.adobe.dps.viewer.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for {@link ApplicationOpenHelper} injection.
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
		implements Provider<ApplicationOpenHelper>, MembersInjector<ApplicationOpenHelper> {
	private Binding<Context> contextBinding;
	private Binding<UpgradeHelper> upgradeHelperBinding;
	private Binding<OrmLiteSqliteOpenHelper> ormLiteHelperBinding;

	public ApplicationOpenHelper$$InjectAdapter() {
		// The true flag marks the binding as a singleton, so the graph hands out one shared
		// helper, which the helper's own instance check also demands.
		super("com.adobe.dps.viewer.persistence.ApplicationOpenHelper",
				"members/com.adobe.dps.viewer.persistence.ApplicationOpenHelper",
				true,
				ApplicationOpenHelper.class);
	}

	/**
	 * Link the {@link Context}, {@link UpgradeHelper} and {@link OrmLiteSqliteOpenHelper} dependencies.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		contextBinding = (Binding<Context>) linker.requestBinding(
				"android.content.Context", 
				ApplicationOpenHelper.class, 
				ApplicationOpenHelper$$InjectAdapter.class.getClassLoader());
		
		upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding(
				"com.adobe.dps.viewer.persistence.UpgradeHelper", 
				ApplicationOpenHelper.class, 
				ApplicationOpenHelper$$InjectAdapter.class.getClassLoader());
		
		// The supertype's members key is requested as a library binding with injections not
		// required, so linking does not fail if OrmLiteSqliteOpenHelper declares nothing to
		// inject.
		ormLiteHelperBinding = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding(
				"members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper",
				ApplicationOpenHelper.class, 
				ApplicationOpenHelper$$InjectAdapter.class.getClassLoader(),
				false, /* injections not required */
				true /* library */ );
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		getBindings.add(contextBinding);
		// Context feeds the constructor, so it is a get dependency; the other two are used only
		// after construction, in injectMembers.
		injectMembersBindings.add(upgradeHelperBinding);
		injectMembersBindings.add(ormLiteHelperBinding);
	}

	/**
	 * Get an instance of {@link ApplicationOpenHelper} with {@link Context} injected.
	 */
	@Override
	public ApplicationOpenHelper get() {
		ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
		injectMembers(result);
		return result;
	}

	/**
	 * Inject the members
	 */
	@Override
	public void injectMembers(ApplicationOpenHelper helper) {
		helper._upgradeHelper = upgradeHelperBinding.get();
		ormLiteHelperBinding.injectMembers(helper);
	}

}
