package com.selbera.android.manager;

import android.app.Activity;

import com.selbera.R;
import com.selbera.android.http.RequestClient;
import com.selbera.android.ui.view.NotificationView;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the server's list of sensitive words and checks the texts a user is about to send against
 * it. GET list?pos=VERSION answers the words only when the server's version is newer.
 */
public class SensitiveWordGrepManager {

    /**
     * What a checked text is; it picks the message shown when the text is refused.
     */
    public enum Type {
        album_name
    }

    public static class WordsWrapper {
        final String words;
        final Type type;

        public WordsWrapper(String words, Type type) {
            this.words = words;
            this.type = type;
        }
    }

    /**
     * The body of GET list.
     */
    private static class WordList {
        int version;
        List<String> words;
    }

    private static SensitiveWordGrepManager sInstance;

    /**
     * The list is only ever replaced whole, never changed in place, so reading the field once
     * gives a complete list.
     */
    private volatile List<String> mWords = new ArrayList<String>();
    private volatile int mVersion;

    public static synchronized SensitiveWordGrepManager getInstance() {
        if (sInstance == null) {
            sInstance = new SensitiveWordGrepManager();
        }
        return sInstance;
    }

    /**
     * Fetches the list when the server has a newer one than the list kept.
     */
    public void update() {
        // mVersion starts at 0, so the first call asks for any list the server has.
        RequestClient.listSenstiveWords(mVersion).execute(WordList.class, null, new RequestListener<WordList>() {
            @Override
            public void onResponse(int statusCode, WordList value, Object tag) {
                // A failed or empty answer, which is how an up-to-date version is answered, keeps
                // both the words and the version.
                if (statusCode == HttpStatus.SC_OK && value != null && value.words != null && !value.words.isEmpty()) {
                    mWords = value.words;
                    mVersion = value.version;
                }
            }
        });
    }

    /**
     * @return true when no text holds a listed word; otherwise the user is told which word the
     * first such text holds, and false is returned
     */
    public boolean doSensitiveGrep(Activity activity, WordsWrapper[] wrappers) {
        // Read once, so an update arriving mid-check cannot switch lists halfway.
        List<String> words = mWords;
        for (WordsWrapper wrapper : wrappers) {
            for (String word : words) {
                // A plain, case-sensitive substring test: "ab" refuses "cab". Every string
                // contains "", so empty words are skipped.
                if (wrapper.words != null && word != null && !word.isEmpty() && wrapper.words.contains(word)) {
                    // The matching word fills the message's format argument.
                    NotificationView.showNotify(activity, activity.getString(getRefusedMessage(wrapper.type), word),
                            R.id.notify_layout);
                    return false;
                }
            }
        }
        return true;
    }

    private int getRefusedMessage(Type type) {
        switch (type) {
            case album_name:
            // Types without a message of their own fall back to the album name message.
            default:
                return R.string.album_name_sensitive_word;
        }
    }
}
