/*
 * Robolectric tests that drive Wx through each job against a WeChat package installed on the
 * device. A test calls a Wx method, reads what reached WeChat (the extras of the activity it
 * started, or the provider query), has WeChat answer, then checks the code and message that the
 * Result callback got. Wx and WxActivity hold static state that outlives a test, so setUp clears
 * it first. Tests that skip installWeChat run with no WeChat, so calls fail at once. The helpers
 * pay, subscribe, launch and openFromMessage hold the steps shared by the success and error cases.
 */
package com.lt.plugin.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import util.ResultCallback;
import wechat.WeChat;
import wxcommon.CustomerServiceParams;
import wxcommon.LaunchMiniProgramParams;
import wxcommon.PayParams;
import wxcommon.ShareParams;
import wxcommon.SubscribeParams;

@RunWith(RobolectricTestRunner.class)
public class WxTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Wx wx = new Wx();
  private final Result result = new Result();
  /**
   * Set only by installWeChat; it stays null in tests that run without WeChat.
   */
  private WeChat weChat;

  /** Keeps what a callback was called with. */
  static class Result implements ResultCallback<Integer, String> {
    Integer code;
    String message;

    @Override
    public void onResult(Integer code, String message) {
      // Each call overwrites both fields, so a test that reuses this callback for a second job
      // sees only that job's answer.
      this.code = code;
      this.message = message;
    }
  }

  @Before
  public void setUp() {
    // Robolectric keeps statics within a run.
    Wx.apiCache.clear();
    // Clears pending callbacks, the ext message and the app id, so no test sees a request or an
    // answer left over from another.
    WxActivity.callbacks.clear();
    WxActivity.extMsg = null;
    WxActivity.appId = null;
  }

  private void installWeChat() {
    // Adds the WeChat package and its request provider; lastSent, answer and the query accessors
    // all go through this instance.
    weChat = WeChat.install(app);
  }

  @Test
  public void withoutWeChatLoginReportsNotInstalled() {
    // With no WeChat installed, login fails before anything is sent: the toast and the callback
    // both carry the not-installed string, with code 100.
    assertFalse(wx.isWxInstalled(app));
    wx.login(app, result);
    String m = app.getString(R.string.p_wx_not_install);
    assertEquals(m, ShadowToast.getTextOfLatestToast());
    assertEquals(100, (int) result.code);
    assertEquals(m, result.message);
  }

  @Test
  public void shareWebpageToTimeline() throws Exception {
    installWeChat();
    assertTrue(wx.isWxInstalled(app));
    ShareParams params = new ShareParams();
    ShareParams.Webpage page = new ShareParams.Webpage();
    page.webpageUrl = "https://example.com/page";
    params.content = page;
    params.toTimeline = true;
    wx.share(params, app, result);
    // Rebuilds the request from the extras of the last activity started in WeChat's package.
    SendMessageToWX.Req req = new SendMessageToWX.Req(weChat.lastSent());
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
    assertEquals(page.webpageUrl, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    // A default answer has errCode 0, so the test expects code 0 and a null message.
    weChat.answer(new SendMessageToWX.Resp());
    assertEquals(0, (int) result.code);
    assertNull(result.message);
  }

  @Test
  public void login() throws Exception {
    installWeChat();
    wx.login(app, result);
    // Login asks for the snsapi_userinfo scope, and the callback message is the auth code from
    // WeChat's answer.
    assertEquals("snsapi_userinfo", new SendAuth.Req(weChat.lastSent()).scope);
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.code = "auth-code";
    weChat.answer(resp);
    assertEquals(0, (int) result.code);
    assertEquals("auth-code", result.message);
  }

  /**
   * Sends a signed order, answers it with the given errCode and errStr, and checks the broadcast
   * that follows. Its action is the package name plus .WX_PAY_RESP, it is limited to the app's
   * package, and it carries the same message as the callback. It is returned so the caller can
   * check the success flag.
   */
  private Intent pay(int errCode, String errStr) throws Exception {
    installWeChat();
    PayParams params = new PayParams();
    params.appId = "wx-order-app";
    params.partnerId = "partner";
    params.prepayId = "prepay-1";
    params.nonceStr = "nonce";
    params.timeStamp = "1700000000";
    params.packageValue = "Sign=WXPay";
    params.sign = "sign";
    wx.pay(params, app, result);
    PayReq req = new PayReq();
    req.fromBundle(weChat.lastSent());
    assertEquals("prepay-1", req.prepayId);
    PayResp resp = new PayResp();
    resp.errCode = errCode;
    resp.errStr = errStr;
    weChat.answer(resp);
    // Takes the latest broadcast, because the list also holds earlier ones from the same run.
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    Intent broadcast = sent.get(sent.size() - 1);
    assertEquals(app.getPackageName() + ".WX_PAY_RESP", broadcast.getAction());
    assertEquals(app.getPackageName(), broadcast.getPackage());
    assertEquals(result.message, broadcast.getStringExtra(Wx.MESSAGE_KEY));
    return broadcast;
  }

  @Test
  public void payAnswersCallbackAndBroadcast() throws Exception {
    Intent broadcast = pay(BaseResp.ErrCode.ERR_OK, null);
    assertEquals(0, (int) result.code);
    // A null errStr shows up as JSON null, and the keys come in the order errCode, errStr.
    assertEquals("{\"errCode\":0,\"errStr\":null}", result.message);
    assertTrue(broadcast.getBooleanExtra(Wx.SUCCESS_KEY, false));
  }

  /**
   * Subscribe goes out as a provider query on path openTypeWebview. The answer comes back through
   * answerSubscribe, with the user's action and an open id.
   */
  private void subscribe(String action) throws Exception {
    installWeChat();
    SubscribeParams params = new SubscribeParams();
    params.templateID = "template-1";
    params.scene = 7;
    wx.subscribeMessage(params, app, result);
    assertEquals("openTypeWebview", weChat.lastQueryPath());
    weChat.answerSubscribe(action, "open-id-1");
  }

  @Test
  public void subscribeMessageConfirmed() throws Exception {
    subscribe("confirm");
    assertEquals(0, (int) result.code);
    // On confirm, the message joins WeChat's open id with the template id and scene from the
    // request, template-1 and 7.
    assertEquals("{\"openid\":\"open-id-1\",\"template_id\":\"template-1\",\"scene\":7}", result.message);
  }

  /**
   * Returns the provider's selection args: index 1 holds the user name and index 3 the mini
   * program type as text.
   */
  private String[] launch(int type) {
    installWeChat();
    LaunchMiniProgramParams params = new LaunchMiniProgramParams();
    params.userName = "gh_mini";
    params.path = "pages/index";
    params.miniprogramType = type;
    wx.launchMiniProgram(params, app, result);
    assertEquals("launchWXMiniprogram", weChat.lastQueryPath());
    return weChat.lastQueryArgs();
  }

  @Test
  public void launchMiniProgram() throws Exception {
    String[] args = launch(WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW);
    assertEquals("gh_mini", args[1]);
    // The PREVIEW type arrives as the string 2.
    assertEquals("2", args[3]);
    WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
    resp.extMsg = "from-mini";
    resp.openId = "open-id-2";
    weChat.answer(resp);
    assertEquals(0, (int) result.code);
    // The message carries ext_msg and open_id from WeChat's answer, in that order.
    assertEquals("{\"ext_msg\":\"from-mini\",\"open_id\":\"open-id-2\"}", result.message);
  }

  @Test
  public void openCustomerServiceChat() throws Exception {
    installWeChat();
    CustomerServiceParams params = new CustomerServiceParams();
    params.corpId = "corp";
    params.url = "https://work.example.com/kf";
    wx.openCustomerServiceChat(params, app, result);
    assertEquals("openCustomerServiceChat", weChat.lastQueryPath());
    assertEquals("corp", weChat.lastQueryArgs()[1]);
    weChat.answer(new WXOpenCustomerServiceChat.Resp());
    assertEquals(0, (int) result.code);
    // An answer with nothing to return gives an empty message, not null.
    assertEquals("", result.message);
  }

  /** Opens the app from an app message; returns the intent that brought the app up. */
  private Intent openFromMessage(String messageExt) throws Exception {
    installWeChat();
    // The host app's own launcher.
    ComponentName launcher = new ComponentName(app, "com.lt.host.MainActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    // Gives the app a main launcher activity, so the entry activity has something to bring up.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    Activity entry = weChat.openFromMessage(messageExt);
    assertEquals(messageExt, wx.getExtMsg());
    // The entry activity finishes itself after it hands on the message, and it starts the host's
    // launcher.
    assertTrue(entry.isFinishing());
    Intent opened = shadowOf(entry).getNextStartedActivity();
    assertEquals(launcher, opened.getComponent());
    return opened;
  }

  @Test
  public void messageFromWeChatOpensItsUrl() throws Exception {
    // A messageExt that parses as a url becomes the data of the launch intent.
    assertEquals(Uri.parse("https://example.com/news/1"), openFromMessage("https://example.com/news/1").getData());
  }

  // Error paths.

  @Test
  public void requestTheSdkRefusesShowsSendFailed() {
    installWeChat();
    ShareParams params = new ShareParams();
    params.content = new ShareParams.Text();
    // A Text with null text is expected to be refused before it reaches WeChat, which gives the
    // send-failed toast and code 100.
    wx.share(params, app, result);
    assertEquals(app.getString(R.string.p_wx_send_failed), ShadowToast.getTextOfLatestToast());
    assertEquals(100, (int) result.code);
  }

  @Test
  public void shareCancelledAndLoginRefused() throws Exception {
    installWeChat();
    ShareParams params = new ShareParams();
    ShareParams.Text text = new ShareParams.Text();
    text.text = "hello";
    params.content = text;
    wx.share(params, app, result);
    SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
    shared.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    weChat.answer(shared);
    // A user cancel gives code 1.
    assertEquals(1, (int) result.code);
    wx.login(app, result);
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
    resp.errStr = "denied";
    weChat.answer(resp);
    // An auth denial gives code 100, with WeChat's errStr as the message.
    assertEquals(100, (int) result.code);
    assertEquals("denied", result.message);
  }

  @Test
  public void subscribeNotConfirmedReportsTheAction() throws Exception {
    subscribe("cancel");
    // Any action other than confirm gives code 1, with the action itself as the message.
    assertEquals(1, (int) result.code);
    assertEquals("cancel", result.message);
  }

  @Test
  public void payFailureBroadcastsNoSuccess() throws Exception {
    Intent broadcast = pay(BaseResp.ErrCode.ERR_USER_CANCEL, "cancelled");
    assertEquals(1, (int) result.code);
    // ERR_USER_CANCEL is -2: the message holds both fields, and the broadcast's success flag is
    // false.
    assertEquals("{\"errCode\":-2,\"errStr\":\"cancelled\"}", result.message);
    assertFalse(broadcast.getBooleanExtra(Wx.SUCCESS_KEY, true));
  }

  @Test
  public void miniProgramTypeOutsideRangeGoesAsRelease() {
    // Type 5 is out of range, so it is sent as 0, the same as a release build.
    assertEquals("0", launch(5)[3]);
  }

  @Test
  public void messageThatIsNoUrlOpensTheAppWithoutData() throws Exception {
    // Text that is not a url opens the app with no data on the intent.
    assertNull(openFromMessage("room=42").getData());
  }
}
