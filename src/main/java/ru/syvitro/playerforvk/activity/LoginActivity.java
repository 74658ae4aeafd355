/*
 * A button starts VK's sign-in with the audio, groups and offline scopes, and the SDK answers
 * through onActivityResult. A successful token is written to default shared preferences and the
 * screen hands over to MainActivity. An error keeps this screen open and shows a toast.
 */
package ru.syvitro.playerforvk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import ru.syvitro.playerforvk.R;

/**
 * Signs in with VK and stores the user id and token that every request of the app reads.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private View btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must run before the listener is set, since btnLogin stays null until findViewById fills
        // it.
        initializeComponents();

        // Audio for the lists, groups for the "remove ads" join; offline keeps the token valid.
        btnLogin.setOnClickListener(v -> VKSdk.login(this, VKScope.AUDIO, VKScope.GROUPS, VKScope.OFFLINE));
    }

    private void initializeComponents() {
        btnLogin = findViewById(R.id.btn_login);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult reports whether the result belonged to its sign-in and, if so,
        // answers through this callback.
        boolean handled = VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // apply writes to disk in the background, but the in-memory values are visible at
                // once, so the MainActivity started next can read them.
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
                        .putString("USER_ID", res.userId)
                        .putString("ACCESS_TOKEN", res.accessToken)
                        .apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onError(VKError error) {
                Toast.makeText(LoginActivity.this, R.string.message_login_error, Toast.LENGTH_SHORT).show();
            }
        });
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
