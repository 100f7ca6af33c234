/*
 * Factory contract that maps an id string to the request fetching it.
 */
package com.selbera.android.manager;

import com.solrinia.core.http.IRequest;

public interface IRequestGenerater {

    IRequest generateRequest(String id);
}
