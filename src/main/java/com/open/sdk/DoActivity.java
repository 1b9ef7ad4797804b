/*
 * Subclass of CoActivity with two public flags set to true; onCreate only delegates to the parent.
 */
package com.open.sdk;

import android.os.Bundle;

public class DoActivity extends CoActivity {

        public static final boolean SHOW_PROGRESS_BAR = true;
        public static final boolean SHOW_LAUNCH_BG = true;

        @Override
        protected void onCreate(Bundle bundle) {
                super.onCreate(bundle);
        }
}
