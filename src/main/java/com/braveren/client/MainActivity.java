/*
 * Starts the Capacitor bridge with ApkInstallerPlugin registered before super.onCreate, so the
 * bridge it builds includes the plugin.
 */
package com.braveren.client;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ApkInstallerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
