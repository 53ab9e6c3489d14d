package com.sylenia.tripod.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.sylenia.tripod.fragments.ScreenCaptureFragment;
import com.sylenia.tripod.listeners.BackboneCallbackListener;

/**
 * Hosts ScreenCaptureFragment. The extras IMAGE_PATH and IMAGE_WARTER_MARK_DETAILS become the
 * fragment's arguments.
 */
public class TripodSensor extends Activity implements BackboneCallbackListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            Fragment fragment = new ScreenCaptureFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * The fragment's save item lives in the options menu.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        fragment.setHasOptionsMenu(true);
    }

    @Override
    public void onShowAllActions() {
        openOptionsMenu();
    }

    public void setActionComplete() {
        setResult(RESULT_OK);
    }
}
