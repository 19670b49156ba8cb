package com.adobe.dps.viewer.chrome;

/**
 * 
 * Kinds of customizable chrome views. toString() gives the key
 * of the view type's style in the theme data.
 *
 */
public enum ChromeViewType {
	APP_STYLE("app"), 
	NAVIGATION_BAR_STYLE("navigationBar"), 
	ARTICLE("article"), 
	STATUS_BAR_STYLE("statusBar"),SEARCH("search"),
	TOAST_STYLE("toast"),
	ACCOUNT("account"),
	SIGN_IN("signin"), 
	PAYWALL_STYLE("paywall"),
	APP_MENU_STYLE("appMenu"),
	LOADING_STYLE("loading"),
	UPDATE_PILL_STYLE("updateAvailableButton"),
    SETTINGS("settings");
	
	/**
	 * Key of this view type's style in the theme data. toString() returns it, so changing a string
	 * changes which style is read.
	 */
	private final String text;
	private ChromeViewType(final String text) {
		this.text = text;
	}
	
	@Override
    public String toString() {
        return text;
    }
}
