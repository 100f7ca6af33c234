package com.selbera.android.util.outh;

import android.content.Context;
import android.graphics.Bitmap;

import com.selbera.R;
import com.solrinia.core.BaseInfoManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares through the WeChat open SDK, with the app id from the wx_app_id setting.
 */
public class WXHelper {

    /**
     * Thumbnails go to WeChat at most this many pixels on their longer side.
     */
    private static final int THUMB_SIZE = 120;

    private IWXAPI mApi;

    public WXHelper() {
        Context context = BaseInfoManager.getInstance().getContext();
        String appId = context.getString(R.string.wx_app_id);
        // registerApp is called once here, so every later sendReq goes out under this app id.
        mApi = WXAPIFactory.createWXAPI(context, appId, true);
        mApi.registerApp(appId);
    }

    /**
     * Sends a web page to a chat, or to the timeline when toTimeline; the transaction names the
     * shared object as "objType:objId". Returns false when WeChat is not installed or refuses.
     */
    public boolean sendWebPage(String url, Bitmap thumb, String title, String description,
            boolean toTimeline, String objId, String objType) {
        // Checked before anything is built, so no thumbnail is scaled when WeChat is absent.
        if (!mApi.isWXAppInstalled()) {
            return false;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        if (thumb != null) {
            // The scale is capped at 1, so small thumbnails are never enlarged: 480x240 gives
            // 0.25, which makes 120x60.
            float scale = Math.min(1f, THUMB_SIZE / (float) Math.max(thumb.getWidth(), thumb.getHeight()));
            // Math.max(1, …) is needed because createScaledBitmap rejects a zero size: 1000x3
            // scales the height to 0.36, which becomes 1.
            message.setThumbImage(Bitmap.createScaledBitmap(thumb,
                    Math.max(1, (int) (thumb.getWidth() * scale)),
                    Math.max(1, (int) (thumb.getHeight() * scale)), true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // WeChat returns this string in its response, so the result can be matched to the shared
        // object.
        req.transaction = objType + ":" + objId;
        req.message = message;
        req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return mApi.sendReq(req);
    }
}
