package nl.selretra.ovnl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, takes the user's steps given in the setting
 * "steps" (separated by ';') and prints what the screen shows after the start and after each step.
 * Steps: tab N, search TEXT, tap ROW, refresh, pull, up, back, allow, deny, position LAT,LNG,
 * away MINUTES. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void run() throws Exception
    {
        AppHost host = new AppHost();
        System.out.println(host.screen());
        // An empty setting gives one empty step, which the default branch skips.
        for (String step : System.getProperty("steps", "").split(";"))
        {
            // Splits only at the first space, so search text may contain spaces.
            String[] word = step.trim().split(" ", 2);
            switch (word[0])
            {
                case "tab" -> host.tab(Integer.parseInt(word[1]));
                case "search" -> host.search(word[1]);
                case "tap" -> host.tap(Integer.parseInt(word[1]));
                case "refresh" -> host.menu(R.id.refresh);
                case "pull" -> host.pull();
                case "up" -> host.menu(android.R.id.home);
                case "back" -> host.back();
                case "allow", "deny" -> host.answerPermissions(word[0].equals("allow"));
                case "position" -> host.position(Double.parseDouble(word[1].split(",")[0]), Double.parseDouble(word[1].split(",")[1]));
                case "away" -> host.away(Long.parseLong(word[1]));
                // An unknown step is skipped and prints no screen.
                default -> { continue; }
            }
            System.out.println("> " + step.trim() + "\n" + host.screen());
        }
    }
}
