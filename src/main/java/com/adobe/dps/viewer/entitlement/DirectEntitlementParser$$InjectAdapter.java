/*
 * Dagger binding that builds DirectEntitlementParser instances and fills their injected members.
 * attach must run before get or injectMembers, because it sets the supertype binding that both of
 * them use. The parser declares no injected fields of its own, so member injection only delegates
 * to the BaseXmlParser members binding.
 */
package com.adobe.dps.viewer.entitlement;

import com.adobe.dps.viewer.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Injection Adapter
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements Provider<DirectEntitlementParser>, MembersInjector<DirectEntitlementParser> {
	private Binding<BaseXmlParser> supertype;

	public DirectEntitlementParser$$InjectAdapter() {
		// The true argument makes this a singleton binding, which matches the @Singleton on the
		// parser class.
		super("com.adobe.dps.viewer.entitlement.DirectEntitlementParser", "members/com.adobe.dps.viewer.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
	}

	@Override
	public void attach(Linker linker) {
		// Requests the members-only key of BaseXmlParser, so the superclass's injected fields get
		// filled without constructing a separate BaseXmlParser.
		supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.adobe.dps.viewer.utils.BaseXmlParser", DirectEntitlementParser.class, DirectEntitlementParser$$InjectAdapter.class.getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Listed only as a members dependency, since the parser's constructor takes no arguments.
		injectMembersBindings.add(supertype);
	}

	@Override
	public DirectEntitlementParser get() {
		DirectEntitlementParser result = new DirectEntitlementParser();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DirectEntitlementParser object) {
		supertype.injectMembers(object);
	}

}
