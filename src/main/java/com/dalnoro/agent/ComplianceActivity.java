package com.dalnoro.agent;

import android.app.Activity;
import android.os.Bundle;

/**
 * Part of the provisioning flow: reports success immediately and closes.
 */
public class ComplianceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
