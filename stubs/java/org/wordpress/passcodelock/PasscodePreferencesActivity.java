// Stand-in for org.wordpress.passcodelock.PasscodePreferencesActivity (not served), which SettingsFragment opens
// by class name: with no PIN set it turns the PIN lock on with a new PIN entered twice; with a PIN set it turns
// the lock off once the current PIN is entered.
package org.wordpress.passcodelock;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrevio.android.R;

public class PasscodePreferencesActivity extends AppCompatActivity {
    static final int MIN_PIN_LENGTH = 4;

    private AppLock lock;
    private TextView prompt;
    private EditText pinField;
    /** While turning the lock on: the PIN entered the first time, to be entered again. */
    private String firstEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcodelock_pin_entry);
        AppLockManager manager = AppLockManager.getInstance();
        if (!manager.isAppLockFeatureEnabled()) {
            manager.enableDefaultAppLockIfAvailable(getApplication());
        }
        lock = manager.getCurrentAppLock();
        prompt = findViewById(R.id.passcodelock_prompt);
        pinField = findViewById(R.id.passcodelock_pin);
        Button ok = findViewById(R.id.passcodelock_ok);
        prompt.setText(lock.isPasswordLocked()
                ? R.string.passcodelock_prompt_turn_off : R.string.passcodelock_prompt_new);
        ok.setOnClickListener(v -> submit());
        pinField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            submit();
            return true;
        });
    }

    private void submit() {
        String pin = pinField.getText().toString();
        pinField.setText("");
        if (lock.isPasswordLocked()) {
            if (lock.verifyPassword(pin)) {
                lock.setPassword(null);
                Toast.makeText(this, R.string.passcodelock_turned_off, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                prompt.setText(R.string.passcodelock_wrong_pin);
            }
        } else if (firstEntry == null) {
            if (pin.length() < MIN_PIN_LENGTH) {
                prompt.setText(R.string.passcodelock_prompt_too_short);
            } else {
                firstEntry = pin;
                prompt.setText(R.string.passcodelock_prompt_repeat);
            }
        } else if (firstEntry.equals(pin)) {
            lock.setPassword(pin);
            Toast.makeText(this, R.string.passcodelock_turned_on, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            firstEntry = null;
            prompt.setText(R.string.passcodelock_prompt_mismatch);
        }
    }
}
