/*
 * Shows the stored note pictures one per page in a horizontal, snapping RecyclerView, with share
 * and delete actions on the visible picture. A CursorLoader queries Picture rows not flagged
 * localDeleted, ordered by creation time, and hands the cursor to NoteImageAdapter. The position
 * field is shared state: it is seeded from the intent or saved state, updated on every scroll,
 * adjusted on delete, and used to choose which row to share or delete and where to scroll after
 * each load. Deleting only sets the flag and notifies the URI, so the loader reloads without that
 * row.
 */
package com.ixrevio.android.noteimages;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.Constants;
import com.ixrevio.android.R;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.widget.DipToPixelConverter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ortiz.touch.TouchImageView;

/**
 * Launched with KEY_PICTURE_POSITION as the starting page; after a successful delete it returns
 * ACTIVITY_RESULT_CODE_UPDATE_REQUIRED to its caller.
 */
public class NoteImageActivity extends AppCompatActivity
  implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * The same key is used for the launching intent extra and for saved instance state.
   */
  public static final String KEY_PICTURE_POSITION = "picturePosition";

  private int position = 0;
  private Context mActivityContext;
  private RecyclerView mRecyclerView;
  private NoteImageAdapter mAdapter;
  private LinearLayoutManager mLayoutManager;
  private Toolbar mTopToolbar;
  private Toolbar mActionToolbar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivityContext = this;
    setContentView(R.layout.activity_note_image);
    setUpViews();

    // The intent extra is read first and the saved state second, so after recreation the page the
    // user was on wins over the launch position.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      position = extras.getInt(KEY_PICTURE_POSITION, 0);
    }
    if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PICTURE_POSITION)) {
      position = savedInstanceState.getInt(KEY_PICTURE_POSITION, position);
    }

    // initLoader can deliver an already loaded cursor right away, and onLoadFinished scrolls to
    // position, so position must be set first.
    getLoaderManager().initLoader(Constants.LOADER_DISPLAY_PICTURE, null, this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt(KEY_PICTURE_POSITION, position);
    super.onSaveInstanceState(outState);
  }

  /**
   * False while the toolbars are visible; image taps flip it.
   */
  private boolean hideTopAndBottomBars = false;

  private void setUpViews() {
    // LAYOUT_FULLSCREEN lets content draw under the status bar; the inset listener below pushes
    // the toolbar back below it.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    setUpToolbar();
    setUpRecyclerView();
    setUpActionButtons();
  }

  private void setUpToolbar() {
    mTopToolbar = findViewById(R.id.toolbar_note_image);
    ViewCompat.setOnApplyWindowInsetsListener(mTopToolbar, new OnApplyWindowInsetsListener() {
      @Override
      public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The status bar height becomes the toolbar's top margin; this cast requires the parent
        // layout to supply margin layout params.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.topMargin = insets.getSystemWindowInsetTop();
        return insets.consumeSystemWindowInsets();
      }
    });

    mTopToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    ViewCompat.setElevation(mTopToolbar, DipToPixelConverter.convertDipToPixel(this, 4));
  }

  private void setUpRecyclerView() {
    mRecyclerView = findViewById(R.id.recyclerview_note_images);
    mActionToolbar = findViewById(R.id.toolbar_note_image_actions);
    ViewCompat.setElevation(mActionToolbar, DipToPixelConverter.convertDipToPixel(this, 4));

    mAdapter = new NoteImageAdapter();
    // The snap helper settles every swipe on exactly one full picture, so the first visible item
    // is the current one.
    PagerSnapHelper snapHelper = new PagerSnapHelper();
    snapHelper.attachToRecyclerView(mRecyclerView);
    mRecyclerView.setAdapter(mAdapter);
    mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    mRecyclerView.setLayoutManager(mLayoutManager);
    mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Returns -1 when nothing is shown; getCursorAtPosition(-1) then yields null, so share and
        // delete do nothing.
        position = mLayoutManager.findFirstVisibleItemPosition();
      }
    });
  }

  private void setUpActionButtons() {
    ImageButton shareImageButton = findViewById(R.id.button_share_note_image);
    shareImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A null cursor means there is no picture at position, so the tap is ignored.
        Cursor cursor = mAdapter.getCursorAtPosition(position);
        if (cursor != null) {
          String filePath = cursor.getString(cursor.getColumnIndex("_data"));
          Intent share = new Intent(Intent.ACTION_SEND);
          share.setType("image/*");
          share.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
          startActivity(Intent.createChooser(share, getString(R.string.chooser_share_image)));
        }
      }
    });
    ImageButton deleteImageButton = findViewById(R.id.button_delete_note_image);
    deleteImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        deleteNoteImage();
      }
    });
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Rows flagged localDeleted are excluded, and ascending creation order fixes which picture
    // sits at each page index.
    String[] projection = {"_id", "_data"};
    final Uri dropUri = ELabContract.Picture.getContentUri();
    return new CursorLoader(this, dropUri, projection, "localDeleted" + "=0", null,
      "created" + " asc");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // After a delete reload, position already points to the picture that takes the deleted one's
    // place.
    mAdapter.swapCursor(cursor);
    mLayoutManager.smoothScrollToPosition(mRecyclerView, null, position);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Dropping the cursor makes getItemCount return 0, so no stale rows are bound.
    mAdapter.swapCursor(null);
  }

  /**
   * Soft-deletes the visible picture by setting localDeleted to 1 instead of removing the row.
   */
  private void deleteNoteImage() {
    Cursor cursor = mAdapter.getCursorAtPosition(position);
    if (cursor != null) {
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      ContentResolver cr = getContentResolver();
      ContentValues cv = new ContentValues();
      cv.put("localDeleted", 1);
      String select = "_id" + " = " + id;
      Uri uri = ELabContract.Picture.getContentUri();
      // Only an update of exactly one row counts; otherwise nothing changes on screen.
      int result = cr.update(uri, cv, select, null);
      if (result == 1) {
        setResult(Constants.ACTIVITY_RESULT_CODE_UPDATE_REQUIRED);
        // The count still includes the flagged row, so 1 means the last picture was deleted and
        // the screen closes.
        if (cursor.getCount() == 1) {
          finish();
        } else {
          // The next picture shifts into this position once the flagged row drops out. Only after
          // the last picture does the previous one take its place.
          if (position + 1 >= cursor.getCount()) {
            // With 3 pictures, deleting index 2 gives 2 + 1 >= 3, so position becomes 1; deleting
            // index 0 keeps position 0.
            position--;
          }
          // The CursorLoader observes this URI, so the notification makes it reload and call
          // onLoadFinished with the filtered cursor.
          cr.notifyChange(uri, null);
          mAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Binds rows of the loader's cursor to pages. The cursor is one shared object moved to a row on
   * each access, so a value must be read right after moving to its row.
   */
  private class NoteImageAdapter extends RecyclerView.Adapter<NoteImageViewHolder> {
    private Cursor cursor = null;

    @Override
    public NoteImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(mActivityContext)
        .inflate(R.layout.item_picture, parent, false);
      return new NoteImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NoteImageViewHolder holder, int position) {
      // Rows the cursor cannot move to are left unbound.
      if (cursor != null && cursor.moveToPosition(position)) {
        holder.imageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            // When the bars are hidden, a tap restores them with layout-only fullscreen;
            // otherwise, it hides them and uses FULLSCREEN to hide the status bar too. INVISIBLE
            // keeps their layout space.
            if (hideTopAndBottomBars) {
              uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
              mTopToolbar.setVisibility(View.VISIBLE);
              mActionToolbar.setVisibility(View.VISIBLE);
            } else {
              mTopToolbar.setVisibility(View.INVISIBLE);
              mActionToolbar.setVisibility(View.INVISIBLE);
            }
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            hideTopAndBottomBars = !hideTopAndBottomBars;
          }
        });
        // Read right after moveToPosition because getCursorAtPosition moves the same cursor.
        String imagePath = cursor.getString(cursor.getColumnIndex("_data"));
        // RGB_565 uses 2 bytes per pixel instead of 4, EXACTLY scales to the view size, EXIF
        // orientation is applied, and images fade in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
          .resetViewBeforeLoading(true)
          .cacheInMemory(true)
          .cacheOnDisk(true)
          .bitmapConfig(Bitmap.Config.RGB_565)
          .imageScaleType(ImageScaleType.EXACTLY)
          .considerExifParams(true)
          .displayer(new FadeInBitmapDisplayer(300))
          .build();
        ImageLoader.getInstance().displayImage(imagePath, holder.imageView, options, new SimpleImageLoadingListener() {
          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The spinner is hidden only on a successful load.
            holder.progressBar.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
          }
        });
      }
    }

    @Override
    public int getItemCount() {
      return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Returns the shared cursor moved to the row, not a copy, or null when there is no cursor or
     * the row is out of range.
     */
    Cursor getCursorAtPosition(int position) {
      if (cursor != null && cursor.moveToPosition(position)) {
        return cursor;
      }
      return null;
    }

    void swapCursor(Cursor newVal) {
      // Passing the same cursor again skips a needless full refresh.
      if (cursor == newVal) {
        return;
      } else {
        cursor = newVal;
        notifyDataSetChanged();
      }
    }
  }

  private class NoteImageViewHolder extends RecyclerView.ViewHolder {
    TouchImageView imageView;
    ProgressBar progressBar;

    NoteImageViewHolder(View itemView) {
      super(itemView);

      imageView = itemView.findViewById(R.id.imgView);
      imageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
        @Override
        public void onMove() {
          // While the picture is zoomed, the layout is frozen so dragging pans the image instead
          // of paging; the next move at normal zoom unfreezes it.
          mRecyclerView.setLayoutFrozen(imageView.isZoomed());
        }
      });
      progressBar = itemView.findViewById(R.id.progressBar);
    }
  }
}
