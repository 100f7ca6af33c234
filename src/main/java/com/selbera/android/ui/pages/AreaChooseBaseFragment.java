/*
 * Opens a region chooser for a result and writes the chosen region into the phone-area text view
 * supplied by the subclass. Both the request code and an OK result must match before the view is
 * updated.
 */
package com.selbera.android.ui.pages;

import android.app.Activity;
import android.widget.TextView;

import java.util.Map;

public abstract class AreaChooseBaseFragment extends BaseHomeFragment{

    private static final int REQUEST_CODE_CHOOSE_REGION = 100001;

    protected void replaceAreaChooseFragment(){
        RegionChooserFragment regionChooserFragment = new RegionChooserFragment();
        getLocalFragmentManager().replaceFragmentForResult(REQUEST_CODE_CHOOSE_REGION,regionChooserFragment);
    }

    protected abstract TextView getPhoneAreaTextView();

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Map<String, Object> data){
        super.onFragmentResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_REGION){
            // Assumes the result map carries a non-null "region" entry.
            getPhoneAreaTextView().setText(data.get("region").toString());
        }
    }
}
