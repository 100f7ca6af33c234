package com.selbera.android.data;

/**
 * The user's linked sign-in accounts (GET user/oauth2/bindings). No field is read yet.
 */
public class Bindings {
}
