// Stand-in for the Android support library's LocalBroadcastManager (not served by the reachable
// registries). Like the original it delivers in-process: the receivers whose IntentFilter matches
// get the intent on the main thread, posted to the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
{
    private static final class Record
    {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        boolean dead;

        Record(IntentFilter filter, BroadcastReceiver receiver)
        {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Record> records = new ArrayList<>();

    public static LocalBroadcastManager getInstance(Context context)
    {
        synchronized (LocalBroadcastManager.class)
        {
            // One per application object (a test run makes a new application per test).
            Context app = context.getApplicationContext();
            // The support library's getInstance keeps its first instance for the whole process,
            // while this stub makes a new one whenever a different application context asks, so
            // receivers registered under an earlier application are dropped.
            if (instance == null || instance.appContext != app)
                instance = new LocalBroadcastManager(app);
            return instance;
        }
    }

    private LocalBroadcastManager(Context appContext)
    {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        synchronized (records)
        {
            records.add(new Record(filter, receiver));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        synchronized (records)
        {
            for (int i = records.size() - 1; i >= 0; i--)
            {
                Record r = records.get(i);
                if (r.receiver == receiver)
                {
                    r.dead = true;
                    records.remove(i);
                }
            }
        }
    }

    public boolean sendBroadcast(final Intent intent)
    {
        final List<Record> targets = new ArrayList<>();
        synchronized (records)
        {
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            for (Record r : records)
            {
                if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0)
                    targets.add(r);
            }
        }
        if (targets.isEmpty())
            return false;

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (Record r : targets)
                {
                    // A receiver unregistered after the send gets nothing.
                    if (!r.dead)
                        r.receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
