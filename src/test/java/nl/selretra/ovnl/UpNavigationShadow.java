package nl.selretra.ovnl;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's part of navigating up, which Robolectric leaves out: the activity finishes, and so
 * do the activities above the parent that the up intent names, which is made anew (by AppHost).
 */
@Implements(Activity.class)
public class UpNavigationShadow extends ShadowActivity
{
    @Implementation
    protected boolean navigateUpTo(Intent upIntent)
    {
        // With CLEAR_TOP, AppHost finishes the activities above the parent and makes the parent
        // anew.
        realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        realActivity.finish();
        return true;
    }
}
