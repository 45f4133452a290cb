/*
 * Captures the arguments of an init broadcast so SdkInitializer.sendInitBroadcast can run later on
 * whichever executor receives this Runnable.
 */
package app.telemetry;

import android.content.Context;

/**
 * Runs {@link SdkInitializer#sendInitBroadcast} with the stored arguments.
 */
public class DeferredSessionTask implements Runnable {
    public final Context context;
    public final String mdkey;
    public final String name;
    public final boolean optional;
    public final SdkInitializer owner;

    /**
     * Constructor s becomes mdkey, s1 becomes name, and flag becomes optional; run passes them in
     * that order after the owner.
     */
    public DeferredSessionTask(SdkInitializer instance, Context context, String s, String s1, boolean flag) {
        owner = instance;
        this.context = context;
        mdkey = s;
        name = s1;
        optional = flag;
    }

    @Override
    public void run() {
        SdkInitializer.sendInitBroadcast(owner, context, mdkey, name, optional);
    }
}
