/*
 * Hosts the camera screen in a full-window activity. It lays content out behind the navigation
 * bar, switches to a jump-cut rotation animation, and adds a CameraFragment to the content
 * container.
 */
package com.bradetia.ServiceBridge.camera;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bradetia.ServiceBridge.R;

public class CameraActivity extends AppCompatActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This flag lets the layout extend under the navigation bar. It is only set on
            // Lollipop and later.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Jump-cut makes the window swap straight to the new orientation on rotation, with no
            // rotate animation.
            lp.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
            window.setAttributes(lp);
        }
        setContentView(R.layout.activity_camera);
        // After a recreation the fragment manager restores the existing CameraFragment, so a
        // fragment is added only on a first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.camera_activity_content, new CameraFragment())
                    .commit();
        }

    }
}
