/*
 * A test screen that lists twelve fixed sample downloads, each row with status text, a
 * Download/Pause/Resume button and a Cancel button. The constructor fills the injected fields from
 * the application graph, so the download manager and thread helper are ready before any click.
 * Each row's state and latest widgets live on the SampleDownload constants themselves. A click
 * creates a task through the manager and records it in _downloadTaskMap. The shared _response
 * callbacks look up that task and post label and state changes through _threadUtils onto the UI
 * thread.
 */
package com.adobe.dps.viewer.placeholder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTask;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.dps.viewer.downloadmanager.IDpsDownloadTaskResponse;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class TestDpsDownloadTaskFragment extends Fragment
{
    /**
     * Set by the injection adapter during the constructor.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DpsDownloadManager _downloadManager;

    /**
     * The ListView is built once and kept across view recreations, so rows survive tab switches.
     */
    private ListView _view = null;
    private DownloadListAdapter _adapter = null;

    /**
     * The main button's states: IDLE shows Download, DOWNLOADING shows Pause, PAUSED shows Resume.
     */
    private enum DownloadState
    {
        IDLE,
        DOWNLOADING,
        PAUSED,
    }

    /**
     * Each constant carries a display label, a source URL, a temporary file and a final file; both
     * paths are relative to external storage. Enum constants are single instances, so the mutable
     * fields below are shared by every instance of this fragment for the life of the process.
     */
    private enum SampleDownload
    {
        Download_1("Download_1_50M", "http://download.thinkbroadband.com/50MB.zip", "TestDpsDownloadTask/temp/Download_1_50M.zip", "TestDpsDownloadTask/Download_1_50M.zip"),
        Download_2("Download_2_20M", "http://download.thinkbroadband.com/20MB.zip", "TestDpsDownloadTask/temp/Download_2_20M.zip", "TestDpsDownloadTask/Download_2_20M.zip"),
        Download_3("Download_3_50M", "http://download.thinkbroadband.com/50MB.zip", "TestDpsDownloadTask/temp/Download_3_50M.zip", "TestDpsDownloadTask/Download_3_50M.zip"),
        Download_4("Download_4_10M", "http://download.thinkbroadband.com/10MB.zip", "TestDpsDownloadTask/temp/Download_4_10M.zip", "TestDpsDownloadTask/Download_4_10M.zip"),
        Download_5("Download_5_20M", "http://download.thinkbroadband.com/20MB.zip", "TestDpsDownloadTask/temp/Download_5_20M.zip", "TestDpsDownloadTask/Download_5_20M.zip"),
        Download_6("Download_6_5M", "http://download.thinkbroadband.com/5MB.zip", "TestDpsDownloadTask/temp/Download_6_5M.zip", "TestDpsDownloadTask/Download_6_5M.zip"),
        Download_7("Download_7_5M", "http://download.thinkbroadband.com/5MB.zip", "TestDpsDownloadTask/temp/Download_7_5M.zip", "TestDpsDownloadTask/Download_7_5M.zip"),
        Download_8("Download_8_10M", "http://download.thinkbroadband.com/10MB.zip", "TestDpsDownloadTask/temp/Download_8_10M.zip", "TestDpsDownloadTask/Download_8_10M.zip"),
        Download_9("Download_9_10M", "http://download.thinkbroadband.com/10MB.zip", "TestDpsDownloadTask/temp/Download_9_10M.zip", "TestDpsDownloadTask/Download_9_10M.zip"),
        Download_10("Download_10_5M", "http://download.thinkbroadband.com/5MB.zip", "TestDpsDownloadTask/temp/Download_10_5M.zip", "TestDpsDownloadTask/Download_10_5M.zip"),
        /**
         * Download_11 and Download_12 repeat Download_2's label, URL and paths, so those three
         * rows use the same temp and final files.
         */
        Download_11("Download_2_20M", "http://download.thinkbroadband.com/20MB.zip", "TestDpsDownloadTask/temp/Download_2_20M.zip", "TestDpsDownloadTask/Download_2_20M.zip"),
        Download_12("Download_2_20M", "http://download.thinkbroadband.com/20MB.zip", "TestDpsDownloadTask/temp/Download_2_20M.zip", "TestDpsDownloadTask/Download_2_20M.zip");

        /**
         * This label field is separate from the constant's name(); for example, Download_11
         * displays "Download_2_20M".
         */
        final public String name;
        final public String from;
        final public String temp;
        final public String to;
        /**
         * Holds the widgets of the most recently built row. getView overwrites them each time the
         * row is rebuilt, so callbacks update whichever row is on screen.
         */
        public Button downloadButton = null;
        public Button cancelButton = null;
        public TextView textView = null;
        public DownloadState state = DownloadState.IDLE;
        /**
         * The active task, or null when there is none. It is cleared once the task succeeds, fails
         * or is cancelled.
         */
        public DpsDownloadTask task = null;

        SampleDownload(String name, String from, String temp, String to) {
            this.name = name;
            this.from = from;
            this.temp = temp;
            this.to = to;
        }
    }

    /**
     * Maps each live task back to its row. Callbacks read it on whatever thread they arrive, while
     * click handlers add and remove entries, and the concurrent map allows that without a lock.
     */
    private Map<DpsDownloadTask, SampleDownload> _downloadTaskMap = new ConcurrentHashMap<DpsDownloadTask, SampleDownload>();
    /**
     * Each callback turns a task event into a change on that task's row; tasks that are no longer
     * in the map are ignored.
     */
    private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
        @Override
        public void onTaskStarted(final DpsDownloadTask task) {
            final SampleDownload sd = _downloadTaskMap.get(task);
            if (sd != null)
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String str = sd.name + "(started)";
                        sd.textView.setText(str);
                    }
                });
            }
        }

        @Override
        public void onTaskProgress(final DpsDownloadTask task, final long bytesDownloaded, final long bytesTotal) {
            final SampleDownload sd = _downloadTaskMap.get(task);
            if (sd != null)
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // For example, 500 of 1000 bytes shows as "Download_4_10M(500/1000)".
                        String str = sd.name + "(" + bytesDownloaded + "/" + bytesTotal + ")";
                        sd.textView.setText(str);
                    }
                });
            }
        }

        @Override
        public void onTaskDone(final DpsDownloadTask task, final DpsDownloadTaskStatus status, final Throwable error) {
            final SampleDownload sd = _downloadTaskMap.get(task);
            if (sd != null)
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run()
                    {
                        // A task replaced by a newer one no longer owns this row.
                        if (sd.task != task)
                        {
                            _downloadTaskMap.remove(task);
                            return;
                        }
                        String str = sd.name;
                        // Success, cancel and failure all return the row to IDLE, drop the map
                        // entry, cancel the task and clear it, so the next click starts a fresh
                        // task.
                        if (status == DpsDownloadTaskStatus.SUCCEEDED)
                        {
                            str = str + "(completed)";
                            sd.state = DownloadState.IDLE;
                            sd.downloadButton.setText("Download");
                            _downloadTaskMap.remove(sd.task);
                            sd.task.cancel();
                            sd.task = null;
                        }
                        else if (status == DpsDownloadTaskStatus.PAUSED)
                        {
                            // A pause leaves the state, the mapping and the task in place, so a
                            // later Resume click calls resume on the same task.
                            str = str + "(paused)";
                        }
                        else if (status == DpsDownloadTaskStatus.CANCELLED)
                        {
                            str = str + "(cancelled)";
                            sd.state = DownloadState.IDLE;
                            sd.downloadButton.setText("Download");
                            _downloadTaskMap.remove(sd.task);
                            sd.task.cancel();
                            sd.task = null;
                        }
                        else if (status == DpsDownloadTaskStatus.FAILED)
                        {
                            str = str + "(failed)";
                            sd.state = DownloadState.IDLE;
                            sd.downloadButton.setText("Download");
                            _downloadTaskMap.remove(sd.task);
                            sd.task.cancel();
                            sd.task = null;
                        }
                        sd.textView.setText(str);
                    }
                });
            }
        }
    };

    public TestDpsDownloadTaskFragment()
    {
        // Runs the injection adapter, which sets _threadUtils and _downloadManager and then
        // Fragment's own members. Both fields are null until this returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // On later calls, such as when the tab is attached again, the cached list is first removed
        // from its old parent, because a view can have only one parent. It is then returned as is.
        if (_view != null)
        {
            ViewParent parent = _view.getParent();
            if (parent instanceof ViewGroup)
            {
                ((ViewGroup) parent).removeView(_view);
            }
            return _view;
        }

        _adapter = new DownloadListAdapter();
        // Built with the application context rather than the activity.
        _view = new ListView(getActivity().getApplicationContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _view.setLayoutParams(params);
        _view.setAdapter(_adapter);

        return _view;
    }

    public class DownloadListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // One row per constant, twelve in all.
            return SampleDownload.values().length;
        }

        @Override
        public SampleDownload getItem(int i)
        {
            return SampleDownload.values()[i];
        }

        @Override
        public long getItemId(int i)
        {
            // Every row reports id 0.
            return 0;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int i, View convertView, ViewGroup parent)
        {
            // A fresh row is built on every call and convertView is not reused; the new widgets
            // are stored on the constant at the end.
            Context ctx = parent.getContext();
            LinearLayout view = new LinearLayout(ctx);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

            TextView textView = new TextView(ctx);
            view.addView(textView, new LinearLayout.LayoutParams(0, ListView.LayoutParams.WRAP_CONTENT, 1.f));

            final SampleDownload download = getItem(i);
            if ((null != download))
            {
                // Copies the text of the row's previous label, if there is one, so a status such
                // as "(paused)" survives rebuilding; the first time, the plain label shows.
                textView.setText(download.textView != null ? download.textView.getText() : download.name);

                final Button downloadButton = new Button(ctx);
                downloadButton.setText(download.state == DownloadState.IDLE ? "Download" : (download.state == DownloadState.PAUSED ? "Resume" : "Pause"));
                view.addView(downloadButton, new LinearLayout.LayoutParams(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT));
                // Non-focusable buttons leave focus and clicks to the list row.
                downloadButton.setFocusable(false);
                downloadButton.setOnClickListener(new View.OnClickListener()
                {
                    @SuppressLint("SetTextI18n") @Override
                    public void onClick(View v)
                    {
                        // The button cycles IDLE to DOWNLOADING to PAUSED and back to DOWNLOADING;
                        // only Cancel or a finishing callback returns the row to IDLE.
                        if (download.state == DownloadState.IDLE)
                        {
                            // The state and label change before the task exists; the catch below
                            // reverts both if creating or starting the task throws.
                            download.state = DownloadState.DOWNLOADING;
                            downloadButton.setText("Pause");
                            try {
                                URL from = new URL(download.from);
                                // Paths resolve under external storage. For example, Download_1
                                // writes to TestDpsDownloadTask/temp/Download_1_50M.zip and ends
                                // at TestDpsDownloadTask/Download_1_50M.zip.
                                File temp = new File(Environment.getExternalStorageDirectory(), download.temp);
                                File to = new File(Environment.getExternalStorageDirectory(), download.to);
                                download.task = _downloadManager.createDownload(from, temp, to, null, null, null, null, false, _response);
                                // The task is mapped before it starts, so any callback raised by
                                // starting it can already find the row.
                                _downloadTaskMap.put(download.task, download);
                                download.task.start();
                            } catch (Exception e) {
                                // Creating or starting failed, so the row goes back to IDLE.
                                if (download.task != null) {
                                    _downloadTaskMap.remove(download.task);
                                    download.task = null;
                                }
                                download.state = DownloadState.IDLE;
                                downloadButton.setText("Download");
                                download.textView.setText(download.name + "(failed)");
                            }
                        }
                        else if (download.state == DownloadState.DOWNLOADING)
                        {
                            // The label changes at once; the PAUSED callback later adds "(paused)"
                            // to the status text.
                            download.state = DownloadState.PAUSED;
                            downloadButton.setText("Resume");
                            if (download.task != null) {
                                download.task.pause();
                            }
                        }
                        else if (download.state == DownloadState.PAUSED)
                        {
                            download.state = DownloadState.DOWNLOADING;
                            downloadButton.setText("Pause");
                            if (download.task != null) {
                                download.task.resume();
                            }
                        }
                    }
                });

                final Button cancelButton = new Button(ctx);
                cancelButton.setText("Cancel");
                view.addView(cancelButton, new LinearLayout.LayoutParams(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT));
                cancelButton.setFocusable(false);
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @SuppressLint("SetTextI18n") @Override
                    public void onClick(View v)
                    {
                        {
                            // Resets the row at once but leaves the task and its map entry for the
                            // CANCELLED callback to clear. If Download is clicked before that
                            // callback arrives, the new task replaces download.task, and the old
                            // task's done callback then only removes its own map entry.
                            download.state = DownloadState.IDLE;
                            downloadButton.setText("Download");
                            if (download.task != null) {
                                download.task.cancel();
                            }
                        }
                    }
                });

                // Later callbacks and the next getView call read these references.
                download.downloadButton = downloadButton;
                download.cancelButton = cancelButton;
                download.textView = textView;
            }

            // The text size is 20 scaled pixels, while the padding of 20 is in raw pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.f);
            textView.setPadding(0, 20, 0, 20);
            return view;
        }
    }
}
