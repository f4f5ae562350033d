/*
 * Closes itself as soon as BaseActivity's onCreate has run, showing nothing.
 */
package com.zaldalio.gzk;

import android.os.Bundle;

public class TransparentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
