/*
 * Dagger binding that creates ChromeCustomization and fills its injected FontUtils and
 * ChromeParser fields. attach must run first, because it asks the linker for the two dependency
 * bindings and both get and injectMembers dereference them. getDependencies reports both as
 * members-injection dependencies. get builds the object with its no-argument constructor and then
 * injects it.
 */
package com.adobe.dps.viewer.chrome;

import com.adobe.dps.viewer.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ChromeCustomization$$InjectAdapter extends Binding<ChromeCustomization> implements MembersInjector<ChromeCustomization>, Provider<ChromeCustomization>
{
	private Binding<FontUtils> _fontUtils;
	private Binding<ChromeParser> _chromeParser;

	public ChromeCustomization$$InjectAdapter()
	{
		// Registers both the provide key and the members key for the class; the true argument
		// marks the binding as a singleton.
		super(
				"com.adobe.dps.viewer.chrome.ChromeCustomization",
				"members/com.adobe.dps.viewer.chrome.ChromeCustomization",
				true, ChromeCustomization.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_fontUtils = (Binding<FontUtils>) linker.requestBinding(
				"com.adobe.dps.viewer.utils.FontUtils",
				ChromeCustomization.class, ChromeCustomization$$InjectAdapter.class.getClassLoader());
		_chromeParser = (Binding<ChromeParser>) linker.requestBinding(
				"com.adobe.dps.viewer.chrome.ChromeParser",
				ChromeCustomization.class, ChromeCustomization$$InjectAdapter.class.getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_fontUtils);
		injectMembersBindings.add(_chromeParser);
	}

	@Override
	public ChromeCustomization get()
	{
		ChromeCustomization result = new ChromeCustomization();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ChromeCustomization object)
	{
		object._fontUtils = _fontUtils.get();
		object._chromeParser = _chromeParser.get();
	}

}
