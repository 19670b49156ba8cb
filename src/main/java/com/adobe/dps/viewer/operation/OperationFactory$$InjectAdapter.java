/*
 * Supplies a Dagger 1 binding that builds and fills in the singleton OperationFactory. The linker
 * calls attach first, which looks up one binding per dependency by its fully qualified type name
 * and stores it in a field. getDependencies then reports those bindings so the graph can check and
 * link them. get builds an instance with the no-argument constructor and hands it to
 * injectMembers, which copies the value from each binding into the factory's matching
 * package-visible field. The binding fields stay null until attach has run, so getDependencies,
 * get and injectMembers all rely on attach having been called first.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.analytics.SearchEvents;
import com.adobe.dps.viewer.articlemodel.parser.ArticleXmlReader;
import com.adobe.dps.viewer.articlemodel.parser.DynamicContentManifestXmlReader;
import com.adobe.dps.viewer.articlemodel.parser.FolioXmlReader;
import com.adobe.dps.viewer.articlemodel.parser.ManifestJsonReader;
import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.SharedResourceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OperationFactory>} which creates {@code OperationFactory} instances
 * and injects their {@code @Inject} fields.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory>
        implements Provider<OperationFactory>, MembersInjector<OperationFactory> {
    /**
     * One binding per injected field of OperationFactory, all filled by attach. Renaming or adding
     * a field in OperationFactory needs a matching field here, plus its lines in attach,
     * getDependencies and injectMembers.
     */
    private Binding<ObjectGraph> _applicationGraph;
    private Binding<DpsDownloadManager> _downloadManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<StreamFactory> _streamFactory;
    private Binding<ArticleXmlReader> _articleXmlReader;
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<DynamicContentManifestXmlReader> _manifestXmlReader;
    private Binding<ManifestJsonReader> _manifestJsonReader;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SettingsService> _settingsService;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<SearchEvents> _searchEvents;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public OperationFactory$$InjectAdapter() {
        super("com.adobe.dps.viewer.operation.OperationFactory", "members/com.adobe.dps.viewer.operation.OperationFactory", true, OperationFactory.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key string must equal the dependency's fully qualified class name exactly, or the
        // linker cannot match it. The "dagger.ObjectGraph" key gives the factory the graph itself,
        // which it later uses to inject the operations it creates. OperationFactory.class is named
        // as the requester for error reporting, and this adapter's class loader is used to load
        // the binding.
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.adobe.dps.viewer.downloadmanager.DpsDownloadManager", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.StreamFactory", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _articleXmlReader = (Binding<ArticleXmlReader>) linker.requestBinding("com.adobe.dps.viewer.articlemodel.parser.ArticleXmlReader", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.adobe.dps.viewer.articlemodel.parser.FolioXmlReader", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _manifestXmlReader = (Binding<DynamicContentManifestXmlReader>) linker.requestBinding("com.adobe.dps.viewer.articlemodel.parser.DynamicContentManifestXmlReader", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _manifestJsonReader = (Binding<ManifestJsonReader>) linker.requestBinding("com.adobe.dps.viewer.articlemodel.parser.ManifestJsonReader", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DatabaseUtils", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.SearchEvents", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils", OperationFactory.class, OperationFactory$$InjectAdapter.class.getClassLoader());
    }

    /**
     * Adds the bindings needed to inject the members of {@code OperationFactory}
     * to the given set.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into injectMembersBindings and none into getBindings, because the
        // constructor takes no arguments and all eighteen dependencies arrive through field
        // injection.
        injectMembersBindings.add(_applicationGraph);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_articleXmlReader);
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_manifestXmlReader);
        injectMembersBindings.add(_manifestJsonReader);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    /**
     * Each call builds and fills a new instance. A single shared instance per graph depends on the
     * singleton flag passed to the superclass constructor, not on anything in this method.
     */
    @Override
    public OperationFactory get() {
        OperationFactory result = new OperationFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(OperationFactory object) {
        // Fields are assigned one at a time in this order. If any binding's get throws, the fields
        // before it are already set and the rest stay null. The assignments compile only because
        // the target fields are package-visible and this adapter sits in the same package.
        object._applicationGraph = _applicationGraph.get();
        object._downloadManager = _downloadManager.get();
        object._threadUtils = _threadUtils.get();
        object._fileUtils = _fileUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._streamFactory = _streamFactory.get();
        object._articleXmlReader = _articleXmlReader.get();
        object._folioXmlReader = _folioXmlReader.get();
        object._manifestXmlReader = _manifestXmlReader.get();
        object._manifestJsonReader = _manifestJsonReader.get();
        object._executor = _executor.get();
        object._settingsService = _settingsService.get();
        object._databaseUtils = _databaseUtils.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._signalFactory = _signalFactory.get();
        object._searchEvents = _searchEvents.get();
        object._collectionEvents = _collectionEvents.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
