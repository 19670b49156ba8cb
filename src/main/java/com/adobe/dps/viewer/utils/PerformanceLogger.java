/*
 * Collects timing records and network log lines in static memory and dumps them to files in the
 * app's external files directory. startTimeStamp and endTimeStamp pair up by description and
 * action in a two-level table, and timeStamp records a single instant.
 * writePerformanceMetricToFile serializes every record to XML through writeXml and then empties
 * the table. Network lines gathered by addNetworkLog are written out and cleared by
 * writeNetworkLog. init must be called with a Context before any file method, since each method
 * resolves its path through that Context.
 */
package com.adobe.dps.viewer.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class PerformanceLogger
{
    /**
     * The outer key is the description and the inner key the action. Each start or timeStamp call
     * puts a fresh inner table for its description, so an earlier action under the same
     * description is dropped: starting 'load' and then 'parse' for one description leaves only
     * 'parse' to be ended or written.
     */
    private static Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable = new Hashtable<String, Hashtable<String, PerformanceLogMessage>>();

    public static String ENTITY_ID = "entityID=";
    public static String URL = "url=";
    /**
     * Set only by init. Every file method dereferences it inside its try block, so before init
     * those methods log the resulting exception and write no file.
     */
    private static Context context;

    // OkHttp's threads add to it while the main thread writes it out.
    private static List<String> networkLog = Collections.synchronizedList(new ArrayList<String>());

    private PerformanceLogger() {};

    /**
     * Checked on each start, timestamp and end call; while it is false those calls record nothing
     * and ends are ignored, but addNetworkLog and the file methods still run.
     */
    public static boolean isPerformanceLogEnabled = true;

    public static void init(Context ct) {
        context = ct;
    }

    public static void timeStamp(String action, String description)
    {
        if(isPerformanceLogEnabled)
        {
            PerformanceLogMessage instance = new PerformanceLogMessage(action, description);
            instance.start();
            // Start and end are taken back to back, so the record's total is about zero; the
            // record marks a moment rather than a span.
            instance.end();
            Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
            hashTable.put(action, instance);
            _hashTable.put(description, hashTable);

            DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s timestamp %s", action, description, instance.getEndTime());
        }
    }

    public static void startTimeStamp(String action, String description)
    {
        if(isPerformanceLogEnabled)
        {
            PerformanceLogMessage instance = new PerformanceLogMessage(action, description);
            instance.start();
            Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
            hashTable.put(action, instance);
            _hashTable.put(description, hashTable);

            DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s start %s", action, description, instance.getStartTime());
        }
    }

    public static void endTimeStamp(String action, String description)
    {
        // An end with no matching start for this description and action is silently ignored, and
        // so is one whose start was replaced by a later one. Ending twice overwrites the end time.
        Hashtable<String, PerformanceLogMessage> hashTable = isPerformanceLogEnabled ? _hashTable.get(description) : null;
        if(hashTable != null)
        {
            if(hashTable.containsKey(action))
            {
                PerformanceLogMessage instance = hashTable.get(action);
                instance.end();

                DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, description, instance.getEndTime());
                DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, description, instance.getTotalTime());
            }
        }
    }

    public static void endTimeStamp(String action, String description, String xCache, int responseCode)
    {
        Hashtable<String, PerformanceLogMessage> hashTable = isPerformanceLogEnabled ? _hashTable.get(description) : null;
        if(hashTable != null)
        {
            if(hashTable.containsKey(action))
            {
                PerformanceLogMessage instance = hashTable.get(action);
                // Also stores the cache value and response code; writeXml emits both only when the
                // cache value is non-empty.
                instance.end(xCache, responseCode);

                DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, description, instance.getEndTime());
                DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, description, instance.getTotalTime());
            }
        }
    }

    public static void addNetworkLog(String logRecord)
    {
        // The synchronized list makes concurrent adds safe without further locking.
        networkLog.add(new String(logRecord));
    }

    public static void deletePerformanceMetricFile()
    {
        try{
            String logFileName = "performance_log.xml";

            File storedFile = new File(context.getExternalFilesDir(null).getAbsolutePath(), logFileName);
            if(storedFile.exists())
            {
                storedFile.delete();
            }
            // Clearing sits inside the try, so if resolving the file fails, the in-memory timings
            // are kept.
            _hashTable.clear();
        }catch (Exception e)
        {
            Log.e("PerformanceLogger", "Exception:", e);
        }
    }

    public static void writePerformanceMetricToFile()
    {
        try
        {
            String logFileName = "performance_log.xml";

            File storedFile = new File(context.getExternalFilesDir(null).getAbsolutePath(), logFileName);
            // FileOutputStream truncates, so each write replaces the previous performance_log.xml
            // instead of appending to it.
            storedFile.createNewFile();
            // writeXml wraps serializer failures in a RuntimeException, which the last catch below
            // logs.
            byte[] content = writeXml(_hashTable).getBytes();

            FileOutputStream fileOutputStream = new FileOutputStream(storedFile);
            try
            {
                fileOutputStream.write(content);
                fileOutputStream.flush();
            }
            finally
            {
                fileOutputStream.close();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.e("PerformanceLogger", "Exception:", e);
        }
        catch (IOException e)
        {
            Log.e("PerformanceLogger", "Exception:", e);
        }
        catch (Exception e)
        {
            Log.e("PerformanceLogger", "Exception:", e);
        }

        // Runs whether or not the file was written, so timings from a failed write are gone; the
        // XML pass has also already rewritten the end time of every unfinished record.
        _hashTable.clear();
    }

    public static void writeNetworkLog()
    {
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                // Iterating a Collections.synchronizedList requires holding its lock by hand.
                // Holding it across both the loop and the clear also stops adds from other threads
                // from landing between them and being discarded unwritten.
                synchronized (networkLog) {
                    try {
                        for (String tag : networkLog) {
                            // writeUTF prefixes each entry with a two-byte length and encodes it
                            // in modified UTF-8, so the file holds length-prefixed records rather
                            // than newline-separated lines; an entry over 65535 encoded bytes
                            // throws and is caught below.
                            dos.writeUTF(tag);
                        }
                    } finally {
                        // The list is emptied even if encoding fails, so those entries are not
                        // retried.
                        networkLog.clear();
                    }
                }

                byte[] content = bos.toByteArray();

                String logFileName = "network_log.txt";

                File storedFile = new File(context.getExternalFilesDir(null).getAbsolutePath(), logFileName);
                storedFile.createNewFile();

                FileOutputStream fileOutputStream = new FileOutputStream(storedFile);
                try
                {
                    fileOutputStream.write(content);
                    fileOutputStream.flush();
                }
                finally
                {
                    fileOutputStream.close();
                }
            }
            catch (FileNotFoundException e)
            {
                Log.e("PerformanceLogger", "Exception:", e);
            }
            catch (IOException e)
            {
                Log.e("PerformanceLogger", "Exception:", e);
            }
            catch (Exception e)
            {
                Log.e("PerformanceLogger", "Exception:", e);
            }
    }

    private static String writeXml(Hashtable<String, Hashtable<String, PerformanceLogMessage>> hashList)
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "performance");
            // A copy, taken under the table's lock: requests still running add timings meanwhile.
            Iterator it = new ArrayList<>(hashList.entrySet()).iterator();
            while(it.hasNext())
            {
                Map.Entry pair = (Map.Entry)it.next();
                Hashtable<String, PerformanceLogMessage> list = (Hashtable<String, PerformanceLogMessage>)pair.getValue();
                for (Map.Entry<String, PerformanceLogMessage> messagePair : list.entrySet())
                {
                    PerformanceLogMessage message = messagePair.getValue();
                    // A record that was started but never ended gets its start time as its end
                    // time, so it is written with a total of 0 ms; this changes the stored record
                    // itself.
                    if(message.getEndTime().equals("Empty"))
                    {
                        message._endTime = message._startTime;
                    }

                    serializer.startTag("", "logs");

                    serializer.startTag("", "action");
                    serializer.text(message.getAction());
                    serializer.endTag("", "action");

                    String description = message.getDescription();
                    // The entity check comes first, so a description that holds both markers takes
                    // this branch; the text before 'entityID=' becomes the description and the
                    // text after it the entity_id.
                    if(description.contains(ENTITY_ID))
                    {
                        serializer.startTag("", "description");
                        serializer.text(description.split(ENTITY_ID)[0]);
                        serializer.endTag("", "description");

                        serializer.startTag("", "entity_id");
                        serializer.text(description.split(ENTITY_ID)[1]);
                        serializer.endTag("", "entity_id");
                    }
                    else if (description.contains(URL))
                    {
                        serializer.startTag("", "description");
                        // Limit 2 splits only at the first 'url=', so 'get url=a?url=b' gives the
                        // description 'get ' and the url 'a?url=b'.
                        serializer.text(description.split(URL, 2)[0]);
                        serializer.endTag("", "description");

                        serializer.startTag("", "url");
                        serializer.text(description.split(URL, 2)[1]);
                        serializer.endTag("", "url");
                    }
                    else
                    {
                        serializer.startTag("", "description");
                        serializer.text(description);
                        serializer.endTag("", "description");
                    }

                    String xCache = message.getXCache();
                    if(xCache != null && !xCache.isEmpty())
                    {
                        serializer.startTag("", "x_cache");
                        serializer.text(xCache);
                        serializer.endTag("", "x_cache");
                    }

                    String responseCode = Integer.toString(message.getResponseCode());
                    // The response code uses the same condition as x_cache, so it appears only for
                    // records ended with a non-empty cache value.
                    if(xCache != null && !xCache.isEmpty())
                    {
                        serializer.startTag("", "response_code");
                        serializer.text(responseCode);
                        serializer.endTag("", "response_code");
                    }

                    serializer.startTag("", "time_stamp_start");
                    serializer.text(message.getStartTime());
                    serializer.endTag("", "time_stamp_start");

                    serializer.startTag("", "time_stamp_end");
                    serializer.text(message.getEndTime());
                    serializer.endTag("", "time_stamp_end");

                    serializer.startTag("", "total_time");
                    serializer.text(message.getTotalTime());
                    serializer.endTag("", "total_time");

                    serializer.endTag("", "logs");
                }
            }

            serializer.endTag("", "performance");
            serializer.endDocument();

            return writer.toString();
        }
        catch(Exception e)
        {
            Log.e("PerformanceLogger", "Exception:", e);
            // Serializer failures are logged and rethrown unchecked, which aborts the whole
            // document.
            throw new RuntimeException(e);
        }
    }

    /**
     * One timed record. Times are kept as 'yyyy-MM-dd HH:mm:ss.SSS' strings in the device's
     * default time zone, and 'Empty' in _endTime marks a record that has not ended yet.
     */
    static class PerformanceLogMessage
    {
        String _action;
        String _startTime;
        String _endTime;
        String _description;
        String _xCache;
        int _responseCode;

        PerformanceLogMessage(String action, String description)
        {
            _action = action;
            _description = description;
            _endTime = "Empty";
        }

        void start()
        {
            // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
            // thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date currentTime = new Date();
            _startTime = sdf.format(currentTime);
        }

        void end()
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date currentTime = new Date();
            _endTime = sdf.format(currentTime);
        }

        void end(String xCache, int responseCode)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date currentTime = new Date();
            _endTime = sdf.format(currentTime);

            _xCache = xCache;
            _responseCode = responseCode;
        }

        String getAction()
        {
            return _action;
        }

        String getStartTime()
        {
            return _startTime;
        }

        String getEndTime()
        {
            return _endTime;
        }

        String getTotalTime()
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String diffTime = "";
            try {
                //Dates to compare
                Date date1;
                Date date2;

                // Parses both strings back and returns the absolute gap in milliseconds:
                // 12:00:00.100 to 12:00:01.350 gives '1250 ms'. An unended record gives '0'
                // without a unit, and a parse failure gives an empty string.
                date1 = sdf.parse(_startTime);

                if(_endTime.equals("Empty"))
                {
                    diffTime = "0";
                }
                else
                {
                    date2 = sdf.parse(_endTime);

                    long difference = Math.abs(date1.getTime() - date2.getTime());
                    diffTime = difference + " ms";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return diffTime;
        }

        String getDescription()
        {
            return _description;
        }

        String getXCache()
        {
            return _xCache;
        }

        int getResponseCode()
        {
            return _responseCode;
        }
    }
}
