/*
 * Carries SDK start-up settings: a key, a label, debug and verbose switches, a path, the
 * application context, and a mutable flag that starts false.
 */
package app.telemetry;

import android.content.Context;

import java.io.Serializable;

public class SdkSettings implements Serializable {

    public boolean flag = false;
    public String key;
    public String label;
    public boolean debug;
    public String path;
    public Context appContext;
    public boolean verbose;


    public SdkSettings(Context appContext,
                       String key,
                       String label,
                       boolean debug,
                       String s1,
                       boolean verbose) {

        this.key = key;
        this.label = label;
        this.debug = debug;
        // The constructor argument s1 becomes path.
        this.path = s1;
        this.appContext = appContext;
        this.verbose = verbose;
    }

    /**
     * The Boolean argument is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public Boolean getFlag() {
        return flag;
    }
}
