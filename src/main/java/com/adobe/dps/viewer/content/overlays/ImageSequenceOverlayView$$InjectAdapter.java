/*
 * Dagger binding that fills the injected fields of an already-built ImageSequenceOverlayView.
 * attach asks the Linker for one binding per dependency, getDependencies reports those bindings to
 * the graph, and injectMembers copies each binding's value into the view's fields. attach must run
 * before injectMembers, since the binding fields stay null until then.
 */
package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binder of ImageSequenceOverlayView class
 */
public final class ImageSequenceOverlayView$$InjectAdapter extends Binding<ImageSequenceOverlayView> implements MembersInjector<ImageSequenceOverlayView> {
	// Members to be injected
	private Binding<SignalFactory> _signalFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<MemoryManager> _memoryManager;
	private Binding<ThreadUtils> _threadUtils;
 
	// Constructor
	public ImageSequenceOverlayView$$InjectAdapter() {
		// Only a members key is given and the provide key is null, so this binding injects into an
		// existing instance instead of constructing one.
		super(null, "members/com.adobe.dps.viewer.content.overlays.ImageSequenceOverlayView", false, ImageSequenceOverlayView.class);
	}
  
	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		// Each key is the dependency's fully qualified type name; the view class is passed as the
		// requester, and this adapter's class loader is used to resolve the binding.
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", ImageSequenceOverlayView.class, ImageSequenceOverlayView$$InjectAdapter.class.getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", ImageSequenceOverlayView.class, ImageSequenceOverlayView$$InjectAdapter.class.getClassLoader());
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dps.viewer.content.MemoryManager", ImageSequenceOverlayView.class, ImageSequenceOverlayView$$InjectAdapter.class.getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", ImageSequenceOverlayView.class, ImageSequenceOverlayView$$InjectAdapter.class.getClassLoader());
	}
  
	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All four go to the members-injection set and none to getBindings, because no constructor
		// arguments are resolved here.
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_threadUtils);
	}
  
	@Override public void injectMembers(ImageSequenceOverlayView object) {
		// Each value is fetched at injection time, so the graph decides whether the view gets a
		// shared or a fresh instance.
		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
		object._memoryManager = _memoryManager.get();
		object._threadUtils = _threadUtils.get();
	}
}
