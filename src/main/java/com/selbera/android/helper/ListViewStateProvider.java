/*
 * Reports to a PushUpLayout whether a ListView is scrolled to its very top.
 */
package com.selbera.android.helper;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.selbera.android.ui.view.PushUpLayout;

public class ListViewStateProvider implements PushUpLayout.PushStateProvider {

    private ListView listView;

    public ListViewStateProvider(ListView listView) {
        this.listView = listView;
    }

    @Override
    public boolean isContentOnTop() {
        // An absent or empty adapter counts as on top. Otherwise the first item must be visible
        // with its view's top edge at 0, so a partly scrolled first row, or a first child not yet
        // laid out, gives false.
        boolean isOnTop = true;
        Adapter adapter = listView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            isOnTop = true;
        } else if (listView.getFirstVisiblePosition() == 0) {
            final View firstVisibleChild = listView.getChildAt(0);
            if (firstVisibleChild != null) {
                isOnTop = firstVisibleChild.getTop() == 0 ? true : false;
            } else {
                isOnTop = false;
            }
        } else {
            isOnTop = false;
        }

        return isOnTop;
    }

}
