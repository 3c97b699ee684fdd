/*
 * Reads the guide texts once per adapter from a string array resource and builds a fresh Page per
 * position. The text is passed through arguments under the key text, so it survives recreation.
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The guide pages, one text each from the resource array guides_pages.
 */
public class GuidesPagerAdapter extends FragmentPagerAdapter {

    /**
     * The page count is this array's length, so getItem positions run from 0 to length minus one.
     */
    private final String[] pages = TaxophoneApplication.instance().getResources().getStringArray(R.array.guides_pages);

    public GuidesPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putString("text", pages[position]);
        Fragment page = new Page();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    /**
     * Public and static so the fragment system can recreate it with the no-argument constructor.
     */
    public static class Page extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            text.setGravity(Gravity.CENTER);
            text.setPadding(48, 48, 48, 48);
            text.setText(getArguments().getString("text"));
            return text;
        }
    }
}
