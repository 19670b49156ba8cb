package com.adobe.dps.viewer.chrome;

import com.adobe.dps.viewer.utils.FontUtils;

/**
 * Implemented by views that take their theme styling from a ChromeStyleDescriptor.
 */
public interface ChromeView {
	
	/**
	 * Applies the style descriptor ccsd to the view. The data structure holds style data.
	 * @param ccsd the style descriptor
	 * @param fontUtils used to load font faces
	 */
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils);

}
