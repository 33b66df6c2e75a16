/*
 * Connects the plugin's WeChat operations to the WeChat open SDK. Each operation gets a registered
 * IWXAPI through checkApi and getApi, then builds the matching SDK request. It parks the caller's
 * callback in WxActivity.callbacks under that operation's key and calls sendReq. The reply arrives
 * later in WxActivity.onResp, which removes and calls the callback. Failures before anything is
 * sent are reported at once through failed, with code 100 and a toast.
 */
package com.lt.plugin.wx;

import wxcommon.LaunchMiniProgramParams;
import wxcommon.CustomerServiceParams;
import wxcommon.PayParams;
import wxcommon.ShareParams;
import wxcommon.SubscribeParams;

import android.content.Context;
import android.text.TextUtils;

import com.lt.plugin.IWx;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import util.AppUtils;
import util.ResultCallback;


public class Wx implements IWx {

  /**
   * Action of the local pay-result broadcast. It is set once from the package name on the first
   * getApi call that has a context, so package a.b gives a.b.WX_PAY_RESP, and it stays null until
   * then.
   */
  public static String payRespAction;
  /**
   * Extra keys of the pay-result broadcast that WxActivity sends: SUCCESS_KEY holds a boolean and
   * MESSAGE_KEY holds the JSON text.
   */
  public static final String SUCCESS_KEY = "k_SUCCESS";
  public static final String MESSAGE_KEY = "k_MESSAGE";
  /**
   * One IWXAPI per app id, kept across calls. An entry is added only after registerApp succeeds,
   * and nothing here removes one.
   */
  public static final Map<String, IWXAPI> apiCache = new HashMap<>(2);

  /**
   * Without a context this only looks in the cache and registers nothing, which WxActivity tries
   * first. With a context it unregisters every cached API, then registers the cached or newly
   * created one for appId. That makes the id last passed here the one recorded in
   * WxActivity.appId.
   */
  public static IWXAPI getApi(Context context, String appId) {
    // The caller's value is kept so the failure toast shows what was asked for, even after the
    // default id below replaces it.
    String requestedAppId = appId;
    // A null or empty id, which every call except pay passes, falls back to the default app id.
    if (TextUtils.isEmpty(appId)) appId = "YOUR_WX_APP_ID";
    if (TextUtils.isEmpty(appId)) return null;
    if (context == null) return apiCache.get(appId);

    if (payRespAction == null) payRespAction = context.getPackageName() + ".WX_PAY_RESP";
    for (IWXAPI api : apiCache.values()) api.unregisterApp();

    IWXAPI api;
    if (apiCache.containsKey(appId)) api = apiCache.get(appId);
    else api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);

