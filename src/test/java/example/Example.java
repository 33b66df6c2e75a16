/*
 * A single Robolectric test walks the plug-in as a host app would, in a fixed order. It installs
 * WeChat and registers the host's launcher, then shares text and a webpage, logs in, pays,
 * subscribes, launches a mini program, opens a customer service chat, and last opens the app from
 * a message. Each step sends through Wx, reads back what WeChat got, answers, and lets the print
 * callback log the code and message. The steps read WeChat's last request, so each answer has to
 * follow its own request before the next job starts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lt.plugin.wx.Wx;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.ResultCallback;
import wechat.WeChat;
import wxcommon.CustomerServiceParams;
import wxcommon.LaunchMiniProgramParams;
import wxcommon.PayParams;
import wxcommon.ShareParams;
import wxcommon.SubscribeParams;

/**
 * Plays the host app: runs every job of the plug-in once, with the WeChat stand-in answering as a
 * user would. Run it with mvn test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  /** The host app's own launch activity. */
  public static class MainActivity extends Activity {
  }

  /**
   * Builds a callback that prints the job name with the code and message it gets, for example
   * "share text -> 0, null" for a default answer.
   */
  private static ResultCallback<Integer, String> print(final String job) {
    return (code, message) -> System.out.println(job + " -> " + code + ", " + message);
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    WeChat weChat = WeChat.install(app);
    ComponentName main = new ComponentName(app, MainActivity.class);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    // Registers MainActivity as the launcher, so that opening from a message at the end has an
    // activity to bring up.
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    Wx wx = new Wx();

    System.out.println("WeChat installed: " + wx.isWxInstalled(app));

    ShareParams share = new ShareParams();
    ShareParams.Text text = new ShareParams.Text();
    text.text = "Hello from the app";
    share.content = text;
    wx.share(share, app, print("share text"));
    // Reads the text back out of the extras WeChat was started with.
    System.out.println("WeChat got text: " + ((WXTextObject) new SendMessageToWX.Req(weChat.lastSent()).message.mediaObject).text);
    weChat.answer(new SendMessageToWX.Resp());

    ShareParams.Webpage page = new ShareParams.Webpage();
    page.webpageUrl = "https://example.com/article";
    // Reuses the same ShareParams, switching its content to a webpage with a title and turning on
    // the timeline.
    share.content = page;
    share.title = "An article";
    share.toTimeline = true;
    wx.share(share, app, print("share webpage to timeline"));
    System.out.println("WeChat got scene: " + new SendMessageToWX.Req(weChat.lastSent()).scene);
    weChat.answer(new SendMessageToWX.Resp());

    wx.login(app, print("login"));
    SendAuth.Resp auth = new SendAuth.Resp();
    // Copies the request's state into the answer and builds the code from it, so the printed code
    // shows which request it answers.
    auth.state = new SendAuth.Req(weChat.lastSent()).state;
    auth.code = "code-for-" + auth.state;
    weChat.answer(auth);

    // Registered before paying so it hears the pay result; the filter's action is the package name
    // plus .WX_PAY_RESP, the same as the pay test checks.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        System.out.println("pay broadcast: success " + intent.getBooleanExtra(Wx.SUCCESS_KEY, false)
            + ", " + intent.getStringExtra(Wx.MESSAGE_KEY));
      }
    }, new IntentFilter(app.getPackageName() + ".WX_PAY_RESP"), Context.RECEIVER_NOT_EXPORTED);
    PayParams pay = new PayParams();
    pay.appId = "wx-example";
    pay.partnerId = "merchant-1";
    pay.prepayId = "prepay-order-1";
    pay.nonceStr = "nonce-1";
    pay.timeStamp = "1765500000";
    pay.packageValue = "Sign=WXPay";
    pay.sign = "signed-by-the-app-server";
    wx.pay(pay, app, print("pay"));
    PayReq order = new PayReq();
    order.fromBundle(weChat.lastSent());
    System.out.println("WeChat got prepay id: " + order.prepayId);
    // A default PayResp has errCode 0, so the broadcast should report success true.
    weChat.answer(new PayResp());
    // Runs the main looper so the queued broadcast reaches the receiver before the next job
    // prints.
    shadowOf(Looper.getMainLooper()).idle();

    SubscribeParams subscribe = new SubscribeParams();
    subscribe.templateID = "template-news";
    subscribe.scene = 1000;
    wx.subscribeMessage(subscribe, app, print("subscribe message"));
    // Answering confirm should give code 0 and JSON with the open id, template id and scene 1000.
    weChat.answerSubscribe("confirm", "open-id-of-user");

    LaunchMiniProgramParams mini = new LaunchMiniProgramParams();
    mini.userName = "gh_example";
    mini.path = "pages/index/index";
    // miniprogramType is left at 0.
    wx.launchMiniProgram(mini, app, print("launch mini program"));
    System.out.println("WeChat got query: " + weChat.lastQueryPath() + " " + Arrays.toString(weChat.lastQueryArgs()));
    WXLaunchMiniProgram.Resp back = new WXLaunchMiniProgram.Resp();
    // Builds the ext message from one of the query's args, so the printout ties the answer to the
    // request.
    back.extMsg = "back from " + weChat.lastQueryArgs()[2];
    back.openId = "open-id-of-user";
    weChat.answer(back);

    CustomerServiceParams service = new CustomerServiceParams();
    service.corpId = "ww-corp";
    service.url = "https://example.com/service";
    wx.openCustomerServiceChat(service, app, print("customer service chat"));
    weChat.answer(new WXOpenCustomerServiceChat.Resp());

    // With a url as messageExt, this should set the ext message and start MainActivity with that
    // url as its data.
    weChat.openFromMessage("https://example.com/article?from=chat");
    System.out.println("message from WeChat: getExtMsg() = " + wx.getExtMsg());
    // Reads the launch intent that opening from the message started.
    Intent opened = shadowOf(app).getNextStartedActivity();
    System.out.println("opened " + opened.getComponent().getClassName() + " with " + opened.getData());
  }
}
