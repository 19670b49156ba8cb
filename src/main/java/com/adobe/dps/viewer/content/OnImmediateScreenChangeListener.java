package com.adobe.dps.viewer.content;

/**
 * A listener notified when an immediate screen is entered or exited.
 */
public interface OnImmediateScreenChangeListener {

    public void onImmediateScreenEnter();

    public void onImmediateScreenExit();

}
