package com.selbera.android;

import com.solrinia.core.ApplicationConfig;

/**
 * App-wide constants. Web pages live on the same host as the API (ApplicationConfig), so no
 * address is fixed here.
 */
public class Consts {

    /**
     * This is read once, when Consts first loads. ApplicationConfig must already hold the API host
     * by then, and a later change of host never reaches these URLs.
     */
    private static final String HOST = ApplicationConfig.getInstance().getHostApi();

    /**
     * Web view of a shared entity; the caller appends the album link and further arguments
     * ("&target=...").
     */
    public static final String URL_ENTITY_VIEWER = HOST + "/viewer?link=";
    public static final String URL_AGREE = HOST + "/agreement";
    public static final String URL_PRIVACY = HOST + "/privacy";
    public static final String URL_GET_ACTIVITY_PAGE = HOST + "/activity/page";

    /**
     * Album list sort keys; RequestClient sends the name lower-cased ("by_mod_date").
     */
    public enum Sort {
        /**
         * The enum name, lower-cased, is the value sent, so renaming a constant changes the
         * request.
         */
        BY_MOD_DATE, BY_CREATE_DATE
    }

    /**
     * Sent lower-cased ("asc", "desc").
     */
    public enum Order {
        ASC, DESC
    }

    /**
     * File orders of the album page: the local column FileDBHelper orders by (descending) and the
     * "sort" argument of GET album/items.
     */
    public enum FileSort {
        /**
         * The local column and the server argument happen to share a name. getDb_sort is for the
         * local query and getServer_sort is for the request.
         */
        TIMELINE_SORT("create_date", "create_date"),
        COMMENTS_SORT("comments", "comments"),
        LIKE_SORT("likes", "likes");

        private final String db_sort;
        private final String server_sort;

        FileSort(String dbSort, String serverSort) {
            db_sort = dbSort;
            server_sort = serverSort;
        }

        public String getDb_sort() {
            return db_sort;
        }

        public String getServer_sort() {
            return server_sort;
        }
    }

    /**
     * Discover lists, the "type" argument of GET hot/list.
     */
    public enum HotType {
        /**
         * The server sees only the type string; the enum name can change freely.
         */
        HOT("hot"), PROMOTED("promoted");

        private final String type;

        HotType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Sign-in providers; the name is the path segment of DELETE user/oauth2/bind/{provider}.
     */
    public enum PROVIDERS {
        /**
         * The name is used as it stands in the URL path, so it must stay lower-case and match the
         * provider segment.
         */
        wechat
    }
}
