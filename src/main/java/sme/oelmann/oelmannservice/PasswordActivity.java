/*
 * Asks for a password and opens SettingsActivity only when the typed text exactly equals
 * R.string.password. Otherwise a short toast reports the wrong password and the screen stays open.
 */
package sme.oelmann.oelmannservice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Guards the settings: the password set in R.string.password opens {@link SettingsActivity}.
 */
public class PasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        final EditText etPassword = findViewById(R.id.etPassword);
        Button bOK = findViewById(R.id.bOK);

        bOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison is exact and case-sensitive, and spaces are not trimmed.
                if (etPassword.getText().toString().equals(getString(R.string.password))) {
                    startActivity(new Intent(PasswordActivity.this, SettingsActivity.class));
                    // Finishing takes this screen off the back stack, so Back from the settings
                    // does not return to the prompt.
                    finish();
                } else {
                    Toast.makeText(PasswordActivity.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
