package com.selbera.android.data;

/**
 * One splash picture of the splash list. No field is read yet.
 */
public class SplashAdInfo {
}
