package com.elvavia.approved.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elvavia.approved.R;
import com.elvavia.approved.fragments.HomeFragment;
import com.elvavia.approved.fragments.SettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The signed-in screen: HomeFragment (the drug list) and SettingsFragment behind a bottom
 * navigation. Home is shown first. The one HomeFragment is only detached while Settings shows: it
 * keeps its printer and queue bar, and gets a new view when Home is shown again.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The one Home instance, detached and reattached across tab switches. After recreation it is
     * the fragment found under the "home" tag.
     */
    private HomeFragment home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fragments = getSupportFragmentManager();
        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        // The listener reads home only on a tap, and any tap comes after home is set below.
        bottomNav.setOnItemSelectedListener(item -> {
            Fragment settings = fragments.findFragmentByTag("settings");
            // The null checks make reselecting a tab do nothing, so Settings is never added twice
            // and Home is never attached twice.
            if (item.getItemId() == R.id.setting && settings == null) {
                fragments.beginTransaction().detach(home).add(R.id.container, new SettingsFragment(), "settings").commit();
            } else if (item.getItemId() != R.id.setting && settings != null) {
                fragments.beginTransaction().remove(settings).attach(home).commit();
            }
            return true;
        });
        // A recreated activity gets its fragments back from the FragmentManager.
        home = (HomeFragment) fragments.findFragmentByTag("home");
        if (home == null) {
            home = HomeFragment.newInstance();
            // Runs only on a first start, since a recreated activity already holds the fragment.
            fragments.beginTransaction().add(R.id.container, home, "home").commit();
        }
    }
}
