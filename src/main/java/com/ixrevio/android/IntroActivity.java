/*
 * Builds the first-run intro slider on the AppIntro library and records which slides the user has
 * seen in the "pref_onboarding" shared preferences. onCreate adds a slide list that depends on the
 * isElabInventory boolean resource: six topic slides in one build and three in the other, each
 * list ending with the notifications slide. onPostCreate then moves the pager to the first slide
 * whose "saw" flag is still false. onSlideChanged sets the flag of each slide the user leaves, and
 * Skip sets every flag at once. The slide order in onCreate and the indexes in skipViewedSlides
 * must stay in step.
 */
package com.ixrevio.android;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixrevio.android.IntroSlideFragment.IntroSlideType;
import com.github.paolorotolo.appintro.AppIntro;

/**
 * This activity implements the intro slider and takes care of managing the skip/done buttons
 * at the bottom
 */
public class IntroActivity extends AppIntro {

    /**
     * Opened in onCreate before any other method uses it. onSlideChanged and onSkipPressed write
     * to it, while skipViewedSlides only reads it.
     */
    SharedPreferences mOnboardingPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOnboardingPreferences = getSharedPreferences("pref_onboarding", MODE_PRIVATE);

        // A slide's position follows the order of the addSlide calls. Here WELCOME is 0,
        // EXPERIMENTS 1, INVENTORY 2, SCAN 3, PROTOCOLS 4, NOTES 5 and NOTIFICATIONS 6. The other
        // branch gives WELCOME 0, INVENTORY 1, SCAN 2 and NOTIFICATIONS 3.
        if (!getResources().getBoolean(R.bool.isElabInventory)) {

            // Add slides
            addSlide(IntroSlideFragment.newInstance(R.layout.into_slide_welcome_journal, IntroSlideType.WELCOME));
            addSlide(IntroSlideFragment.newInstance(R.layout.intro_slide_experiments, IntroSlideType.EXPERIMENTS));
            addSlide(IntroSlideFragment.newInstance(R.layout.intro_slide_inventory, IntroSlideType.INVENTORY));
            addSlide(IntroSlideFragment.newInstance(R.layout.intro_slide_scan, IntroSlideType.SCAN));
            addSlide(IntroSlideFragment.newInstance(R.layout.intro_slide_protocols, IntroSlideType.PROTOCOLS));
            addSlide(IntroSlideFragment.newInstance(R.layout.intro_slide_notes, IntroSlideType.NOTES));

        } else {

            // Add slides
            addSlide(IntroSlideFragment.newInstance(R.layout.into_slide_welcome_inventory, IntroSlideType.WELCOME));
            addSlide(IntroSlideFragment.newInstance(R.layout.intro_slide_inventory, IntroSlideType.INVENTORY));
            addSlide(IntroSlideFragment.newInstance(R.layout.intro_slide_scan, IntroSlideType.SCAN));
        }

        // Add notifications slide
        addSlide(IntroSlideFragment.newInstance(R.layout.intro_slide_notifications, IntroSlideType.NOTIFICATIONS));

        // Show skip button
        showSkipButton(true);

        // Instantiate color of skip button
        setColorSkipButton(ContextCompat.getColor(this, R.color.app_color_accent));

        // Set custom skip text
        setSkipText(getResources().getString(R.string.button_text_skip_intro));

        // Show the next/done button
        setProgressButtonEnabled(true);

        // set arrow color
        setNextArrowColor(ContextCompat.getColor(this, R.color.app_color_accent));

        // set done color
        setColorDoneText(ContextCompat.getColor(this, R.color.app_color_accent));

