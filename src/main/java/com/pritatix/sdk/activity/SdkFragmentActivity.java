package com.pritatix.sdk.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;

/**
 * SDK Fragment容器: shows the layout named by extra "layout" and, when extra "fragmentName" names a
 * class, adds that android.app.Fragment to the container "fragment_container".
 */
public class SdkFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String layout = extras == null ? null : extras.getString("layout");
        String fragmentName = extras == null ? null : extras.getString("fragmentName");
        setContentView(ResUtil.getResId(this, "layout", layout));

        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null && !PreCheck.isAnyBlank(fragmentName)) {
            try {
                Fragment fragment = (Fragment) Class.forName(fragmentName).newInstance();
                getFragmentManager().beginTransaction()
                        .replace(ResUtil.getResId(this, "id", "fragment_container"), fragment)
                        .commit();
            } catch (Exception e) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "SdkFragmentActivity fragment " + fragmentName, e);
            }
        }
    }
}
