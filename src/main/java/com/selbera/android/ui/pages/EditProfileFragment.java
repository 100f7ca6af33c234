/*
 * Shows and edits the signed-in user's profile from the UserManager's cached user info. Name and
 * avatar are read once when the view is built, and the phone is read on each resume. Saving a
 * name, picking an avatar image and logging out each make one request, whose reply updates the
 * cache or shows a notice. Tapping the phone row starts the binding flow with the current number
 * as the old one.
 */
package com.selbera.android.ui.pages;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.data.UploadImage;
import com.selbera.android.data.UserInfo;
import com.selbera.android.http.RequestClient;
import com.selbera.android.manager.AvatarRequestManager;
import com.selbera.android.manager.ImageManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.IRegisterController;
import com.selbera.android.ui.activities.LoginActivity;
import com.selbera.android.ui.view.NotificationView;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.util.PhotoUtils;
import com.selbera.android.util.Utils;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.ActivityManager;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.http.HttpStatus;

import java.util.List;

/**
 * The signed-in user's profile, opened from the Me header: avatar, name, bound phone, log out.
 */
public class EditProfileFragment extends BaseHomeFragment implements View.OnClickListener {

    private static final String TAG = "EditProfileFragment";

    private CircleImageView mAvatar;
    private EditText mEtName;
    private TextView mTvPhone;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_edit_profile;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        new TitleBuilder(rootView, R.id.title).setTitleTxt(getString(R.string.edit_profile))
                .setBackImgListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the keyboard before leaving so it does not stay over the previous
                        // page.
                        Utils.hideIME(mEtName);
                        getActivity().onBackPressed();
                    }
                });
        mAvatar = (CircleImageView) rootView.findViewById(R.id.iv_edit_avatar);
        mEtName = (EditText) rootView.findViewById(R.id.et_edit_name);
        mTvPhone = (TextView) rootView.findViewById(R.id.tv_edit_phone);
        mAvatar.setOnClickListener(this);
        rootView.findViewById(R.id.tv_save_name).setOnClickListener(this);
        rootView.findViewById(R.id.rl_edit_phone).setOnClickListener(this);
        rootView.findViewById(R.id.tv_logout).setOnClickListener(this);

        // Read from the cache, with no request; the avatar is loaded by user id.
        UserInfo info = UserManager.getInstance().getUserInfo();
        mEtName.setText(info.getName());
        ImageManager.instance().loadAvater(mAvatar, info.getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The phone may have just been changed on the binding page.
        mTvPhone.setText(UserManager.getInstance().getUserInfo().getMobile());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_edit_avatar) {
            // The chosen image comes back through onActivityResult.
            PhotoUtils.startSelectPhoto(this, 1, false, true, 2);
        } else if (id == R.id.tv_save_name) {
            // Trimmed, so a name of only spaces counts as empty and is refused.
            rename(mEtName.getText().toString().trim());
        } else if (id == R.id.rl_edit_phone) {
            // The bundle marks a bind, carries the current number as oldMobile, and is handed to
            // the binding page.
            IRegisterController.RegisterBundle bundle = new IRegisterController.RegisterBundle();
            bundle.setRegisterType(IRegisterController.RegisterType.bind);
            bundle.oldMobile = UserManager.getInstance().getUserInfo().getMobile();
            ModifyBindingPhoneNumberFragmentNew fragment = new ModifyBindingPhoneNumberFragmentNew();
            fragment.setBundle(bundle);
            getLocalFragmentManager().replaceFragment(fragment);
        } else if (id == R.id.tv_logout) {
            logout();
        }
    }

    private void rename(String name) {
        if (TextUtils.isEmpty(name)) {
            showNotifyText(getString(R.string.name_empty));
            return;
        }
        Utils.hideIME(mEtName);
        // The name travels as the request tag, so the cache gets exactly the name that was sent,
        // even if the field has been edited since.
        RequestClient.updateMineName(name).execute(String.class, name, new RequestListener<String>() {
            @Override
            public void onResponse(int statusCode, String value, Object tag) {
                if (statusCode == HttpStatus.SC_OK) {
                    UserManager.getInstance().updateUserName((String) tag);
                    showNotifyText(getString(R.string.name_saved));
                } else {
                    showNotifyText(getString(R.string.request_failed));
                }
            }
        });
    }

    private void logout() {
        UserManager.getInstance().logout(new UserManager.LoginListener() {
            @Override
            public void onLogin(int status) {
            }

            @Override
            public void onLogout(int status) {
                Activity activity = getActivity();
                // The reply may come after the page has left; with no activity, nothing is done.
                if (activity == null) {
                    return;
                }
                if (status == HttpStatus.SC_OK) {
                    LoginActivity.startActivity(activity);
                    ActivityManager.getInstance().finishActivities();
                } else {
                    // A failed logout leaves the user signed in and only shows a notice.
                    showNotifyText(getString(R.string.request_failed));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs a successful result for the photo request and a path_list extra. Anything else,
        // such as a cancelled pick, is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == PhotoUtils.REQUEST_CODE_SELECT_PHOTO
                && data != null && data.hasExtra("path_list")) {
            @SuppressWarnings("unchecked")
            List<UploadImage> paths = (List<UploadImage>) data.getExtras().get("path_list");
            if (!Utils.isEmpty(paths)) {
                // Only the first chosen image is uploaded.
                uploadAvatar(paths.get(0).filePath);
            }
        }
    }

    private void uploadAvatar(String filePath) {
        AvatarRequestManager.getsInstance().uploadAvatar(filePath, new RequestListener<String>() {
            @Override
            public void onResponse(int statusCode, String value, Object tag) {
                if (statusCode == HttpStatus.SC_OK) {
                    // On success, the avatar is reloaded for the current user id so the new
                    // picture replaces the old one.
                    ImageManager.instance().loadAvater(mAvatar, UserManager.getInstance().getUserId());
                } else {
                    showNotifyText(getString(R.string.request_failed));
                }
            }
        }, null);
    }

    protected void showNotifyText(String msg) {
        NotificationView.showNotify(getActivity(), msg, R.id.notify_layout);
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }
}
