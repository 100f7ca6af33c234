package com.selbera.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.ui.pages.UserAlbumFragment;

/**
 * Another user's page: name, counts (when that user's albums are open) and albums. Opened from an
 * album's owner or member, or from a photo's owner.
 */
public class UserDetailsActivity extends AppBaseActivity implements IServiceActivity {

    /**
     * Of these extras, this activity reads only user_id.
     */
    public static void startActivity(Context context, String userId, String albumId,
            AlbumEntity album, boolean joined) {
        Intent intent = new Intent(context, UserDetailsActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("album_id", albumId);
        intent.putExtra("album", album);
        intent.putExtra("joined", joined);
        context.startActivity(intent);
    }

    private UserAlbumFragment mUserAlbumFragment;

    @Override
    protected int getContentResId() {
        return R.id.fragment_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
    }

    /**
     * The page asks MainService for the albums, so it shows once the service is bound.
     */
    @Override
    public void onServicePrepared() {
        // A later service bind doesn't add the page again.
        if (mUserAlbumFragment == null) {
            mUserAlbumFragment = new UserAlbumFragment();
            // The user id is set before the page is added, because the page asks for that user's
            // albums.
            mUserAlbumFragment.setUserId(getIntent().getStringExtra("user_id"));
            getLocalFragmentManager().addFirstFragment(mUserAlbumFragment);
        }
    }
}
