/*
 * Describes, in a Serializable object, where the viewer should open content. Type picks the
 * loading route, and each constructor fills only the fields that route uses, leaving the rest
 * null. The three non-element constructors also set the collection element id to -1. Target and
 * its two subclasses name a view or an article to open. The getters are mostly package-private,
 * and the element id is the only field that can change after construction.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

public class LoadAt implements Serializable {
	public enum Type {
		LOAD_VIA_TOP_LEVEL_CONTENT,
		LOAD_VIA_ELEMENT_ID_INDIRECT,
		LOAD_VIA_ELEMENT_ID_DIRECT,
		LOAD_VIA_FIND_ELEMENT,
		LOAD_VIA_GET_ENTITY,
		LOAD_VIA_LOCAL_CACHE,
		LOAD_VIA_SIDELOADING,
		LOAD_VIA_PHONEGAP_SERVER,
		LOAD_VIA_SEARCH,
		LOAD_VIA_SEARCH_RESULT
	}

	/**
	 * Each constant carries a lowercase string, "view" or "article", in its name field, apart from
	 * the constant's own name.
	 */
	public enum TargetType {
		VIEW("view"),
		ARTICLE("article");
		
		public final String name;
		
		private TargetType(String name) {
			this.name = name;
		}
	}
	
	/**
	 * Its fields are public and mutable, so any holder can retarget it.
	 */
	public static class Target implements Serializable {
		public TargetType type;
		public String name;
		
		public Target(TargetType type, String name) {
			this.type = type;
			this.name = name;
		}
		
		public String toString() {
			// The hash code is included so that different instances with equal fields can be told
			// apart in logs.
			return "[ " + this.getClass().getSimpleName() + ":" + hashCode() + " type=" + type + ", name=" + name + " ]"; 
		}
	}
	
	/**
	 * Always has type VIEW; the constructor is package-private, so only this package creates it.
	 */
	public static class CollectionTarget extends Target {
		public Collection.OpenTo openTo;
		
		CollectionTarget(String name, Collection.OpenTo openTo) {
			super(TargetType.VIEW, name);
			this.openTo = openTo;
		}
	}
	
	/**
	 * Always has type ARTICLE, and fragment carries the extra article fragment string.
	 */
	public static class ArticleTarget extends Target {
		public String fragment;
		
		ArticleTarget(String name, String fragment) {
			super(TargetType.ARTICLE, name);
			this.fragment = fragment;
		}
	}
	
	private final Type _type;
	/**
	 * Non-final so setCollectionElementId can replace it after construction.
	 */
	private Integer _collectionElementId;
	private final CollectionTarget _parentTarget;
	private final Target _childTarget;		// May be null
	private final String _publicationId;
	private final String _topLevelCollectionId;
	private final Integer _topLevelCollectionElementId;
	private final ArrayList<String> _sideloadDirs;
	private final String _searchString;
	private final ArrayList<ArticleDescriptor> _articleDescriptors;
	private final String _phonegapServer;
	
	/**
	 * No targets or context are passed, so the publication and top-level ids stay null.
	 */
	public LoadAt(Type type, Integer collectionElementId) {
		this(type, collectionElementId, null, null, null);
	}
	
	public LoadAt(Type type, ArrayList<String> sideloadDirs) {
		_type = type;
		// -1 marks that this route has no collection element; the element constructors store
		// whatever the caller passes, null included.
		_collectionElementId = -1;
		_parentTarget = null;
		_childTarget = null;
		_publicationId = null;
		_topLevelCollectionElementId = null;
		_topLevelCollectionId = null;
		_sideloadDirs = sideloadDirs;
		_searchString = null;
		_articleDescriptors = null;
		_phonegapServer = null;
	}
	
	/**
	 * Used for loading from a server URL along with a list of article descriptors.
	 */
	public LoadAt (Type type, String serverUrl, ArrayList<ArticleDescriptor> descriptors) {
		_type = type;
		_collectionElementId = -1;
		_parentTarget = null;
		_childTarget = null;
		_publicationId = null;
		_topLevelCollectionElementId = null;
		_topLevelCollectionId = null;
		_sideloadDirs = null;
		_searchString = null;
		_phonegapServer = serverUrl;
		_articleDescriptors = descriptors;
	}
	
	/**
	 * Used for search loads, with the search string and an optional target.
	 */
	public LoadAt(Type type, String searchString, Target target) {
		_type = type;
		_collectionElementId = -1;
		_parentTarget = null;
		_childTarget = target;
		_publicationId = null;
		_topLevelCollectionElementId = null;
		_topLevelCollectionId = null;
		_sideloadDirs = null;
		_searchString = searchString;
		_articleDescriptors = null;
		_phonegapServer = null;
	}
	
	public LoadAt(Type type, Integer collectionElementId, CollectionContext topCollectionContext) {
		this(type, collectionElementId, null, null, topCollectionContext);
	}
	
	public LoadAt(Type type, Integer collectionElementId, 
			      CollectionTarget parentTarget, Target childTarget, 
			      CollectionContext topCollectionContext) {
		_type = type;
		_collectionElementId = collectionElementId;
		_parentTarget = parentTarget;
		_childTarget = childTarget;
		// With a context, the publication, drawer element and drawer collection ids are copied out
		// of it; without one, all three are null. Only these ids are kept, not the context itself.
		_publicationId = topCollectionContext != null ? 
								topCollectionContext.getPublication().getCurrent().getId() : null;
		_topLevelCollectionElementId = topCollectionContext != null ? 
				topCollectionContext.getDrawerCollectionElement().getId() : null;
		_topLevelCollectionId = topCollectionContext != null ? 
				topCollectionContext.getDrawerCollection().getId() : null;
		_sideloadDirs = null;
		_searchString = null;
		_articleDescriptors = null;
		_phonegapServer = null;
	}
	
	public LoadAt.Type getType() {
		return _type;
	}
	
	Integer getCollectionElementId() {
		return _collectionElementId;
	}
	
	CollectionTarget getParentTarget() {
		return _parentTarget;		
	}
	
	Target getChildTarget() {
		return _childTarget;
	}
	
	public String getPublicationId() {
		return _publicationId;
	}
	
	Integer getTopLevelCollectionElementId() {
		return _topLevelCollectionElementId;
	}
	
	ArrayList<String> getSideloadDirs() {
		return _sideloadDirs;
	}
	
	String getPhonegapServer() {
		return _phonegapServer;
	}
	
	ArrayList<ArticleDescriptor> getArticleDescriptors() {
		return _articleDescriptors;
	}
	
	String getSearchString() {
		return _searchString;
	}
	
	void setCollectionElementId(Integer id) {
		_collectionElementId = id;
	}
	
	/**
	 * Leaves out sideload dirs, article descriptors and the server URL.
	 */
	public String toString() {
		return "[ " + LoadAt.class.getSimpleName() + ":" + hashCode() 
				+ ", type=" + _type
				+ ", collectionElementId=" + _collectionElementId
				+ ", parentTarget=" + _parentTarget
				+ ", childTarget=" + _childTarget
				+ ", publicationId=" + _publicationId
				+ ", topLevelCollectionId=" + _topLevelCollectionId
				+ ", topLevelCollectionElementId=" + _topLevelCollectionElementId
				+ ", searchString=" + _searchString
				+ " ]";
	}
}
