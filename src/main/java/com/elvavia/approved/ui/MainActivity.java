package com.elvavia.approved.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.elvavia.approved.R;
import com.elvavia.approved.fragments.HomeFragment;
import com.elvavia.approved.fragments.SettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The signed-in screen: HomeFragment (the drug list) and SettingsFragment behind a bottom
 * navigation. Home is shown first.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            showFragment(item.getItemId() == R.id.setting ? new SettingsFragment() : HomeFragment.newInstance());
            return true;
        });
        // A recreated activity gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            showFragment(HomeFragment.newInstance());
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
