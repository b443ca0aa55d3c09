/*
 * Hosts the verification screen in one fragment container and keeps the screen on while it is
 * shown. switchFragment swaps the content between the live-capture fragment and the result
 * fragment.
 */
package com.webank.facelight.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.webank.facelight.R;
import com.webank.facelight.ui.fragment.FaceLiveFragment;
import com.webank.facelight.ui.fragment.FaceResultFragment;

/**
 * 刷脸页: 先是活体采集, 之后(需要时)是结果页.
 */
public class FaceVerifyActivity extends Activity {

    public enum PageType {
        FaceLiveFragment, FaceResultFragment
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.wbcf_activity_face_verify);
        // On recreation the fragment manager restores the earlier fragment, so adding the live
        // fragment again would stack a duplicate.
        if (savedInstanceState == null) {
            switchFragment(PageType.FaceLiveFragment, new Bundle());
        }
    }

    public void switchFragment(PageType type, Bundle args) {
        // Any value other than FaceLiveFragment gives the result page.
        Fragment fragment = type == PageType.FaceLiveFragment ? new FaceLiveFragment() : new FaceResultFragment();
        fragment.setArguments(args);
        // replace removes whatever fragment is in the container. Allowing state loss lets the
        // switch commit even after the activity has saved its state.
        getFragmentManager().beginTransaction().replace(R.id.wbcf_fragment_container, fragment).commitAllowingStateLoss();
    }
}
