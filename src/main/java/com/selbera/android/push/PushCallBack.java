package com.selbera.android.push;

/**
 * The push service's callback: the provider names that RequestClient.registerPush sends.
 */
public class PushCallBack {

    public enum Provider {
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
