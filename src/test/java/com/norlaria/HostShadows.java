/*
 * Robolectric shadows that let the real TabHost, TabActivity and ActivityGroup code run. The empty
 * shadows add nothing, so framework behaviour stands. TabActivityShadow and ActivityGroupShadow
 * inherit ActivityShadow, so host activities and the child activities embedded in them all resolve
 * their parent the same way, and a child's finish reaches its host.
 */
package com.norlaria;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets the framework's own TabActivity code run under Robolectric (listed in
 * robolectric.properties): the tab classes get shadows with no implementation of their own,
 * getParent answers the real parent (and a finishing child tells it), and the SDK sandbox check
 * says no.
 */
public class HostShadows {
    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ActivityShadow {
    }

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ActivityShadow {
    }

    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            // Reads the framework's own field, so the parent is whatever the framework attached
            // when the child was embedded, not a value kept by the shadow.
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        /** As the framework does, a tab's activity that finishes finishes its TabActivity too. */
        @Implementation
        @Override
        protected void finish() {
            super.finish();
            // Top-level activities have no parent, so only embedded children forward their finish,
            // and only after their own finish has run.
            if (getParent() != null) {
                getParent().finishFromChild(realActivity);
            }
        }
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SandboxShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Answering false for every context and intent keeps every activity start on the
            // ordinary path.
            return false;
        }
    }
}
