package com.alnetia.benjibananasmygamez;

import android.os.Bundle;

import com.alnetia.tf.TfActivity;

/**
 * Activity that hands the app's package name to {@link TfActivity}.
 */
public class JNIActivity extends TfActivity {
    /**
     * Delegates to the superclass's two-argument onCreate, passing this app's package name
     * alongside the saved state.
     */
    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, "com.alnetia.benjibananasmygamez");
    }
}
