/*
 * Creates or edits a rich-text note and saves it as HTML through the ELabContract content
 * provider. If a note id is passed in, a CursorLoader reads the stored HTML and the editor shows
 * it as styled spans. The bold, italic, underline and strikethrough toggles work in two ways. With
 * a selection, a click restyles that range. At a bare caret, a click sets the style for text typed
 * next, which afterTextChanged then applies from styleStart up to the cursor. onSelectionChanged
 * keeps the toggles and styleStart in step with the caret. Saving inserts or updates the Note and
 * NoteText rows, logs a RecentAction and requests a notes sync.
 */
package com.ixrevio.android;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.enums.ElabSyncRequest;
import com.ixrevio.android.inventory.model.RecentAction;
import com.ixrevio.android.widget.ELabEditText;
import com.ixrevio.android.widget.NoteEditText;

import org.joda.time.DateTime;

public class NoteEditActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ELabEditText.OnSelectionChangedListener, TextWatcher {

    /**
     * Key used both for the launching intent's extra and for the saved instance state.
     */
    public static final String KEY_NOTE_ID = "noteID";

    private NoteEditText editText;
    private ToggleButton boldBtn, italicBtn, strikeThroughBtn, underlineBtn;
    /**
     * A value of -1 means a new note. storeNote replaces it with the id of the inserted row.
     */
    private long noteID = -1;

    /**
     * Plain text of the note as loaded, which discardNoteOrCancel compares against to decide
     * whether to ask before leaving. It stays empty for a new note.
     */
    private String oldText = "";
    /**
     * styleStart is where the range styled by typing begins; selection changes and toggle clicks
     * reset it. lastPosition is the caret offset at the last handled edit, so a repeated callback
     * at the same offset is ignored.
     */
    private int styleStart = 0, lastPosition = -1;
    /**
     * Set in beforeTextChanged when an edit inserts no characters, so afterTextChanged skips
     * styling deletions.
     */
    private boolean isBackspace = false;

    private View.OnClickListener formatBarToggleButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int v_id = v.getId();
            ToggleButton btn = (ToggleButton) v;

            Spannable str = editText.getText();
            if(str == null){
                return;
            }

            int s = editText.getSelectionStart();
            // styleStart takes the raw selection start before the swap below, because typed text
            // starts from there.
            styleStart = s;
            int e = editText.getSelectionEnd();

            // Orders the bounds so that s <= e even when the selection was dragged backwards.
            if(s > e){
                int temp = e;
                e = s;
                s = temp;
            }

            // Bold and italic share StyleSpan, so the loop below must also check the span's style
            // against the button.
            Class<?> spanClass = null;
            if(v_id == R.id.boldBtn || v_id == R.id.italicBtn){
                // for bold and italic we just search the styles
                spanClass = StyleSpan.class;
            }else if(v_id == R.id.underlineBtn){
                spanClass = UnderlineSpan.class;
            }else if(v_id == R.id.strikeThroughBtn){
                spanClass = StrikethroughSpan.class;
            }

            if(spanClass == null){
                return;
            }

            boolean wasSelection = e > s;

