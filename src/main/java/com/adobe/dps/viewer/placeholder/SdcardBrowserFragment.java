/*
 * An empty fragment that TestActivity shows under its Sdcard tab; it adds nothing to Fragment.
 */
package com.adobe.dps.viewer.placeholder;

import androidx.fragment.app.Fragment;

public class SdcardBrowserFragment extends Fragment
{
}
