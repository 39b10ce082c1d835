/*
 * Starts the app's Capacitor activity with VelmeriaLabelBridgePlugin and VelmeriaNfcPlugin
 * registered, so the web page can call both plugins.
 */
package com.solrivo.velmeria.label;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(VelmeriaLabelBridgePlugin.class);
        registerPlugin(VelmeriaNfcPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
