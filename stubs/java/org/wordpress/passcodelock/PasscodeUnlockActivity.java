// Stand-in for the PIN prompt of org.wordpress.passcodelock (not served): AppLock starts it over the app's screen
// when the app comes back; only the right PIN closes it, and Back leaves the app instead of showing it.
package org.wordpress.passcodelock;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrevio.android.R;

public class PasscodeUnlockActivity extends AppCompatActivity {
    private TextView prompt;
    private EditText pinField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcodelock_pin_entry);
        prompt = findViewById(R.id.passcodelock_prompt);
        pinField = findViewById(R.id.passcodelock_pin);
        Button ok = findViewById(R.id.passcodelock_ok);
        prompt.setText(R.string.passcodelock_prompt_unlock);
        ok.setOnClickListener(v -> submit());
        pinField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            submit();
            return true;
        });
    }

    private void submit() {
        AppLock lock = AppLockManager.getInstance().getCurrentAppLock();
        String pin = pinField.getText().toString();
        pinField.setText("");
        if (lock != null && lock.verifyPassword(pin)) {
            lock.unlock();
            finish();
        } else {
            prompt.setText(R.string.passcodelock_wrong_pin);
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
