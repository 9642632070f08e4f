package nl.selretra.ovnl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import timetable.TimetableServer;

/**
 * Plays the device's part for the app under Robolectric, its host here: starts MainActivity, runs
 * the main looper until the app's background tasks are done, opens the activities the app starts,
 * goes back to the one below when one finishes, takes a user's actions and tells what the screen
 * shows.
 */
class AppHost
{
    /**
     * The top is the current activity. The constructors always push one, so peek never meets an
     * empty stack.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    AppHost()
    {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Starts the activity that the intent names, as a link into the app would. */
    AppHost(Intent intent)
    {
        // The intent must name its class, as activityClass requires. setup runs create, start,
        // postCreate, resume and visible.
        stack.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
        settle();
    }

    /** Points the app at the timetable stand-in on this machine, started once. */
    static void useStandInServer() throws IOException
    {
        // The property survives between test classes in one JVM, so the server starts at most
        // once. Port 0 lets the system choose a free port.
        if (System.getProperty("ovnl.api") == null)
        {
            HttpServer server = TimetableServer.start(0);
            System.setProperty("ovnl.api", "http://localhost:" + server.getAddress().getPort());
        }
    }

    Activity current()
    {
        return stack.peek().get();
    }

    void tab(int position)
    {
        ((TabLayout) current().findViewById(R.id.slidingTabs)).getTabAt(position).select();
        settle();
    }

