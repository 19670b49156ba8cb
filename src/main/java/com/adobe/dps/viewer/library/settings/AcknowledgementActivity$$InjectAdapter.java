/*
 * Dagger binding that builds and field-injects AcknowledgementActivity. The linker first calls
 * attach, which resolves one binding per injected field plus a members binding for DpsActivity.
 * getDependencies then reports all four as members-injection dependencies so the graph can link
 * them. get creates an activity and hands it to injectMembers, which fills the three fields from
 * their bindings and then lets the supertype binding inject the inherited ones. attach must run
 * before get or injectMembers, since the binding fields start null.
 */
package com.adobe.dps.viewer.library.settings;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;
import com.adobe.dps.viewer.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AcknowledgementActivity$$InjectAdapter
        extends Binding<AcknowledgementActivity>
        implements Provider<AcknowledgementActivity>, MembersInjector<AcknowledgementActivity>
{
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;
  private Binding<DpsActivity> supertype;

  public AcknowledgementActivity$$InjectAdapter()
  {
    // Provider key, members key, false for not singleton, and the class that requires this
    // binding.
    super("com.adobe.dps.viewer.library.settings.AcknowledgementActivity", "members/com.adobe.dps.viewer.library.settings.AcknowledgementActivity", false, AcknowledgementActivity.class);
  }

  public void attach(Linker linker)
  {
    this._deviceUtils = ((Binding<DeviceUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", AcknowledgementActivity.class, getClass().getClassLoader()));
    this._chromeCustomization = ((Binding<ChromeCustomization>)linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", AcknowledgementActivity.class, getClass().getClassLoader()));
    this._fontUtils = ((Binding<FontUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.FontUtils", AcknowledgementActivity.class, getClass().getClassLoader()));
    // The members/ prefix asks only for DpsActivity's field injection, not for a way to construct
    // it.
    this.supertype = ((Binding<DpsActivity>)linker.requestBinding("members/com.adobe.dps.viewer.utils.DpsActivity", AcknowledgementActivity.class, getClass().getClassLoader(), false, true));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this._deviceUtils);
    injectMembersBindings.add(this._chromeCustomization);
    injectMembersBindings.add(this._fontUtils);
    injectMembersBindings.add(this.supertype);
  }

  public AcknowledgementActivity get()
  {
    AcknowledgementActivity result = new AcknowledgementActivity();
    injectMembers(result);
    return result;
  }

  public void injectMembers(AcknowledgementActivity object)
  {
    object._deviceUtils = ((DeviceUtils)this._deviceUtils.get());
    object._chromeCustomization = ((ChromeCustomization)this._chromeCustomization.get());
    object._fontUtils = ((FontUtils)this._fontUtils.get());
    // Runs last, so inherited fields are set after this class's own.
    this.supertype.injectMembers(object);
  }
}
