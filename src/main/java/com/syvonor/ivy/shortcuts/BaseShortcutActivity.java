/*
 * Screen-less shortcut target that runs one action and closes itself at once; by default that
 * action broadcasts the intent a subclass supplies.
 */
package com.syvonor.ivy.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseShortcutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleShortcutAction();
        finish();
    }

    protected void handleShortcutAction() {
        sendBroadcast(getShortcutIntent());
    }

    protected abstract Intent getShortcutIntent();
}
