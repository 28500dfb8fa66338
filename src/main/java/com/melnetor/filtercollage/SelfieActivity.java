/*
 * Shows a bouncing button that opens the app named by AppUtils.PackageNameAizipai. If that app is
 * not installed, the button opens its app-store listing instead. Each click is logged to StatApi.
 * The bounce runs while the activity is in the foreground, being cancelled in onPause and
 * restarted in onResume.
 */
package com.melnetor.filtercollage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.melnetor.share.AppUtils;
import com.melnetor.stat.StatApi;
import com.melnetor.util.ToastUtil;

public class SelfieActivity extends BaseActivity{
    private Animation mAnimJump = null;
    private Button button = null;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_aizipai);

        // One Animation instance is shared by onCreate and onResume, so cancelling it in onPause
        // stops the running bounce.
        mAnimJump = AnimationUtils.loadAnimation(this, R.anim.jump);
        button = (Button) findViewById(R.id.selfie_button);
        button.startAnimation(mAnimJump);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	StatApi.onEvent(SelfieActivity.this.getApplicationContext(), "modeselect_event", "Selfie");
                try {
                    if (AppUtils.isAppInstalled(AppUtils.PackageNameAizipai,getApplicationContext())) {
                        AppUtils.launchAizipai();
                    } else {
                        // The market: scheme asks whatever store app is installed to show the
                        // package's listing.
                        Uri uri = Uri.parse("market://details?id=" + AppUtils.PackageNameAizipai);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (ActivityNotFoundException anfe) {
                    // Thrown when no installed app handles the market: URI.
                    ToastUtil.showShortToast(SelfieActivity.this, R.string.text_not_installed_market_app);
                } catch (Exception e) {
                    // Any other failure from the installed check or the launch shows the same
                    // toast.
                    ToastUtil.showShortToast(SelfieActivity.this, R.string.text_not_installed_market_app);
                }
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with StatApi.onPause so the stats library sees each foreground period.
        StatApi.onResume(this);
        // The bounce is cancelled in onPause, so it starts again here.
        button.startAnimation(mAnimJump);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        StatApi.onPause(this);
        // Guards the cancel in case onCreate failed before the button was found.
        if (button != null) {
            mAnimJump.cancel();
        } 
    }
}
