package app.telemetry.example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.telemetry.SdkInitializer;

/**
 * The host app of the example: it starts the SDK with its API key and prints the deployment-key
 * status that the SDK broadcasts back.
 */
public class ExampleApp extends Application {
    /** The last status received; null until one arrives. */
    public volatile Boolean keyStatus;

    public void startSdk(String apiKey) {
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keyStatus = intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", false);
                System.out.println("SdkDeploymentKeyBroadcast: key active = " + keyStatus);
            }
        }, new IntentFilter("SdkDeploymentKeyBroadcast"));
        new SdkInitializer().initialize(apiKey, this);
    }
}