        // set selected/unselected indicator (bullet point) color
        setIndicatorColor(ContextCompat.getColor(this, R.color.app_color_accent),
                ContextCompat.getColor(this, android.R.color.darker_gray));
    }

    /**
     * Runs after onCreate has added every slide, so the pager already holds every position
     * skipViewedSlides may jump to.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        skipViewedSlides();
    }

    /**
     * This method checks which slides user has already viewed and sets the current slide
     * to the next un-viewed slide
     */
    private void skipViewedSlides() {

        // Flags are checked in slide order and the first unseen one wins. For example, if welcome
        // and inventory are seen but scan is not, the pager goes to position 2. When every flag is
        // true no call is made and the pager stays where it is.
        if (getResources().getBoolean(R.bool.isElabInventory)) {

            if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_welcome", false))
                pager.setCurrentItem(0);
            else if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_inventory", false))
                pager.setCurrentItem(1);
            else if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_scan", false))
                pager.setCurrentItem(2);
            else if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_notifications", false))
                pager.setCurrentItem(3);

        } else {

            // Same walk for the six-topic build. For example, if only welcome is seen, the pager
            // goes to position 1, the experiments slide, whose flag key is
            // "pref_onboarding_saw_edit_experiments".
            if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_welcome", false))
                pager.setCurrentItem(0);
            else if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_edit_experiments", false))
                pager.setCurrentItem(1);
            else if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_inventory", false))
                pager.setCurrentItem(2);
            else if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_scan", false))
                pager.setCurrentItem(3);
            else if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_protocols", false))
                pager.setCurrentItem(4);
            else if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_notes", false))
                pager.setCurrentItem(5);
            else if (!mOnboardingPreferences.getBoolean("pref_onboarding_saw_notifications", false))
                pager.setCurrentItem(6);
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        // All seven flags are written whichever slide list was built, so in the three-slide build
        // the experiments, protocols and notes keys also become true.
        SharedPreferences.Editor editor = mOnboardingPreferences.edit();

            // mark all slides as viewed
            editor.putBoolean("pref_onboarding_saw_welcome", true);
            editor.putBoolean("pref_onboarding_saw_edit_experiments", true);
            editor.putBoolean("pref_onboarding_saw_inventory", true);
            editor.putBoolean("pref_onboarding_saw_scan", true);
            editor.putBoolean("pref_onboarding_saw_protocols", true);
            editor.putBoolean("pref_onboarding_saw_notes", true);
            editor.putBoolean("pref_onboarding_saw_notifications", true);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // finish right after it does not wait on storage.
        editor.apply();

        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Done only closes the activity. Flags were set in onSlideChanged as each slide was left,
        // so nothing here marks the slide showing when Done is pressed.
        super.onDonePressed(currentFragment);

        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        // user moved to another slide. Mark the slide he previously viewed as viewed.
        SharedPreferences.Editor editor = mOnboardingPreferences.edit();

        // Only IntroSlideFragment pages carry a type. instanceof is false for null or for any
        // other fragment, and nothing is written in that case.
        if (oldFragment instanceof IntroSlideFragment) {
            IntroSlideFragment introSlideFragment = (IntroSlideFragment) oldFragment;

            // The type is null when the fragment was built without arguments, because its onCreate
            // then leaves the field unset.
            if (introSlideFragment.introSlideType != null) {

                // Each type maps to exactly one key. EXPERIMENTS writes
                // "pref_onboarding_saw_edit_experiments", the same key that skipViewedSlides and
                // onSkipPressed use.
                switch (introSlideFragment.introSlideType) {

                    case WELCOME: editor.putBoolean("pref_onboarding_saw_welcome", true); break;
                    case EXPERIMENTS: editor.putBoolean("pref_onboarding_saw_edit_experiments", true); break;
                    case INVENTORY: editor.putBoolean("pref_onboarding_saw_inventory", true); break;
                    case SCAN: editor.putBoolean("pref_onboarding_saw_scan", true); break;
                    case PROTOCOLS: editor.putBoolean("pref_onboarding_saw_protocols", true); break;
                    case NOTES: editor.putBoolean("pref_onboarding_saw_notes", true); break;
                    case NOTIFICATIONS: editor.putBoolean("pref_onboarding_saw_notifications", true); break;
                }

                // The editor is applied only when a type was found, so a non-slide fragment
                // changes no flags.
                editor.apply();
            }
        }
    }
}
