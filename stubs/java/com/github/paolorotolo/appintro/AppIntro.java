// Stand-in for com.github.paolorotolo.appintro.AppIntro (the intro slider library: only support-library builds are
// served, which can't host androidx fragments). An androidx AppCompatActivity with a pager of the added slides and
// a bar of skip / page dots / next or done, with the members IntroActivity calls and the callbacks it overrides.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixrevio.android.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    protected ViewPager pager;

    private final List<Fragment> slides = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private Button skipButton, nextButton, doneButton;
    private LinearLayout indicator;
    private boolean skipShown = true;
    private boolean progressButtonEnabled = true;
    private int selectedDotColor = Color.WHITE;
    private int unselectedDotColor = Color.GRAY;
    private int shownPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appintro_layout);
        pager = findViewById(R.id.appintro_pager);
        skipButton = findViewById(R.id.appintro_skip);
        nextButton = findViewById(R.id.appintro_next);
        doneButton = findViewById(R.id.appintro_done);
        indicator = findViewById(R.id.appintro_indicator);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // after a recreation the pager shows the fragment the FragmentManager restored, not the new one
                Fragment shown = (Fragment) super.instantiateItem(container, position);
                slides.set(position, shown);
                return shown;
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment old = shownPosition < slides.size() ? slides.get(shownPosition) : null;
                shownPosition = position;
                updateBar();
                onSlideChanged(old, slides.get(position));
            }
        });
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        doneButton.setOnClickListener(v -> {
            // done leaves the last slide: the activity hears of it as of any other slide left
            onSlideChanged(currentSlide(), null);
            onDonePressed(currentSlide());
        });
        updateBar();
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateBar();
    }

    public void showSkipButton(boolean show) {
        skipShown = show;
        updateBar();
    }

    /** Shows the next button, and the done button on the last slide. */
    public void setProgressButtonEnabled(boolean enabled) {
        progressButtonEnabled = enabled;
        updateBar();
    }

    public void setColorSkipButton(int color) {
        skipButton.setTextColor(color);
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    public void setNextArrowColor(int color) {
        nextButton.setTextColor(color);
    }

    public void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    public void setIndicatorColor(int selectedColor, int unselectedColor) {
        selectedDotColor = selectedColor;
        unselectedDotColor = unselectedColor;
        updateBar();
    }

    /** The skip button was pressed on this slide. */
    public void onSkipPressed(Fragment currentFragment) {
    }

    /** The done button was pressed on this (the last) slide. */
    public void onDonePressed(Fragment currentFragment) {
    }

    /** The pager moved from oldFragment's slide to newFragment's; newFragment is null when done leaves the last. */
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    private Fragment currentSlide() {
        int position = pager.getCurrentItem();
        return position < slides.size() ? slides.get(position) : null;
    }

    private void updateBar() {
        if (pager == null) return;
        int position = pager.getCurrentItem();
        boolean last = position >= slides.size() - 1;
        skipButton.setVisibility(skipShown ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);

        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        indicator.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            View dot = new View(this);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == position ? selectedDotColor : unselectedDotColor);
            dot.setBackground(shape);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            indicator.addView(dot, lp);
        }
    }
}
