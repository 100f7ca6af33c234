/*
 * On the first synchronized getInstance, creates one CommunicatorBase with the context
 * BaseInfoManager holds at that moment. Every caller then receives that same communicator.
 */
package com.solrinia.core.http;

import com.solrinia.core.BaseInfoManager;

public class CommunicatorManager {
    private static CommunicatorManager sInstance;

    private ICommunicator mCommunicator;

    public static synchronized CommunicatorManager getInstance() {
        if (sInstance == null) {
            sInstance = new CommunicatorManager();
        }

        return sInstance;
    }

    private CommunicatorManager() {
        mCommunicator = new CommunicatorBase(BaseInfoManager.getInstance().getContext());

    }

    public ICommunicator getDefaultCommuicator() {
        return mCommunicator;
    }
}
