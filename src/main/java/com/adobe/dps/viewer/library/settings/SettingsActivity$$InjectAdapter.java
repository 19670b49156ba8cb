/*
 * Dagger binding for SettingsActivity with the same shape as the acknowledgement adapter. attach
 * looks up bindings for DeviceUtils, ChromeCustomization and FontUtils plus DpsActivity's members
 * binding, and getDependencies lists them so the linker resolves them before use. get constructs a
 * SettingsActivity and injects it. injectMembers copies each binding's value into the
 * package-visible field of the same name, then delegates to the supertype binding. Calling get or
 * injectMembers before attach would dereference null bindings.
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

public final class SettingsActivity$$InjectAdapter
        extends Binding<SettingsActivity>
        implements Provider<SettingsActivity>, MembersInjector<SettingsActivity>
{
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;
  private Binding<DpsActivity> supertype;

  public SettingsActivity$$InjectAdapter()
  {
    super("com.adobe.dps.viewer.library.settings.SettingsActivity", "members/com.adobe.dps.viewer.library.settings.SettingsActivity", false, SettingsActivity.class);
  }

  public void attach(Linker linker)
  {
    this._deviceUtils = ((Binding<DeviceUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", SettingsActivity.class, getClass().getClassLoader()));
    this._chromeCustomization = ((Binding<ChromeCustomization>)linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", SettingsActivity.class, getClass().getClassLoader()));
    this._fontUtils = ((Binding<FontUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.FontUtils", SettingsActivity.class, getClass().getClassLoader()));
    this.supertype = ((Binding<DpsActivity>)linker.requestBinding("members/com.adobe.dps.viewer.utils.DpsActivity", SettingsActivity.class, getClass().getClassLoader(), false, true));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Only the members set is filled and getBindings is left untouched, because construction takes
    // no injected arguments.
    injectMembersBindings.add(this._deviceUtils);
    injectMembersBindings.add(this._chromeCustomization);
    injectMembersBindings.add(this._fontUtils);
    injectMembersBindings.add(this.supertype);
  }

  public SettingsActivity get()
  {
    // The no-argument constructor is used, so every dependency arrives through the field injection
    // below.
    SettingsActivity result = new SettingsActivity();
    injectMembers(result);
    return result;
  }

  public void injectMembers(SettingsActivity object)
  {
    object._deviceUtils = ((DeviceUtils)this._deviceUtils.get());
    object._chromeCustomization = ((ChromeCustomization)this._chromeCustomization.get());
    object._fontUtils = ((FontUtils)this._fontUtils.get());
    // Supertype injection follows this class's own fields.
    this.supertype.injectMembers(object);
  }
}
