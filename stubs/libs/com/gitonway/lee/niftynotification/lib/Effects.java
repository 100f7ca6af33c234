/*
 * Stand-in for the NiftyNotification library's Effects (com.gitonway.lee.niftynotification.lib),
 * which no package registry serves: only the effect the app uses.
 */
package com.gitonway.lee.niftynotification.lib;

public enum Effects {
    /**
     * The notice slides down from the top of its group.
     */
    slideOnTop
}
