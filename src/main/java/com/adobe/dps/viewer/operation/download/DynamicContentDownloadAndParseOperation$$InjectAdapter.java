/*
 * Dagger 1 members injector for DynamicContentDownloadAndParseOperation. attach asks the linker
 * for a binding for each of the four injected field types and for the superclass's members.
 * getDependencies reports all five as members-injection dependencies. injectMembers copies each
 * binding's value into the matching package-visible field and then hands the object to the
 * superclass binding. attach must run before the other two methods, because every binding field
 * stays null until then.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector adapter that injects the members of {@link DynamicContentDownloadAndParseOperation} from the object graph.
 *
 */
public final class DynamicContentDownloadAndParseOperation$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperation>
		implements
			MembersInjector<DynamicContentDownloadAndParseOperation> {
	private Binding<BackgroundExecutor> _executor;
	private Binding<LoggingService> _loggingService;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<FontUtils> _fontUtils;
	private Binding<AbstractDynamicContentDownloadOperation> supertype;

	/**
	 * The null provide key means this binding only fills the fields of an instance created
	 * elsewhere and never constructs one. The string is the members key the linker uses to find
	 * it.
	 */
	public DynamicContentDownloadAndParseOperation$$InjectAdapter() {
		super(null, "members/com.adobe.dps.viewer.operation.download.DynamicContentDownloadAndParseOperation", false,
				DynamicContentDownloadAndParseOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding(
				"com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor",
				DynamicContentDownloadAndParseOperation.class, DynamicContentDownloadAndParseOperation$$InjectAdapter.class
						.getClassLoader());
		_loggingService = (Binding<LoggingService>) linker.requestBinding(
				"com.adobe.dps.viewer.logging.LoggingService",
				DynamicContentDownloadAndParseOperation.class, DynamicContentDownloadAndParseOperation$$InjectAdapter.class
						.getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
				"com.adobe.dps.viewer.chrome.ChromeCustomization",
				DynamicContentDownloadAndParseOperation.class, DynamicContentDownloadAndParseOperation$$InjectAdapter.class
						.getClassLoader());
		_fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FontUtils",
				DynamicContentDownloadAndParseOperation.class, DynamicContentDownloadAndParseOperation$$InjectAdapter.class
						.getClassLoader());
		// The "members/" key asks for the binding that injects the fields declared on
		// AbstractDynamicContentDownloadOperation, so superclass fields are filled by that binding
		// rather than here.
		supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding(
				"members/com.adobe.dps.viewer.operation.download.AbstractDynamicContentDownloadOperation",
				DynamicContentDownloadAndParseOperation.class, DynamicContentDownloadAndParseOperation$$InjectAdapter.class
						.getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_loggingService);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(_fontUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * The four subclass fields are filled first and the superclass fields last; each get() returns
	 * whatever the bound provider supplies at that moment.
	 */
	@Override
	public void injectMembers(DynamicContentDownloadAndParseOperation object) {
		object._executor = _executor.get();
		object._loggingService = _loggingService.get();
		object._chromeCustomization = _chromeCustomization.get();
		object._fontUtils = _fontUtils.get();
		supertype.injectMembers(object);
	}
}
