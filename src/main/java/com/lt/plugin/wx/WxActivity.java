/*
 * Receives what WeChat sends back to the app and routes it to the callbacks Wx parked. onCreate
 * and onNewIntent hand the incoming intent to a registered IWXAPI. The SDK then calls onReq for
 * requests started inside WeChat and onResp for replies to this app's own requests. onResp removes
 * the callback whose key matches the response type and calls it once with a code and message. Pay
 * results also go out as a local broadcast, and the activity finishes after every request or
 * response.
 */
package com.lt.plugin.wx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import util.AppUtils;
import util.ResultCallback;

public abstract class WxActivity extends Activity implements IWXAPIEventHandler {

  /**
   * One key per operation, so at most one callback waits per kind, and a second request of the
   * same kind replaces the first.
   */
  public static final String SHARE_CB = "cb_Share";
  public static final String SUBSCRIBE_CB = "cb_SubscribeMsg";
  public static final String LAUNCH_CB = "cb_LaunchMiniProgram";
  public static final String LOGIN_CB = "cb_Login";
  public static final String PAY_CB = "cb_Pay";
  public static final String CUSTOMER_CB = "cb_OpenCustomerServiceChat";

  public static final Map<String, ResultCallback<Integer, String>> callbacks = new HashMap<>(2);
  public static String extMsg;
  /**
   * Last app id that registered successfully in Wx.getApi; while it is null, getApi falls back to
   * the default id.
   */
  public static String appId;

  /**
   * A null callback removes the key, which is how Wx.sendFailed clears a request that was never
   * sent.
   */
  public static void registerCallback(String key, ResultCallback<Integer, String> callback) {
    if (callback == null) callbacks.remove(key);
    else callbacks.put(key, callback);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The cache lookup comes first, so an already registered API is reused without unregistering
    // the others; only on a miss is the app registered with this activity as context.
    IWXAPI api = Wx.getApi(null, appId);
    if (api == null) api = Wx.getApi(this, appId);
    if (api != null) api.handleIntent(getIntent(), this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the newest intent rather than the one that created the
    // activity.
    setIntent(intent);
    IWXAPI api = Wx.getApi(null, appId);
    if (api == null) api = Wx.getApi(this, appId);
    if (api != null) api.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
    // Only show-message requests are acted on; every request still ends with finish.
    if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
      if (req instanceof ShowMessageFromWX.Req) {
        WXMediaMessage wxMediaMessage = ((ShowMessageFromWX.Req) req).message;
        if (wxMediaMessage != null) {
          String ext = wxMediaMessage.messageExt;
          // Stored even when empty or not a link, so Wx.getExtMsg returns the raw text.
          extMsg = ext;
          Uri uri = null;
          // Only an http or https value becomes a Uri; anything else, such as a plain word, passes
          // null to openUri.
          if (!TextUtils.isEmpty(ext) && (URLUtil.isHttpsUrl(ext) || URLUtil.isHttpUrl(ext))) {
            uri = Uri.parse(ext);
          }
          AppUtils.openUri(this, uri);
        }
      }
    }
    finish();
  }

  @Override
  public synchronized void onResp(BaseResp resp) {
    ResultCallback<Integer, String> cb = null;
    String message;

    int type = resp.getType();
    int code = 0;
    switch (type) {
      case ConstantsAPI.COMMAND_SENDAUTH: {
        cb = callbacks.remove(LOGIN_CB);
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        boolean success = authResp.errCode == BaseResp.ErrCode.ERR_OK;
        // Login failure uses code 100, as Wx.failed does; on success the message is the auth code.
        if (!success) code = 100;
        if (success) message = authResp.code;
        else message = authResp.errStr;
        break;
      }

      case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: {
        cb = callbacks.remove(SHARE_CB);
        // Share reports only 0 or 1, never a message.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) code = 1;
        message = null;
        break;
      }

      case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM: {
        cb = callbacks.remove(LAUNCH_CB);
        boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
        if (success) {
          try {
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
            JSONObject jsonObject = new JSONObject();
            // A failed cast or put turns this into code 1 with the message "invalid resp".
            jsonObject.put("ext_msg", launchMiniProgramResp.extMsg);
            jsonObject.put("open_id", launchMiniProgramResp.openId); // 返回时用户的openid
            message = jsonObject.toString();
          } catch (Exception e) {
            e.printStackTrace();
            message = "invalid resp";
            success = false;
          }
        } else message = "errCode: " + resp.errCode + ", errStr: " + resp.errStr;
        if (!success) code = 1;
        else code = 0;
        break;
      }

      case ConstantsAPI.COMMAND_PAY_BY_WX: {
        cb = callbacks.remove(PAY_CB);
        boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
        if (!success) code = 1;
        else code = 0;

        // The result is broadcast as well as passed to the callback, so receivers of payRespAction
        // hear of it even when no callback waits.
        Intent intent = new Intent(Wx.payRespAction);
        intent.putExtra(Wx.SUCCESS_KEY, success);
        // The same JSON with errCode and errStr goes into both the broadcast and the callback, for
        // success and failure alike.
        message = AppUtils.toJson(AppUtils.newJsonBuilder(2)
            .put("errCode", resp.errCode)
            .put("errStr", resp.errStr)
            .build());
        intent.putExtra(Wx.MESSAGE_KEY, message);
        AppUtils.sendLocalBroadcast(this, intent);
        break;
      }

      case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE: {
        cb = callbacks.remove(SUBSCRIBE_CB);
        boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
        if (success) {
          try {
            SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
            String action = subscribeMsgResp.action;
            // Only the confirm action counts as success; any other action string becomes the
            // message with code 1.
            if ("confirm".equals(action)) {
              JSONObject jsonObject = new JSONObject();
              jsonObject.put("openid", subscribeMsgResp.openId);
              jsonObject.put("template_id", subscribeMsgResp.templateID);
              jsonObject.put("scene", subscribeMsgResp.scene);
              message = jsonObject.toString();
            } else {
              message = action;
              success = false;
            }
          } catch (Exception e) {
            e.printStackTrace();
            message = "invalid resp";
            success = false;
          }
        } else message = "errCode: " + resp.errCode + ", errStr: " + resp.errStr;
        if (!success) code = 1;
        else code = 0;
        break;
      }

      case ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT:
        cb = callbacks.remove(CUSTOMER_CB);
        boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
        // Failure uses code 100 with errStr; success gives an empty message.
        if (!success) code = 100;
        else code = 0;

        if (success) message = "";
        else message = resp.errStr;
        break;

      // Other response types call no callback and just finish.
      default:
        message = null;
        break;
    }

    if (cb != null) cb.onResult(code, message);
    finish();
  }
}
