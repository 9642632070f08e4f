/*
 * Builds the home screen: a toolbar and a ViewPager with three tabs (recent, nearby and search).
 * SectionsPagerAdapter supplies each page's fragment and title, and TabLayout mirrors the pages.
 */
package nl.selretra.ovnl;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/*
 * MainActivity
 *
 * Main menu. Sets up viewpager with enabled components
 *
 */

public class MainActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Attach the toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Init the swiper
    SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
    viewPager.setAdapter(pagerAdapter);

    // Get the tabbar
    TabLayout tabs = (TabLayout) findViewById(R.id.slidingTabs);
    // setupWithViewPager creates one tab per page and takes the labels from getPageTitle, so it
    // runs after the adapter is set.
    tabs.setupWithViewPager(viewPager);
  }

  public class SectionsPagerAdapter extends FragmentPagerAdapter {

    SectionsPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public int getCount() {
      // Must match the switches below. Positions 0 and 1 are named, and every other position, here
      // only 2, falls to the search page.
      return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      switch (position) {
        case 0:
          return getString(R.string.recent);
        case 1:
          return getString(R.string.nearby);
        default:
          return getString(R.string.search);
      }
    }

    @Override
    public Fragment getItem(int position) {
      // FragmentPagerAdapter calls this only when the fragment manager does not already hold a
      // fragment for that position.
      switch (position) {
        case 0:
          return new RecentFragment();
        case 1:
          return new NearbyFragment();
        default:
          return new SearchFragment();
      }
    }
  }
}
