package com.selnebex.music.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selnebex.music.R;

/**
 * The start: logs the device in and shows one form at a time, joining a room first. Results of
 * activities started on this activity (Spotify's login) go to the form shown.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LoginService.login(this);
        if (savedInstanceState == null) {
            show(new JoinRoomFragment());
        }
    }

    public void showCreateRoom(View view) {
        show(new CreateRoomFragment());
    }

    public void showJoinRoom(View view) {
        show(new JoinRoomFragment());
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.flMainActivityContainer, fragment)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.flMainActivityContainer);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
