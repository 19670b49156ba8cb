/*
 * Supplies the members-injection binding for HtmlCardView. attach looks up one binding for each
 * injected field, plus the members binding of CardView. getDependencies reports all nine to the
 * linker so they can be resolved. injectMembers copies each binding's instance into the matching
 * field of an existing view, then lets the CardView binding fill the inherited fields. attach must
 * run before either of the other methods, since until then every binding field is null.
 */
package com.adobe.dps.viewer.browseview.view;

import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationManager;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.ViewUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject dependencies into the HtmlCardView
 */
public final class HtmlCardView$$InjectAdapter extends Binding<HtmlCardView> implements MembersInjector<HtmlCardView> {
    /**
     * Each field holds the linker's binding for one injected field of HtmlCardView, looked up by
     * the fully qualified type name of that field.
     */
    private Binding<OperationManager> _operationManager;
    private Binding<OperationFactory> _operationFactory;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ViewUtils> _viewUtils;
    /**
     * Members binding for the superclass, used to fill the fields HtmlCardView inherits from
     * CardView.
     */
    private Binding<CardView> supertype;

    public HtmlCardView$$InjectAdapter() {
        // The members/ key prefix and the null provide key make this a binding that only injects
        // fields into an object created elsewhere, so it cannot construct a HtmlCardView itself;
        // false marks it as not a singleton.
        super(null, "members/com.adobe.dps.viewer.browseview.view.HtmlCardView",
                false, HtmlCardView.class);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        // resolve each of the injected members
        _operationManager = (Binding<OperationManager>)linker.requestBinding(
                "com.adobe.dps.viewer.operation.OperationManager", HtmlCardView.class,
                HtmlCardView$$InjectAdapter.class.getClassLoader());
        _operationFactory = (Binding<OperationFactory>)linker.requestBinding(
                "com.adobe.dps.viewer.operation.OperationFactory", HtmlCardView.class,
                HtmlCardView$$InjectAdapter.class.getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding(
                "com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", HtmlCardView.class,
                HtmlCardView$$InjectAdapter.class.getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
                "com.adobe.dps.viewer.utils.concurrent.ThreadUtils", HtmlCardView.class,
                HtmlCardView$$InjectAdapter.class.getClassLoader());
        _purgeManager = (Binding<PurgeManager>)linker.requestBinding(
                "com.adobe.dps.viewer.operation.purge.PurgeManager", HtmlCardView.class,
                HtmlCardView$$InjectAdapter.class.getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding(
                "com.adobe.dps.viewer.utils.SharedResourceUtils", HtmlCardView.class,
                HtmlCardView$$InjectAdapter.class.getClassLoader());
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding(
                "com.adobe.dps.viewer.utils.NetworkUtils", HtmlCardView.class,
                HtmlCardView$$InjectAdapter.class.getClassLoader());
        // HtmlCardView is passed as the requester of every lookup, and the adapter's own class
        // loader is used to find the bindings.
        _viewUtils = (Binding<ViewUtils>)linker.requestBinding(
                "com.adobe.dps.viewer.utils.ViewUtils", HtmlCardView.class,
                HtmlCardView$$InjectAdapter.class.getClassLoader());
        // resolve any parent dependencies
        supertype = (Binding<CardView>) linker.requestBinding(
                "members/com.adobe.dps.viewer.browseview.view.CardView", HtmlCardView.class,
                HtmlCardView$$InjectAdapter.class.getClassLoader(), false, true);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // All nine are reported as members-injection dependencies, because they are needed only
        // when injectMembers runs; getBindings is left untouched.
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_viewUtils);
        injectMembersBindings.add(supertype);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(HtmlCardView object) {
        // assign each of the dependencies (including any inherited)
        object._operationManager = _operationManager.get();
        object._operationFactory = _operationFactory.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        object._networkUtils = _networkUtils.get();
        object._viewUtils = _viewUtils.get();
        // Runs after this class's own fields are assigned, so CardView's fields are filled last;
        // whether each get() returns a shared or a new instance depends on that binding.
        supertype.injectMembers(object);
    }
}
