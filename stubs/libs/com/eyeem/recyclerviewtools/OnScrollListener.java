/*
 * Stand-in for com.eyeem.recyclerviewtools.OnScrollListener of the eyeem RecyclerViewTools
 * library (no registry serves it). Only what the app's files use: a RecyclerView scroll listener
 * with nothing attached to it.
 */
package com.eyeem.recyclerviewtools;

import android.support.v7.widget.RecyclerView;

public class OnScrollListener extends RecyclerView.OnScrollListener {
}
