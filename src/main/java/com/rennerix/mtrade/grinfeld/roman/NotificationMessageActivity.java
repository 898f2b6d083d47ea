/*
 * Hosts NotificationContainerFragment below a toolbar with an up button, passing the
 * notification's "id" and "tag" extras to it as arguments. Up pops the framework fragment back
 * stack; when that stack is empty, it starts MainActivity with flags that clear activities above
 * it, and finishes.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rennerix.mtrade.grinfeld.roman.fragments.NotificationContainerFragment;

public class NotificationMessageActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
        // Returning true marks the up event as handled in both branches.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_message);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        FragmentManager fm = getFragmentManager();
        // Clears every earlier back stack entry so the new fragment starts on an empty stack.
        fm.popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = new NotificationContainerFragment();

        // Arguments are set only for an intent with an action. An "id" extra passes both id and
        // tag; a "tag" alone passes id "0"; otherwise the fragment gets no arguments.
        if (getIntent().getAction() != null) {
            if (getIntent().getExtras() != null && getIntent().getExtras().get("id") != null) {
                String id = (String) getIntent().getExtras().get("id");
                String tag = (String) getIntent().getExtras().get("tag");
                Bundle args = new Bundle();
                args.putString("id", id);
                args.putString("tag", tag);
                fragment.setArguments(args);
            } else {
                if (getIntent().getExtras() != null && getIntent().getExtras().get("tag") != null) {
                    String tag = (String) getIntent().getExtras().get("tag");
                    Bundle args = new Bundle();
                    args.putString("id", "0");
                    args.putString("tag", tag);
                    fragment.setArguments(args);
                }
            }
        }

        fm.beginTransaction().replace(R.id.contentMain, fragment).commit();
    }
}