            // check if we have a span of the same type already and remove it or adapt it
            Object spanToAdapt = null;
            // Only the first matching span is handled; at a bare caret, getSpans(s, s) returns
            // spans touching that offset.
            for(Object span : str.getSpans(s, e, spanClass)){
                if ((str.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                    // Don't touch these, they are interface internal
                    continue;
                }
                if(span instanceof StyleSpan){
                    // a bold or italic span only matches its own button
                    if(((StyleSpan) span).getStyle() == Typeface.BOLD && v_id != R.id.boldBtn){
                        continue;
                    }
                    if(((StyleSpan) span).getStyle() == Typeface.ITALIC && v_id != R.id.italicBtn){
                        continue;
                    }
                }
                spanToAdapt = span;
                break;
            }

            boolean reapplyStyle = true;
            // A ToggleButton has already flipped its checked state when onClick runs, so a button
            // that is not checked means the user just turned that style off.
            if(spanToAdapt != null && !btn.isChecked()){
                // span needs to be removed or adapted
                if(wasSelection){
                    reapplyStyle = false;
                    str.removeSpan(spanToAdapt);
                }else{
                    // we have to save the coordinates and remove the style, reapply, we can't
                    // adapt it
                    s = str.getSpanStart(spanToAdapt);
                    e = str.getSpanEnd(spanToAdapt);
                    str.removeSpan(spanToAdapt);
                }
            }

            // A bare caret with a newly checked button adds nothing here; afterTextChanged styles
            // what is typed next. If the button is checked and a span already exists, a second
            // span is laid over s..e.
            if(reapplyStyle && e > s){
                // we have to use new spans depending on span class and button
                if(v_id == R.id.boldBtn){
                    str.setSpan(new StyleSpan(Typeface.BOLD), s, e,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else if(v_id == R.id.italicBtn){
                    str.setSpan(new StyleSpan(Typeface.ITALIC), s, e,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else{
                    try {
                        // UnderlineSpan and StrikethroughSpan are built through their no-argument
                        // constructors. If reflection fails, the error is logged and the text
                        // stays unstyled.
                        str.setSpan(spanClass.newInstance(), s, e,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception exc) {
                        Log.e(getClass().getName(), "Could not format text", exc);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle intentExtras = getIntent().getExtras();
        if(intentExtras != null){
            noteID = intentExtras.getLong(KEY_NOTE_ID, noteID);
        }
        // A saved id wins over the intent extra when the activity is recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_NOTE_ID)) {
            noteID = savedInstanceState.getLong(KEY_NOTE_ID, noteID);
        }

        setContentView(R.layout.activity_note_edit);

        editText = (NoteEditText) findViewById(R.id.noteText);
        boldBtn = (ToggleButton) findViewById(R.id.boldBtn);
        italicBtn = (ToggleButton) findViewById(R.id.italicBtn);
        underlineBtn = (ToggleButton) findViewById(R.id.underlineBtn);
        strikeThroughBtn = (ToggleButton) findViewById(R.id.strikeThroughBtn);
        editText.setOnSelectionChangedListener(this);
        editText.addTextChangedListener(this);
        boldBtn.setOnClickListener(formatBarToggleButtonClickListener);
        italicBtn.setOnClickListener(formatBarToggleButtonClickListener);
        underlineBtn.setOnClickListener(formatBarToggleButtonClickListener);
        strikeThroughBtn.setOnClickListener(formatBarToggleButtonClickListener);

        ImageButton backBtn = (ImageButton) findViewById(R.id.picture_list_back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discardNoteOrCancel();
            }
        });

        Button saveBtn = (Button) findViewById(R.id.button_save_note);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both paths close the editor. storeNote returns false only for blank text, which
                // writes nothing and reports RESULT_CANCELED.
                if(storeNote()){
                    setResult(Activity.RESULT_OK);
                    finish();
                    overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);

                } else {
                    // an empty note is not stored
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
                }
            }
        });

        // Only existing notes are loaded, so a new note starts with an empty editor.
        if(noteID >= 0){
            // start loading the note if the id is valid
            getLoaderManager().initLoader(Constants.LOADER_NOTE_EDIT, null, this);
        }
    }

    @Override
    public void onBackPressed() {
        discardNoteOrCancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note_edit, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(KEY_NOTE_ID, noteID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Asks for the contents column of the NoteText rows that belong to this note;
        // onLoadFinished reads only the first row.
        String[] projection = {"contents"};
        String selection = "noteID=?";
        String[] selectionArgs = {Long.toString(noteID)};
        return new CursorLoader(this, ELabContract.NoteText.getContentUri(), projection,
                selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A missing or empty result shows a toast and closes the editor without a result being
        // set.
        if(data == null || !data.moveToFirst()){
            // the note could not be found
            Toast.makeText(this,
                    getResources().getString(R.string.dialog_message_note_not_found),
                    Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        int columnIndex = data.getColumnIndex("contents");
        // The stored HTML becomes spans for the editor. oldText keeps only the plain text, and the
        // caret is moved to the end of the note.
        Spanned spanned = Html.fromHtml(data.getString(columnIndex));
        editText.setText(spanned);
        oldText = spanned.toString();
        if(spanned.length() > 0){
            editText.setSelection(spanned.length());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // we don't have to bother
    }

    private boolean storeNote(){
        ContentResolver contentResolver = getContentResolver();

        Editable spannable = editText.getText();

        // Get rid of all composition spans before using Html.toHtml().
        BaseInputConnection.removeComposingSpans(spannable);

        String spannableHTML = Html.toHtml(spannable);
        long now = System.currentTimeMillis();

        String rawText = editText.getText().toString();
        // Whitespace-only text is not stored; the HTML computed above is dropped.
        if(rawText.trim().isEmpty()){
            return false;
        }

        if (noteID < 0) {
            // we have to create a new one
            String title = "";
            // The title is the first line that is non-empty after trimming, cut with an ellipsis
            // to fit 120 pixels as measured by a default TextPaint. For example, "\n  Buffer prep
            // \nstep 1" gives "Buffer prep" if it fits.
            String[] lines = rawText.split("\n");
            if(lines.length > 0){
                for(String line : lines){
                    line = line.trim();
                    if (line.length() > 0) {
                        // the title is the first non-empty line
                        float maxWidth = 120.0F;
                        title = TextUtils.ellipsize(line, new TextPaint(), maxWidth, TextUtils.TruncateAt.END).toString();
                        break;
                    }
                }
            }

            ContentValues note = new ContentValues();

            note.put("title", title);
            note.put("created", now);
            note.put("lastUpdate", now);
            note.put("localUpdated", 1);

            // The new row's id is parsed from the returned Uri and stored in noteID, so the
            // NoteText row and the recent action refer to it.
            Uri resultUri = contentResolver.insert(ELabContract.Note.getContentUri(), note);
            noteID = ContentUris.parseId(resultUri);

            ContentValues noteText = new ContentValues();
            noteText.put("noteID", noteID);
            noteText.put("created", now);
            // A new note's text block is placed at position 0,0.
            noteText.put("x", 0);
            noteText.put("y", 0);
            noteText.put("contents", spannableHTML);

            contentResolver.insert(ELabContract.NoteText.getContentUri(), noteText);

            saveAction(RecentAction.ActionType.NOTE_ADDED, noteID, title);

        } else {
            // we just have to update it
            ContentValues note = new ContentValues();

            // On update, the title is not recomputed; only the timestamps, the localUpdated flag
            // and the contents of every NoteText row with this noteID change.
            note.put("lastUpdate", now);
            note.put("localUpdated", 1);

            contentResolver.update(ContentUris.withAppendedId(ELabContract.Note.getContentUri(),
                    noteID), note, null, null);

            ContentValues noteText = new ContentValues();
            noteText.put("contents", spannableHTML);

            String selection = "noteID=?";
            String[] selectionArgs = {Long.toString(noteID)};

            contentResolver.update(ELabContract.NoteText.getContentUri(), noteText, selection,
                    selectionArgs);

            // The recent action uses the stored title, or a single space if the Note row is not
            // found.
            String title = " ";
            String[] projection = {"title"};
            selection = "_id=?";

            String[] args = {Long.toString(noteID)};
            Cursor cursor = contentResolver.query(ELabContract.Note.getContentUri(), projection, selection,
                    args, null);
            if(cursor != null && cursor.moveToFirst()){
                int columnIndex = cursor.getColumnIndex("title");
                title = cursor.getString(columnIndex);
            }
            if(cursor != null){
                cursor.close();
            }
            saveAction(RecentAction.ActionType.NOTE_EDITED, noteID, title);
        }
        // A notes sync is requested after both an insert and an update.
        ELabAccount.triggerImmediateSync(this, true, new ElabSyncRequest[]{ElabSyncRequest.NOTES});
        return true;
    }

    private void saveAction(RecentAction.ActionType type, long noteID, String noteTitle){
        ContentResolver resolver = this.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("actionType", type.toString());
        DateTime time = new DateTime();
        values.put("timeOfAction", time.toString());
        // itemContent packs the id and title with a semicolon, e.g. id 42 and "Buffer prep" become
        // "42;Buffer prep". timeOfAction is the Joda ISO-8601 string of the current time.
        String content = String.valueOf(noteID) + ";" + noteTitle;
        values.put("itemContent", content);
        resolver.insert(ELabContract.RecentAction.getContentUri(), values);
    }

    private void discardNoteOrCancel(){
        String noteText = editText.getText().toString();
        // Only plain text is compared, so changes to style alone count as unchanged and are
        // dropped without asking.
        if(noteText.trim().isEmpty() || noteText.equals(oldText)){
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
            return;
        }

        // if the note has changed content, we should ask the user
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_discard_changes)
                .setMessage(R.string.dialog_message_discard_changes)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming closes the editor without the slide-out transition; choosing
                        // No just dismisses the dialog.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null).create().show();
    }

    @Override
    public void onSelectionChanged() {
        Spannable str = editText.getText();
        if(str == null){
            return;
        }

        // reset buttons
        boldBtn.setChecked(false);
        italicBtn.setChecked(false);
        underlineBtn.setChecked(false);
        strikeThroughBtn.setChecked(false);

        // update styleStart to editText.getSelectionStart()
        styleStart = editText.getSelectionStart();

        // set the buttons checked accordingly
        Object[] spans = str.getSpans(styleStart, styleStart, Object.class);
        for(Object span : spans){
            if ((str.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                // Don't touch these, they are interface internal
                continue;
            }
            if(span instanceof StyleSpan){
                if(((StyleSpan) span).getStyle() == Typeface.BOLD) {
                    boldBtn.setChecked(true);
                }
                if(((StyleSpan) span).getStyle() == Typeface.ITALIC) {
                    italicBtn.setChecked(true);
                }
            }
            if(span instanceof UnderlineSpan){
                underlineBtn.setChecked(true);
            }
            if(span instanceof StrikethroughSpan){
                strikeThroughBtn.setChecked(true);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // An "after" count of zero means the edit only removed characters.
        isBackspace = after <= 0;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int newPosition = editText.getSelectionStart();
        // This also skips a second callback at the same caret offset, such as one caused by a
        // change that does not move the caret.
        if(isBackspace || newPosition == lastPosition){
            // when the user deletes characters, we don't apply the styles
            return;
        }
        // A missing selection (-1) is clamped to 0, and no styling happens at offset 0.
        if(newPosition < 0){
            newPosition = 0;
        }
        lastPosition = newPosition;

        if(newPosition > 0){
            // add styles according to the format toggle buttons
            if(styleStart > newPosition){
                styleStart = newPosition-1;
            }
            lastPosition = newPosition;

            boolean boldOn = boldBtn.isChecked();
            boolean italicOn = italicBtn.isChecked();
            boolean underlineOn = underlineBtn.isChecked();
            boolean strikeThroughOn = strikeThroughBtn.isChecked();

            // first check if there are spans at the inserted position
            // if a style class is already present, remove that style from the toggle
            // if all styles would be removed, leave the method
            Object[] spans = s.getSpans(styleStart, newPosition, Object.class);
            for(Object span : spans){
                if ((s.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                    // Don't touch these, they are interface internal
                    continue;
                }
                if(span instanceof StyleSpan){
                    if(((StyleSpan) span).getStyle() == Typeface.BOLD) {
                        boldOn = false;
                    }
                    if(((StyleSpan) span).getStyle() == Typeface.ITALIC) {
                        italicOn = false;
                    }
                }
                if(span instanceof UnderlineSpan){
                    underlineOn = false;
                }
                if(span instanceof StrikethroughSpan){
                    strikeThroughOn = false;
                }
                if(!boldOn && !italicOn && !underlineOn && !strikeThroughOn){
                    return;
                }
            }

            // INCLUSIVE_INCLUSIVE makes each new span grow as typing continues at its edge. For
            // example, with bold on and styleStart 4, typing "a" creates bold over 4..5. Typing
            // "b" then stretches that span to 4..6, so the loop finds it and adds no new span.
            if(boldOn){
                s.setSpan(new StyleSpan(Typeface.BOLD), styleStart, newPosition,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if(italicOn){
                s.setSpan(new StyleSpan(Typeface.ITALIC), styleStart, newPosition,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if(underlineOn){
                s.setSpan(new UnderlineSpan(), styleStart, newPosition,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if(strikeThroughOn){
                s.setSpan(new StrikethroughSpan(), styleStart, newPosition,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }
}
