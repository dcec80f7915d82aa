/*
 * Times each start-to-stop interval with uptimeMillis and feeds it into an exponential average
 * capped at 80 ms; when that average moves by more than 30% from the last reported value, 80% of
 * it is passed to the listener's setWriteLatency.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.SystemClock;

import java.util.logging.Logger;

/// Tracks a smoothed latency and reports significant changes to the listener
final class ScreenBuffer
{
    ScreenBuffer(ServerThread listener)
    {
        this.listener = listener;
    }

    void start(boolean registered)
    {
        startTime = SystemClock.uptimeMillis();
    }
    void stop()
    {
        long now = SystemClock.uptimeMillis();
        long age = (now - startTime);
        // Intervals of 0 ms or beyond int range are not recorded.
        if (age > 0 && age < Integer.MAX_VALUE)
        {
            recordLatency((int)age);
        }
    }

    /// The following callbacks do nothing
    void onStart()
    {
    }
    void onStop()
    {
    }
    void onPause()
    {
    }
    void onResume()
    {
    }
    void onBegin(){}
    void onEnd()
    {
    }

    void resetLatency()
    {
        // The next recorded sample replaces the average outright; lastReported is kept.
        smoothedLatency = Float.NaN;
    }

    private void recordLatency(int latency)
    {
        if (Float.isNaN(smoothedLatency))
        {
            smoothedLatency = latency;
        }
        else
        {
            // Each sample has 5% weight: an average of 50 with a new sample of 70 becomes 47.5 +
            // 3.5 = 51.
            smoothedLatency = (smoothedLatency * 0.95f) + (latency * 0.05f);
        }

        // report to the listener if latency has changed by more than 30%
        final float MAX_LATENCY = 80.0f;
        if (smoothedLatency > MAX_LATENCY)
        {
            smoothedLatency = MAX_LATENCY;
        }
        float ratio = (smoothedLatency - lastReported) / smoothedLatency;
        // The first value is always reported because lastReported starts as NaN; after that, 51
        // against a last report of 40 gives (51-40)/51 ≈ 0.22 and is not reported.
        if (Float.isNaN(lastReported) || ratio > 0.3f || -ratio > 0.3f)
        {
            lastReported = smoothedLatency;
            // report 80% of the smoothed latency
            int ms = (int) (smoothedLatency * 0.8f);
            listener.setWriteLatency(ms);
        }
    }

    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");
    private ServerThread listener;
    private long startTime;
    private float smoothedLatency = Float.NaN;
    private float lastReported = Float.NaN;
}
