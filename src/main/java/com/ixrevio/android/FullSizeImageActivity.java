package com.ixrevio.android;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ortiz.touch.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * An activity that displays a full size image.
 * This activity listens to the intent extra {@link Constants#BUNDLE_KEY_FULLSIZE_IMAGE_URI} which contains the Uri of
 * a file that has to be displayed.
 */
public class FullSizeImageActivity extends AppCompatActivity {

    private final static String TAG = "FullSizeImageActivity";
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_size_image);

        final FrameLayout frameLayout = findViewById(R.id.framelayout_fullsize_image);
        mProgressBar = findViewById(R.id.progressBar);

        // The extra defaults to false, so callers that do not set it keep the layout background.
        if(getIntent().getBooleanExtra(Constants.BUNDLE_KEY_FULLSIZE_IMAGE_WHITE_BACKGROUND, false)){
            // Change to white background
            frameLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        }

        final TouchImageView imgView = findViewById(R.id.touchImageView_full_size_image);
        String displayImageUri = getIntent().getStringExtra(Constants.BUNDLE_KEY_FULLSIZE_IMAGE_URI);

        // For a null or empty extra no load is started, and the activity stays open with no image
        // and no message.
        if(displayImageUri != null && !displayImageUri.isEmpty()){
            if(!displayImageUri.startsWith("file://") &&
                    !displayImageUri.startsWith("content://") &&
                    !displayImageUri.startsWith("http://") &&
                    !displayImageUri.startsWith("https://")){

                // Only called for non-Uri Strings
                displayImageUri = "file://" + displayImageUri;
            }
            // The bar is shown before the request and hidden in both callbacks, so it is visible
            // only while loading.
            mProgressBar.setVisibility(View.VISIBLE);

            Picasso.get()
                    .load(displayImageUri)
                    .into(imgView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Image completed
                            mProgressBar.setVisibility(View.GONE);
                            // The image view is made visible only after a successful load.
                            imgView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // Error
                            mProgressBar.setVisibility(View.GONE);
                            Log.e(TAG, "Error occurred while loading image", e);
                            // A failed load closes the activity instead of leaving an empty
                            // screen.
                            showError();
                        }
                    });
        }

    }

    /**
     * Called when an error has occurred while displaying the image.
     * This method displays a toast that indicates that an error has occurred  and closes the activity.
     */
    private void showError(){
        Resources resources = getResources();
        Toast.makeText(this, resources.getString(R.string.toast_error_image_display_error), Toast.LENGTH_SHORT).show();
        // The toast is shown before finishing. It is not bound to this window, so it stays visible
        // after the activity closes.
        finishActivity();
    }

    /**
     * Finishes this activity and plays the closing animation.
     * This method sets the current activity finished and overrides the animations of the previous activity.
     */
    private void finishActivity(){
        finish();
        // Must come right after finish() so this transition replaces the default one for this
        // close.
        overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
    }

    @Override
    public void onBackPressed() {
        // The default handling is skipped so that back uses the same slide-out animation as the
        // error path.
        finishActivity();
    }
}
