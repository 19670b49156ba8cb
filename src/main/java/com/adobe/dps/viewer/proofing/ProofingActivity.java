/*
 * Screen opened by tapping the proofing notification; onCreate sets a single TextView built in
 * code as the whole content, and onDestroy adds nothing beyond the base class.
 */
package com.adobe.dps.viewer.proofing;

import android.os.Bundle;
import android.widget.TextView;

import com.adobe.dps.viewer.utils.DpsActivity;

public class ProofingActivity extends DpsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView tv = new TextView(ProofingActivity.this);
		tv.setText("hello proofing activity");
		setContentView(tv);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