    // Only a successful registration updates WxActivity.appId and the cache; a failed one leaves
    // both unchanged and shows a toast.
    if (api != null && api.registerApp(appId)) {
      WxActivity.appId = appId;
      apiCache.put(appId, api);
      return api;
    }
    AppUtils.showToast(context, "微信 " + requestedAppId + " 注册失败");
    return null;
  }

  @Override
  public boolean isWxInstalled(Context context) {
    // Uses the default id, so checking installation also registers that app; a failed registration
    // returns false.
    IWXAPI api = getApi(context, null);
    return api != null && api.isWXAppInstalled();
  }

  /**
   * Gate for every operation: it reports through failed and returns null when no API could be
   * registered or WeChat is not installed, so callers simply return.
   */
  private IWXAPI checkApi(Context context, String appId, ResultCallback<Integer, String> f) {
    IWXAPI api = getApi(context, appId);
    if (api == null) {
      failed(context, R.string.p_wx_no_config, f);
      return null;
    }
    if (!api.isWXAppInstalled()) {
      failed(context, R.string.p_wx_not_install, f);
      return null;
    }
    return api;
  }

  /** Shows the message as a toast and reports it to the callback, if there is one, with code 100. */
  private void failed(Context context, int messageId, ResultCallback<Integer, String> f) {
    String m = context.getString(messageId);
    AppUtils.showToast(context, m);
    if (f != null) f.onResult(100, m);
  }

  /**
   * Nothing was sent, so no answer will reach the waiting callback: it is cleared, and told as
   * checkApi tells its failures.
   */
  private void sendFailed(Context context, String key, ResultCallback<Integer, String> f) {
    WxActivity.registerCallback(key, null);
    failed(context, R.string.p_wx_send_failed, f);
  }

  @Override
  public void share(ShareParams params, Context context, ResultCallback<Integer, String> f) {
    IWXAPI api = checkApi(context, null, f);
    if (api == null) return;
    SendMessageToWX.Req request = new SendMessageToWX.Req();
    // The current time in milliseconds makes each transaction tag distinct.
    request.transaction = "ltapp" + System.currentTimeMillis();
    // Timeline when toTimeline is set, otherwise a chat session; the mini-program branch overrides
    // this.
    request.scene = params.toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

    WXMediaMessage.IMediaObject wxMediaObject;
    Object content = params.content;
    if (content instanceof ShareParams.Text) {
      WXTextObject wxTextObject = new WXTextObject();
      ShareParams.Text text = (ShareParams.Text) content;
      wxTextObject.text = text.text;
      wxMediaObject = wxTextObject;
    } else if (content instanceof ShareParams.Webpage) {
      WXWebpageObject wxWebpageObject = new WXWebpageObject();
      ShareParams.Webpage webpage = (ShareParams.Webpage) content;
      wxWebpageObject.webpageUrl = webpage.webpageUrl;
      wxMediaObject = wxWebpageObject;
    } else if (content instanceof ShareParams.Image) {
      WXImageObject wxImageObject = new WXImageObject();
      ShareParams.Image image = (ShareParams.Image) content;
      wxImageObject.imageData = image.imageData;
      wxMediaObject = wxImageObject;
    } else if (content instanceof ShareParams.Music) {
      WXMusicObject wxMusicObject = new WXMusicObject();
      ShareParams.Music music = (ShareParams.Music) content;
      // Normal and low-band URLs get the same value, because ShareParams.Music carries only one of
      // each.
      wxMusicObject.musicLowBandDataUrl = wxMusicObject.musicDataUrl = music.dataUrl;
      wxMusicObject.musicLowBandUrl = wxMusicObject.musicUrl = music.url;
      wxMusicObject.songAlbumUrl = music.albumUrl;
      wxMusicObject.songLyric = music.lyric;
      wxMediaObject = wxMusicObject;
    } else if (content instanceof ShareParams.Video) {
      WXVideoObject wxVideoObject = new WXVideoObject();
      ShareParams.Video video = (ShareParams.Video) content;
      wxVideoObject.videoUrl = wxVideoObject.videoLowBandUrl = video.videoUrl;
      wxMediaObject = wxVideoObject;
    } else if (content instanceof ShareParams.MiniProgram) {
      WXMiniProgramObject wxMiniProgramObject = new WXMiniProgramObject();
      ShareParams.MiniProgram mp = (ShareParams.MiniProgram) content;
      wxMiniProgramObject.webpageUrl = mp.webpageUrl;
      wxMiniProgramObject.miniprogramType = mp.miniprogramType;
      wxMiniProgramObject.userName = mp.userName;
      wxMiniProgramObject.path = mp.path;
      wxMiniProgramObject.withShareTicket = mp.withShareTicket;
      wxMediaObject = wxMiniProgramObject;
      // Mini-program cards always go to a chat session, whatever toTimeline says.
      request.scene = SendMessageToWX.Req.WXSceneSession;
    } else {
      // A content type not handled above sends nothing, and the callback hears of it.
      if (f != null) f.onResult(1, "unsupported content");
      return;
    }

    WXMediaMessage msg = new WXMediaMessage(wxMediaObject);
    request.message = msg;
    msg.title = params.title;
    msg.description = params.description;
    if (params.thumb != null) msg.setThumbImage(params.thumb);

    // The callback is parked before sendReq so the later reply in WxActivity.onResp can find it; a
    // callback already waiting under this key is replaced.
    WxActivity.registerCallback(WxActivity.SHARE_CB, f);
    boolean send = api.sendReq(request);
    // A false result means WeChat received nothing, so the parked callback is cleared and told
    // with code 100.
    if (!send) sendFailed(context, WxActivity.SHARE_CB, f);
  }

  @Override
  public void login(Context context, ResultCallback<Integer, String> f) {
    IWXAPI api = checkApi(context, null, f);
    if (api == null) return;
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    // onResp does not compare this state with the reply.
    req.state = String.valueOf(System.currentTimeMillis());
    WxActivity.registerCallback(WxActivity.LOGIN_CB, f);
    boolean send = api.sendReq(req);
    if (!send) sendFailed(context, WxActivity.LOGIN_CB, f);
  }

  @Override
  public void pay(PayParams params, Context context, ResultCallback<Integer, String> f) {
    // Unlike the other operations, pay registers the app id from its params. A payment for another
    // app id therefore unregisters the default one and becomes the id WxActivity uses.
    IWXAPI api = checkApi(context, params.appId, f);
    if (api == null) return;
    PayReq request = new PayReq();
    request.appId = params.appId;
    request.partnerId = params.partnerId;
    request.prepayId = params.prepayId;
    request.nonceStr = params.nonceStr;
    request.timeStamp = params.timeStamp;
    request.packageValue = params.packageValue;
    request.sign = params.sign;
    request.extData = "wxPay";
    WxActivity.registerCallback(WxActivity.PAY_CB, f);
    boolean send = api.sendReq(request);
    if (!send) sendFailed(context, WxActivity.PAY_CB, f);
  }

  @Override
  public void subscribeMessage(SubscribeParams params, Context context, ResultCallback<Integer, String> f) {
    IWXAPI api = checkApi(context, null, f);
    if (api == null) return;
    SubscribeMessage.Req request = new SubscribeMessage.Req();
    request.templateID = params.templateID;
    request.scene = params.scene;
    request.reserved = "";
    WxActivity.registerCallback(WxActivity.SUBSCRIBE_CB, f);
    boolean send = api.sendReq(request);
    if (!send) sendFailed(context, WxActivity.SUBSCRIBE_CB, f);
  }

  @Override
  public void launchMiniProgram(LaunchMiniProgramParams params, Context context, ResultCallback<Integer, String> f) {
    IWXAPI api = checkApi(context, null, f);
    if (api == null) return;
    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
    req.userName = params.userName;
    req.path = params.path;
    // Types outside 0..2 fall back to release: -1 or 3 become release, while 1 passes through
    // unchanged.
    if (params.miniprogramType < 0 || params.miniprogramType > 2)
      req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
    else req.miniprogramType = params.miniprogramType;
    WxActivity.registerCallback(WxActivity.LAUNCH_CB, f);
    boolean send = api.sendReq(req);
    if (!send) sendFailed(context, WxActivity.LAUNCH_CB, f);
  }

  @Override
  public String getExtMsg() {
    // Last messageExt that WeChat delivered to WxActivity.onReq, or null if none has arrived.
    return WxActivity.extMsg;
  }

  @Override
  public void openCustomerServiceChat(CustomerServiceParams params, Context context, ResultCallback<Integer, String> f) {
    IWXAPI api = checkApi(context, null, f);
    if (api == null) return;

    WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
    req.corpId = params.corpId;
    req.url = params.url;
    WxActivity.registerCallback(WxActivity.CUSTOMER_CB, f);
    boolean send = api.sendReq(req);
    if (!send) sendFailed(context, WxActivity.CUSTOMER_CB, f);
  }
}
