package nl.selretra.ovnl;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's part of navigating up, which Robolectric leaves out: the activity finishes and the
 * parent that the up intent names comes forward (AppHost brings it to the top).
 */
@Implements(Activity.class)
public class UpNavigationShadow extends ShadowActivity
{
    @Implementation
    protected boolean navigateUpTo(Intent upIntent)
    {
        realActivity.startActivity(upIntent);
        realActivity.finish();
        return true;
    }
}
