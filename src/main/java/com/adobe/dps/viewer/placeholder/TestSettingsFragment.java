/*
 * Shows every TestSetting as a row with its preference key and a checkbox, in a ListView built in
 * code. Each row reads its flag from PreferencesService when drawn and writes it back when the box
 * changes. It then asks TestService to rebuild its notification, so the notification tracks the
 * same flags. The list view is created once per fragment instance and handed back on later
 * onCreateView calls.
 */
package com.adobe.dps.viewer.placeholder;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.utils.PreferencesService;

import javax.inject.Inject;

public class TestSettingsFragment extends Fragment {
    @Inject
    PreferencesService _preferencesService;

    @Inject
    MemoryManager _memoryManager;

    private ListView _view = null;

    private DownloadListAdapter _adapter = null;

    public TestSettingsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached list is detached from its old container
        // before it is returned for reuse.
        if (_view != null) {
            if (_view.getParent() instanceof ViewGroup) {
                ((ViewGroup) _view.getParent()).removeView(_view);
            }
            return _view;
        }

        _adapter = new DownloadListAdapter();

        _view = new ListView(getActivity().getApplicationContext());
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        _view.setLayoutParams(layoutParams);
        _view.setAdapter(_adapter);
        _view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
             }
        });

        return _view;
    }


    /**
     * Row count and positions follow TestSetting declaration order, so position i maps to
     * values()[i].
     */
    public class DownloadListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return TestSetting.values().length;
        }

        @Override
        public TestSetting getItem(int i) {
            return TestSetting.values()[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final Context context = viewGroup.getContext();
            // Builds a new row on every call instead of reusing the passed-in view, so each row's
            // checkbox and listener are created fresh.
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            TextView textView = new TextView(context);
            linearLayout.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            final TestSetting setting = getItem(i);
            if (setting != null) {
                // Labels show the preference key, e.g. EnableArticleFillScreen, not the constant
                // name that the notification uses.
                textView.setText(setting.name);

                CheckBox checkBox = new CheckBox(context);
                Boolean enabled = _preferencesService.getBoolean(setting.name, false);

                // setChecked runs before the listener is attached, so drawing a row does not write
                // the preference or restart the service.
                checkBox.setChecked((enabled == null) ? false : enabled);
                linearLayout.addView(checkBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // A focusable child would take focus from the ListView row, so the checkbox is
                // made non-focusable to keep row clicks working.
                checkBox.setFocusable(false);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        _preferencesService.setBoolean(setting.name, isChecked);

                        // Only the SimulateLowMemoryCondition key also drives MemoryManager, which
                        // keeps its simulated state in step with the stored flag.
                        if(setting.name.compareTo("SimulateLowMemoryCondition") == 0) {
                            _memoryManager.simulateLowMemoryCondition(isChecked);
                        }

                        // Starts or refreshes TestService; if no flag remains on, the service
                        // stops itself.
                        TestService.updateTestServiceNotification();
                    }
                });
            }

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            textView.setPadding(0, 20, 0, 20);
            return linearLayout;
        }
    }



}
