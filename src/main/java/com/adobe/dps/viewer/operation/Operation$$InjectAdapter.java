/*
 * Lets Dagger fill the four injected fields of an existing Operation. attach looks up one binding
 * per dependency by its fully qualified type name. getDependencies reports those bindings to the
 * linker, and injectMembers reads each binding into the matching field. attach must run before
 * injectMembers.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the dependencies of {@link Operation}.
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation> {

	private Binding<OperationManager> _operationManager;
	private Binding<SignalFactory> _signalFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<ThreadUtils> _threadUtils;

	public Operation$$InjectAdapter() {
		// A null provide key together with a members key makes this binding inject fields only,
		// never construct an Operation; false marks it as not a singleton.
		super(null, "members/com.adobe.dps.viewer.operation.Operation", false, Operation.class);
	}

	/** This method is called to link a MembersInjector and its Binding dependencies together.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each request names Operation as the requester and passes this class's loader so the
		// linker can find the binding.
		_operationManager = (Binding<OperationManager>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationManager", Operation.class, Operation$$InjectAdapter.class.getClassLoader());
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", Operation.class, Operation$$InjectAdapter.class.getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", Operation.class, Operation$$InjectAdapter.class.getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", Operation.class, Operation$$InjectAdapter.class.getClassLoader());
	}

	/** Adds the bindings this injector depends on.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
		// Only dependentBindings is filled, since this adapter injects fields and has no
		// constructor bindings.
		dependentBindings.add(_operationManager);
		dependentBindings.add(_signalFactory);
		dependentBindings.add(_executor);
		dependentBindings.add(_threadUtils);
	}

	/** This method is called by dagger to do injection. */
	@Override
	public void injectMembers(Operation object) {
		// Calling this before attach fails, because the binding fields are still null.
		object._operationManager = _operationManager.get();
		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
		object._threadUtils = _threadUtils.get();
	}

}
