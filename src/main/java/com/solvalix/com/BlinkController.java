package com.solvalix.com;

import android.os.Handler;
import android.os.Looper;

// Runs a task every blinkDelay ms on the main thread while running is set.
public class BlinkController
{
    public boolean running;
    public long blinkDelay = 500;
    public final Handler blinkHandler = new Handler(Looper.getMainLooper());
    public Runnable blinkTask;

    public BlinkController(final Runnable task)
    {
        // The runnable reposts itself, so removeCallbacks(blinkTask) cancels the pending tick.
        blinkTask = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                // Checked after the task runs, so clearing running, even from inside the task,
                // stops the loop at this tick.
                if (running)
                    blinkHandler.postDelayed(this, blinkDelay);
            }
        };
    }
}
