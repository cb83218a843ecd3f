/*
 * Shows one intro slide. newInstance stores a layout resource id and an IntroSlideType in the
 * fragment arguments, and onCreate reads them back. onCreateView inflates that layout, turns its
 * title and description white and tints its image with the accent color. IntroActivity reads the
 * package-private introSlideType to know which onboarding flag to set when the slide is left.
 */
package com.ixrevio.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

public class IntroSlideFragment extends Fragment {
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private static final String ARG_INTRO_SLIDE_TYPE = "introSlideType";

    private int layoutResId;
    IntroSlideType introSlideType;
    private Context mCtx;

    public IntroSlideFragment() {
    }

    /**
     * Passing the values through the arguments Bundle rather than a constructor lets the framework
     * rebuild the fragment with the same layout and type. When it recreates a fragment, it calls
     * the empty constructor and restores the arguments.
     */
    static IntroSlideFragment newInstance(int layoutResId, IntroSlideType introSlideType) {
        IntroSlideFragment sampleSlide = new IntroSlideFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        args.putSerializable(ARG_INTRO_SLIDE_TYPE, introSlideType);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout id is read only when both keys are present; otherwise layoutResId stays 0.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID) && getArguments().containsKey(ARG_INTRO_SLIDE_TYPE)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }

        if (getArguments() != null)
            introSlideType = (IntroSlideType) getArguments().getSerializable(ARG_INTRO_SLIDE_TYPE);

        mCtx = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is expected to contain the title, description and image ids looked
        // up below.
        View view = inflater.inflate(layoutResId, container, false);

        // set title and description color to white
        TextView title = (TextView) view.findViewById(R.id.textview_intro_slide_title);
        title.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        TextView description = (TextView) view.findViewById(R.id.textview_intro_slide_description);
        description.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        // update image color to ensure the color matches theme
        ImageView image = (ImageView) view.findViewById(R.id.imageview_intro_slide_image);
        Drawable itemImage = image.getDrawable();
        // mutate gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource, such as the image on another slide.
        Drawable mutableItemImage = itemImage.mutate();
        DrawableCompat.setTint(mutableItemImage, ContextCompat.getColor(mCtx, R.color.app_color_accent));
        image.setImageDrawable(mutableItemImage);

        return view;
    }

    /**
     * Java enums are Serializable, which is what lets newInstance put the type into the Bundle
     * with putSerializable.
     */
    enum IntroSlideType {
        WELCOME, SCAN, INVENTORY, EXPERIMENTS, PROTOCOLS, NOTES, NOTIFICATIONS
    }

}
