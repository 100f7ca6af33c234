package com.selbera.android.push;

/**
 * Stand-in for the push service's callback, which is not rebuilt here: only the provider names
 * that RequestClient.registerPush sends remain.
 */
public class PushCallBack {

    public enum Provider {
        /**
         * The name is the value RequestClient.registerPush sends for this provider.
         */
        SYSTEM("system");

        private final String name;

        Provider(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
