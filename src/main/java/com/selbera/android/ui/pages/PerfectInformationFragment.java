/*
 * Lets the user upload an avatar and set a nickname, then opens HomeActivity. Tapping the avatar
 * opens the photo picker; onActivityResult takes the first picked image and uploadAvatar sends it,
 * setting hasAvatar and showing the local file once the upload succeeds. Submit is allowed only
 * after that: a non-empty name is sent with updateMineName, and handleUpdateName stores it locally
 * and starts HomeActivity on a 200 response. The back key is consumed on this screen and finishes
 * the activity only when ClickUtils.checkDoubleClickExit() returns true.
 */
package com.selbera.android.ui.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selbera.R;
import com.selbera.android.data.UploadImage;
import com.selbera.android.data.UserInfo;
import com.selbera.android.http.RequestClient;
import com.selbera.android.manager.AvatarRequestManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.HomeActivity;
import com.selbera.android.ui.view.NotificationView;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.util.PhotoUtils;
import com.selbera.android.util.UMutils;
import com.selbera.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.ActivityManager;
import com.solrinia.core.utils.ClickUtils;
import com.solrinia.core.utils.LogUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.http.HttpStatus;

import java.util.List;

public class PerfectInformationFragment extends BaseHomeFragment {

    private static final String TAG = "PerfectInformationFragment";
    @InjectView(R.id.input_nick)
    EditText nick;

    @InjectView(R.id.user_icon)
    CircleImageView avater;
    
    @InjectView(R.id.submit)
    TextView submit;
    
    /**
     * Set only by a successful avatar upload and never cleared, so a failed later upload keeps an
     * earlier success.
     */
    private boolean hasAvatar = false;
    
    private UserInfo info;

    public static PerfectInformationFragment newInstance() {
        return new PerfectInformationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user info is read once, when the fragment is created.
        info = UserManager.getInstance().getUserInfo();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_perfect_information;
    }


    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        ButterKnife.inject(this, rootView);
        nick.setEnabled(true);
        new TitleBuilder(rootView, R.id.title).setTitleTxt("完善资料").setBackImgListener(null);
        
        nick.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Nickname length must be 1 to 25 characters. Outside that range the submit button
                // is disabled.
                if (editable == null || editable.length() <= 0 || editable.length() >= 26) {
                    submit.setEnabled(false);
                } else {
                    submit.setEnabled(true);
                }
            }
        });
        
        avater.setImageResource(R.drawable.user_no_photo);
    }
    
    @SuppressWarnings("unused")
    @OnClick({ R.id.user_icon, R.id.submit})
    public void onButterKnifeClick(View view) {
        switch (view.getId()) {
        case R.id.user_icon:
            // Opens the photo picker. The chosen image comes back in onActivityResult with request
            // code REQUEST_CODE_SELECT_PHOTO.
            PhotoUtils.startSelectPhoto(this, 1, false, true, 2);
            break;
        case R.id.submit:
            // Submission needs an avatar first. hasAvatar is set once an upload has succeeded.
            if(hasAvatar){
                final String newName = nick.getText().toString();
                if (TextUtils.isEmpty(newName)) {
                    showNotifyText(getString(R.string.name_empty));
                    return;
                }
                // The name is passed as the request tag so handleUpdateName receives the exact
                // name that was sent.
                RequestClient.updateMineName(newName).execute(String.class, newName , new RequestListener<String>() {
                    @Override
                    public void onResponse(int statusCode, String value, Object tag) {
                        handleUpdateName(statusCode,(String)tag);
                    }
                });
            }else{
                showNotifyText(" 还没有上传头像 ");
            }
            // The keyboard is hidden whether or not a request was sent, but not when an empty name
            // returned early.
            Utils.hideIME(nick);
            break;
        default:
            break;
        }
    }
    
    private void handleUpdateName(int statusCode,String nowName) {
        LogUtils.e("nick", statusCode +".." +nowName);
        // Any status other than 200 shows a failure notice, and only while the fragment is still
        // attached.
        if(statusCode == HttpStatus.SC_OK){
            UMutils.instance().diyEvent(UMutils.ID.EventRenamedSuccess);
            UserManager.getInstance().updateUserName(nowName);
            // On success, the name is stored locally and HomeActivity is opened with the finish
            // flag set, unless the user has left the screen by then.
            if (isAdded()) {
                ActivityManager.startActivity(getActivity(), HomeActivity.class,true);
            }
        }else if (isAdded()) {
            showNotifyText(getString(R.string.request_failed));
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == PhotoUtils.REQUEST_CODE_SELECT_PHOTO) {
            // Only the first image in the picked list is uploaded; a missing extra or an empty
            // list leaves the avatar unchanged.
            if (data.hasExtra("path_list")) {
                try {
                    @SuppressWarnings("unchecked")
                    List<UploadImage> paths = (List<UploadImage>) data.getExtras().get(
                            "path_list");

                    if (!Utils.isEmpty(paths)) {
                        uploadAvatar(paths.get(0).filePath);
                    }
                } catch (Exception e) {
                    // A failing cast or read of the extra is printed and otherwise ignored.
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void uploadAvatar(final String filePath) {
        AvatarRequestManager.getsInstance().uploadAvatar(filePath, new RequestListener() {
            @Override
            public void onResponse(int statusCode, Object value, Object tag) {
                // The local file is shown, and the avatar counts as set, once the upload succeeded.
                if (statusCode == HttpStatus.SC_OK) {
                    hasAvatar = true;
                    ImageLoader.getInstance().displayImage("file://" + filePath, avater);
                }
            }
        },null);
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }
    
    /**
     * The notice is shown inside the activity's notify_layout container.
     */
    protected void showNotifyText(String msg) {
        NotificationView.showNotify(getActivity(), msg, R.id.notify_layout);
    }
    
    @Override
    public boolean onBackPressed() {
        if (ClickUtils.checkDoubleClickExit()) {
            getActivity().finish();
        }
        // Returning true marks the back key as handled by this fragment in every case.
        return true;
    }

}
