// Stand-in for Google Play services' account chooser: offers the device's Google account; choosing it makes it this app's account.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.auth.GoogleAuthUtil;

public class AccountChooserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String account = GoogleAuthUtil.getSignedInAccount();
        Button choice = new Button(this);
        choice.setId(android.R.id.button1);
        choice.setText(account);
        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAuthUtil.setChosenAccount(account);
                // Only the name comes back; the Play services picker also returns the account type
                // under "accountType".
                setResult(RESULT_OK, new Intent().putExtra("authAccount", account));
                finish();
            }
        });
        setContentView(choice);
    }
}
