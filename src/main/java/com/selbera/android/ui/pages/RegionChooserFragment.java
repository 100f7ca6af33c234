/*
 * Loads the region list from the server into a plain list. A tap returns the chosen region's code
 * under "region" and goes back. mRegions and the adapter are filled side by side, so a list
 * position selects the matching RegionInfo.
 */
package com.selbera.android.ui.pages;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selbera.R;
import com.selbera.android.data.RegionInfo;
import com.selbera.android.data.RegionPageData;
import com.selbera.android.http.RequestClient;
import com.selbera.android.ui.view.TitleBuilder;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.ToastUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the regions the server knows (GET region/list); the chosen one's area code goes back as
 * the result's "region".
 */
public class RegionChooserFragment extends BaseHomeFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "RegionChooserFragment";

    private final List<RegionInfo> mRegions = new ArrayList<RegionInfo>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_region_chooser;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        new TitleBuilder(rootView, R.id.title).setTitleTxt(getString(R.string.choose_region)).setBackImgListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBack();
            }
        });
        ListView listView = (ListView) rootView.findViewById(R.id.lv_regions);
        mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_region);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        RequestClient.getRegionInfo(0, 100).execute(RegionPageData.class, null, new RequestListener<RegionPageData>() {
            @Override
            public void onResponse(int statusCode, RegionPageData value, Object tag) {
                // A status other than 200, a null body or a missing list shows a toast and leaves
                // any rows already shown.
                if (statusCode != HttpStatus.SC_OK || value == null || value.getRegionList() == null) {
                    ToastUtils.showToast(R.string.request_failed);
                    return;
                }
                // Both lists are cleared and refilled together so their positions stay in step.
                mRegions.clear();
                mAdapter.clear();
                for (RegionInfo region : value.getRegionList()) {
                    mRegions.add(region);
                    // Each row shows the name, two spaces, then the code.
                    mAdapter.add(region.getName() + "  " + region.getCode());
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("region", mRegions.get(position).getCode());
        setResult(RESULT_OK, data);
        gotoBack();
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }
}