    void search(String text)
    {
        EditText input = current().findViewById(R.id.searchInput);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    void tap(int row)
    {
        ListView list = find(page(), ListView.class);
        // performItemClick needs a row view, so a new one is built from the adapter with no view
        // to reuse.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        settle();
    }

    void menu(int itemId)
    {
        shadowOf(current()).clickMenuItem(itemId);
        settle();
    }

    void pull() throws Exception
    {
        // SwipeRefreshLayout offers no public way to fire its listener, so its private field is
        // read. Renaming that field in the library breaks pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(current().findViewById(R.id.swipeRefreshLayout))).onRefresh();
        settle();
    }

    void back()
    {
        current().onBackPressed();
        settle();
    }

    /** The user answers the app's last permission request. */
    void answerPermissions(boolean grant)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (grant)
        {
            // Permissions are granted before the callback, so a permission check made inside the
            // callback already passes.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** The device's position, as its GPS reports it a while after the last one. */
    void position(double latitude, double longitude)
    {
        // Moves the main looper's clock on 10 seconds, so each simulated fix comes later than the
        // one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        settle();
    }

    /**
     * The app goes to the background, the system stops it to free memory, and the user comes back
     * after the given minutes: the activity is made anew from its saved state.
     */
    void away(long minutes)
    {
        ActivityController<? extends Activity> controller = stack.pop();
        Bundle state = new Bundle();
        // Follows the system's order of steps, so the state is saved after stop and before
        // destroy.
        controller.pause().stop().saveInstanceState(state).destroy();
        // Moves the app's saved pause time back, as if the user had been away that long; 121
        // minutes is 7,260,000 ms. Without a saved "pauseTime", getLong gives 0.
        state.putLong("pauseTime", state.getLong("pauseTime") - minutes * 60000);
        // Rebuilds the activity from the same state in the order the system uses for a recreated
        // activity.
        stack.push(Robolectric.buildActivity(controller.get().getClass(), controller.get().getIntent())
            .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible());
        settle();
    }

    /** Runs the main looper until the app's background tasks are done and their results shown. */
    void settle()
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Waits for two quiet rounds in a row, since a finished task posts its result to the
        // looper and that result may start another task. After 1000 rounds it gives up.
        for (int i = 0; i < 1000 && quiet < 2; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            // Any running or queued task resets the count.
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            try
            {
                // Gives the pool threads time to pick up work between checks.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        // Delivers results posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activities the app started and closes the ones that finished. */
    private void follow()
    {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
        {
            // The system's own screens, such as the permission dialog, are answered separately.
            if (next.getComponent() == null) continue;
            Class<? extends Activity> type = activityClass(next);
            // With CLEAR_TOP, an open instance and all above it finish, and it is made anew.
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(controller -> controller.get().getClass() == type))
            {
                // Only the top instance was running; those below it were already stopped, so they
                // are only destroyed. anyMatch guarantees the loop stops at the named type.
                ActivityController<? extends Activity> closed = stack.pop().pause().stop().destroy();
                while (closed.get().getClass() != type)
                {
                    (closed = stack.pop()).destroy();
                }
                stack.push(Robolectric.buildActivity(type, next).setup());
                continue;
            }
            // As on a device, the old activity pauses before the new one is created and stops
            // after it is shown.
            stack.peek().pause();
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, next).setup();
            stack.peek().stop();
            stack.push(opened);
        }
        // The bottom activity stays even when it is finishing, so current() always has an
        // activity.
        while (stack.size() > 1 && current().isFinishing())
        {
            close();
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent)
    {
        try
        {
            // An intent with no component fails here with a NullPointerException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void close()
    {
        stack.pop().pause().stop().destroy();
        // The uncovered activity comes back through restart, as it was stopped and not destroyed.
        stack.peek().restart().start().resume().visible();
    }

    /** What the screen shows: the toolbar, the tabs, and the open page's messages and rows. */
    String screen()
    {
        StringBuilder out = new StringBuilder();
        AppCompatActivity activity = (AppCompatActivity) current();
        // A missing title prints as "null".
        out.append("== ").append(activity.getSupportActionBar().getTitle());
        if (activity.getSupportActionBar().getSubtitle() != null)
        {
            out.append(" - ").append(activity.getSupportActionBar().getSubtitle());
        }
        out.append('\n');
        TabLayout tabs = activity.findViewById(R.id.slidingTabs);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++)
        {
            String title = String.valueOf(tabs.getTabAt(i).getText());
            // The selected tab is shown in brackets, e.g. " Recent [Zoeken]".
            out.append(tabs.getSelectedTabPosition() == i ? "[" + title + "]" : " " + title + " ");
        }
        out.append(tabs != null ? "\n" : "");
        describe(page(), out);
        return out.toString();
    }

    private void describe(View view, StringBuilder out)
    {
        // The toolbar is skipped because its title is already in the first line.
        if (view.getVisibility() != View.VISIBLE || view instanceof Toolbar) return;
        // ListView comes before ViewGroup and EditText before TextView, since each is a subclass
        // of the later type.
        if (view instanceof ListView)
        {
            for (String row : rows((ListView) view))
            {
                out.append("  ").append(row).append('\n');
            }
        }
        else if (view instanceof EditText)
        {
            out.append("[").append(((EditText) view).getText()).append("]\n");
        }
        else if (view instanceof TextView)
        {
            out.append(((TextView) view).getText()).append('\n');
        }
        else if (view instanceof ProgressBar)
        {
            out.append("(laden...)\n");
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The rows of the open page's list. */
    List<String> rows()
    {
        return rows(find(page(), ListView.class));
    }

    private static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        // A list with no adapter gives no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            rows.add(row(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** A row's texts; a bold one between asterisks. */
    static String row(View view)
    {
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            Typeface typeface = text.getTypeface();
            String shown = text.getText().toString();
            // An empty bold text stays empty, so it adds no separator in row.
            return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0 && !shown.isEmpty() ? "*" + shown + "*" : shown;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            String part = row(((ViewGroup) view).getChildAt(i));
            // " | " goes only between non-empty parts: "12", "" and "Galgenwaard" give "12 |
            // Galgenwaard".
            out.append(out.length() > 0 && !part.isEmpty() ? " | " : "").append(part);
        }
        return out.toString();
    }

    /** The open page: the selected tab's fragment on the main screen, else the activity's content. */
    private View page()
    {
        ViewPager pager = current().findViewById(R.id.viewPager);
        if (pager == null) return current().findViewById(android.R.id.content);
        // This is the tag FragmentPagerAdapter gives each page. The screen with a pager is taken
        // to be MainActivity, and a page not yet created gives a NullPointerException here.
        return ((MainActivity) current()).getSupportFragmentManager()
            .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pager.getCurrentItem()).getView();
    }

    private static <T extends View> T find(View view, Class<T> type)
    {
        // Depth-first search that returns the first match, or null when there is none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
