/*
 * A dialog that lists the device's storage locations and lets the user choose one, so that the
 * choice is saved in StorageUtils. The list is loaded on the background executor and handed to the
 * UI thread, where the adapter draws one radio row per location. Only writable rows can be picked.
 * Picking a row saves the volume id and capacity, or nulls for internal storage, and then closes
 * the dialog. A storage-changed signal is subscribed to in onCreate and dropped in onDestroy, and
 * each time it fires the same reload runs that onActivityCreated starts.
 */
package com.adobe.dps.viewer.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.StorageLocation;
import com.adobe.dps.viewer.utils.StorageUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
    /**
     * These fields are set by the inject call in the constructor, so any lifecycle callback can
     * use them.
     */
    @Inject BackgroundExecutor _executor;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;

    @Inject PreferencesService _preferencesService;
    /**
     * This is null until the first background load finishes, and the adapter treats null as an
     * empty list; it is only assigned on the UI thread.
     */
    private List<StorageLocation> _locations;

    public StorageSelectorFragment()
    {
        // The application graph has to exist when the fragment is created, whether the code
        // creates it or the system re-creates it after a restart.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    //------------------------------------------------------------------------
    // Public lifecycle methods
    //------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This is paired with the removal in onDestroy. Both calls use the same final handler
        // instance, so the removal detaches exactly what was added here.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy()
    {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until the activity exists, because the background task needs
        // getActivity() to post its result back to the UI thread.
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The list is inflated with no parent because the AlertDialog takes it over as its content
        // view.
        ListView listView = (ListView) inflater.inflate(R.layout.storage_selector, null);

        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.storage_location_dialog_title);
        builder.setView(listView);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    //------------------------------------------------------------------------
    // Selection handling
    //------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The ListView does not deliver clicks for rows the adapter reports as disabled, so the
        // location picked here is always writable.
        StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);
        // Internal storage is saved as a null volume id and a null capacity. getView then compares
        // the saved id with Objects.equal, which treats two nulls as equal.
        if (location.isInternal()) {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }

        // dismissAllowingStateLoss closes the dialog even if the activity has already saved its
        // state, whereas plain dismiss would throw in that case.
        dismissAllowingStateLoss();
    }

    //------------------------------------------------------------------------
    // Storage list display
    //------------------------------------------------------------------------

    private void refreshUi()
    {
        // getLocations runs off the UI thread. The list reference is replaced whole on the UI
        // thread together with the notify. The post is skipped once the fragment is detached,
        // when getActivity() may return null.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // getLocations runs on the executor thread. Only the resulting list is handed to
                // the UI thread, so the adapter never sees a list that is only partly built.
                final List<StorageLocation> locations = _storageUtils.getLocations();
                Activity activity = getActivity();

                if (isAdded() && activity != null) {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * A ViewHolder caches the three child views of a row and is stored as the row's tag, so a
     * recycled row skips the findViewById calls.
     */
    class ViewHolder
    {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }

    BaseAdapter _storageAdapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            // Before the first load, or if the fragment detached before one, the count is 0 and
            // the list shows no rows.
            return _locations == null ? 0 : _locations.size();
        }

        @Override
        public Object getItem(int position)
        {
            // This has no null check. It is only reached for positions below getCount, which are 0
            // while _locations is null.
            return _locations.get(position);
        }

        @Override
        public boolean isEnabled(int position)
        {
            // A location that can't be written to shows as a disabled row, and the ListView
            // ignores clicks on it.
            StorageLocation location = (StorageLocation) getItem(position);
            if (location.canWrite()) {
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public long getItemId(int position)
        {
            // The row position is used as the id, because locations carry no stable numeric id in
            // this adapter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // New rows are inflated only when there is no recycled view to reuse; a recycled view
            // brings its ViewHolder back through its tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.simple_list_item_2_single_choice, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.text1);
                holder.sizeView = (TextView) convertView.findViewById(R.id.text2);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            StorageLocation location = (StorageLocation) getItem(position);
            if (location.isInternal()) {
                holder.titleView.setText(R.string.storage_location_internal);
            }
            else {
                // The two halves of the pair from getReadableFileSize fill the two format
                // arguments of the external-location string. In the same way, free space below is
                // formatted from getFreeBytes.
                holder.titleView.setText(String.format(
                        getResources().getString(R.string.storage_location_external),
                    _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
                    _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }

            if (location.canWrite()) {
                holder.sizeView.setText(String.format(
                        getResources().getString(R.string.storage_location_free_space),
                    _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
                    _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                // The alpha is set back to full because a recycled row may have been dimmed to 0.4
                // when it last showed a location that could not be written to.
                convertView.setAlpha(1.0f);
            }
            else {
                holder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
                convertView.setAlpha(0.4f);
            }

            String currentVolume = _storageUtils.getSelectedLocationVolumeId();
            if (Objects.equal(location.getVolumeId(), currentVolume)) {
                // The checked state is set in both branches, because a recycled row could
                // otherwise keep the check mark of the location it showed before.
                holder.radioButton.setChecked(true);
            }
            else {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }
    };

    // ------------------------------------------------------------------------
    // Storage state change handling
    // ------------------------------------------------------------------------

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void event)
        {
            // The signal can fire more than once; each time it fires, another full background
            // reload is queued and the newest result replaces the list.
            refreshUi();
        }
    };

}
