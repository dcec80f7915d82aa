/*
 * Polls the task list every 250 ms on a background thread and tells listeners whenever the top
 * activity of the foremost task changes. Polling runs only while remote control is available and
 * at least one listener is registered; onRemoteControlAvailable/Lost and
 * addListener/removeListener start and stop the thread under the lock passed in. A task-listing
 * permission, checked once at construction, is also required; without it no thread is ever
 * started. Listener callbacks run while that lock is held, on the monitor thread or on the thread
 * calling addListener.
 */
package com.lantarex.vncserver.android.implementation;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteControl;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

public class ActivityMonitor implements RemoteControlListener, Runnable
{
    public interface ActivityListener
    {
        public void onActivityChanged(ComponentName newActivity);
    }

    private final ActivityManager activityManager;
    private final Marker lock;
    private final HashSet<ActivityListener> listeners = new HashSet<ActivityListener>();
    /**
     * True between onRemoteControlAvailable and onRemoteControlLost; the thread is started only
     * while this is set.
     */
    private boolean monitoring;
    private Thread monitorThread;
    private final boolean hasPermission;
    /**
     * Last task seen by checkTopActivity; it is kept after the thread stops, so addListener can
     * replay its top activity.
     */
    private ActivityManager.RunningTaskInfo topTask;
    
    private static boolean holdsPermission(Context context, PackageManager pm, String permission)
    {
        return PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, context.getPackageName());
    }
    
    ActivityMonitor(Context context, Marker lock)
    {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.lock = lock;
        PackageManager pm = context.getPackageManager();
        // Before Lollipop either GET_TASKS or REAL_GET_TASKS suffices; from Lollipop on only
        // REAL_GET_TASKS counts.
        hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                         holdsPermission(context, pm, "android.permission.GET_TASKS")) ||
                        holdsPermission(context, pm, "android.permission.REAL_GET_TASKS");
    }
    
    void clearListeners()
    {
        synchronized(lock)
        {
            stopThread();
            listeners.clear();
        }
    }
    
    boolean canMonitor()
    {
        return hasPermission;
    }
    
    void addListener(ActivityListener listener)
    {
        synchronized(lock)
        {
            // Only the first listener starts the thread; later listeners instead get the last
            // known top activity at once, on the caller's thread and under the lock.
            boolean needStart = listeners.isEmpty();
            listeners.add(listener);
            if (needStart && monitoring)
            {
                startThread();
            }
            else if (topTask != null && monitoring)
            {
                listener.onActivityChanged(topTask.topActivity);
            }
        }
    }
    
    void removeListener(ActivityListener listener)
    {
        synchronized(lock)
        {
            listeners.remove(listener);
            if (listeners.isEmpty())
            {
                stopThread();
            }
        }
    }
    
    private void startThread()
    {
        if (!hasPermission)
        {
            logger.warning("Lacking permission to monitor activities");
            return;
        }
        monitorThread = new Thread(this, "Activity monitor thread");
        monitorThread.start();
    }

    private void stopThread()
    {
        // Without the permission no thread was ever started, so there is nothing to interrupt.
        if (!hasPermission)
        {
            return;
        }
        if (monitorThread != null)
        {
            // The thread exits at its next loop check or, if sleeping, through
            // InterruptedException; it may still finish one checkTopActivity call first.
            monitorThread.interrupt();
        }
        monitorThread = null;
    }

    public void run()
    {
        // Thread.interrupted clears the flag, but an interrupt that arrives during
        // checkTopActivity sets it again and makes the following sleep throw at once.
        while (!Thread.interrupted())
        {
            checkTopActivity();
            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
    }
    
    private void checkTopActivity()
    {
        synchronized (lock)
        {
            @SuppressWarnings("deprecation")
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (null == tasks)
            {
                return;
            }
            if (tasks.isEmpty())
            {
                return;
            }
            ActivityManager.RunningTaskInfo task = tasks.get(0);
            // Changes are detected by top activity alone, so a new task with the same top activity
            // produces no callback.
            boolean topTaskChanged = topTask == null || !task.topActivity.equals(topTask.topActivity);
            if (topTaskChanged)
            {
                for (ActivityListener listener : listeners)
                {
                    listener.onActivityChanged(task.topActivity);
                }
            }
            topTask = task;
            return;
        }
    }
    
    @Override
    public void onRemoteControlAvailable(RemoteControl remoteControl)
    {
        synchronized(lock)
        {
            monitoring = true;
            if (!listeners.isEmpty() && monitorThread == null)
            {
                startThread();
            }
        }
    }
    
    @Override
    public void onRemoteControlLost()
    {
        synchronized(lock)
        {
            monitoring = false;
            stopThread();
        }
    }
    
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
}
