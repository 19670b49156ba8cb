/*
 * Pairs a LoadAt route type with the target that route should open.
 */
package com.adobe.dps.viewer.collectionview.controller;

public class LoadAtTarget {
	public final LoadAt.Type type;
	public final LoadAt.Target target;
	
	public LoadAtTarget(LoadAt.Type type, LoadAt.Target target) {
		this.type = type;
		this.target = target;
	}

}
