/*
 * Stand-in for the WeChat app, which no machine here has. Installed on Robolectric's device, it is
 * package com.tencent.mm: it records what the app's SDK sends it, and answers, once the user has
 * acted, through the SDK's own channel to the app's entry activities, as WeChat does.
 */
package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;

public class WeChat {
  public static final String PACKAGE = "com.tencent.mm";

  private final Application app;
  private final Provider provider;

  private WeChat(Application app, Provider provider) {
    this.app = app;
    this.provider = provider;
  }

  /** Puts WeChat on the device, with the pay entry its SDK asks for and its request provider. */
  public static WeChat install(Application app) {
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = PACKAGE;
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
        PACKAGE + ".plugin.wallet.pay.PayEntryActivity");
    shadowOf(app.getPackageManager()).installPackage(info);
    ProviderInfo p = new ProviderInfo();
    p.authority = "com.tencent.mm.sdk.comm.provider";
    p.packageName = PACKAGE;
    return new WeChat(app, Robolectric.buildContentProvider(Provider.class).create(p).get());
  }

  /** The extras of the last request the app started WeChat with: share, login, pay. */
  public Bundle lastSent() {
    Intent last = lastStarted(PACKAGE);
    return last == null ? null : last.getExtras();
  }

  /** The last activity started in a package; those started before it are passed over. */
  private Intent lastStarted(String pkg) {
    Intent last = null;
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (i.getComponent() != null && pkg.equals(i.getComponent().getPackageName())) last = i;
    }
    return last;
  }

  /** The path of the last query to the provider: mini program, subscribe, customer service. */
  public String lastQueryPath() {
    return provider.uri == null ? null : provider.uri.getLastPathSegment();
  }

  /** The selection args of that query, which carry the request. */
  public String[] lastQueryArgs() {
    return provider.args;
  }

  /** Answers the app as the user left WeChat: pay to its pay entry, the rest to its entry. */
  public Activity answer(BaseResp resp) throws Exception {
    Bundle b = new Bundle();
    resp.toBundle(b);
    return deliver(b, resp instanceof PayResp ? ".wxapi.WXPayEntryActivity" : MMessageActV2.DEFAULT_ENTRY_CLASS_NAME);
  }

  /** Opens the app from an app message in a chat, carrying its messageExt. */
  public Activity openFromMessage(String messageExt) throws Exception {
    ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
    req.message = new WXMediaMessage();
    req.message.messageExt = messageExt;
    Bundle b = new Bundle();
    req.toBundle(b);
    return deliver(b, MMessageActV2.DEFAULT_ENTRY_CLASS_NAME);
  }

  /**
   * Answers the last subscribe request with the user's action, as WeChat does: an app message whose
   * messageExt is a uri, with a query that the SDK turns into a SubscribeMessage.Resp.
   */
  public Activity answerSubscribe(String action, String openId) throws Exception {
    // The request's args: app id, open type, scene, template id, reserved.
    String[] a = provider.args;
    String ext = new Uri.Builder().appendQueryParameter("wx_internal_resptype", "subscribemessage")
        .appendQueryParameter("ret", "0").appendQueryParameter("openid", openId)
        .appendQueryParameter("template_id", a[3]).appendQueryParameter("scene", a[2])
        .appendQueryParameter("action", action).appendQueryParameter("reserved", a[4])
        .build().toString();
    return openFromMessage(ext);
  }

  @SuppressWarnings("unchecked")
  private Activity deliver(Bundle b, String entry) throws Exception {
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.targetClassName = app.getPackageName() + entry;
    args.bundle = b;
    MMessageActV2.send(app.createPackageContext(PACKAGE, 0), args);
    Intent i = lastStarted(app.getPackageName());
    i.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
    return Robolectric.buildActivity(c, i).create().get();
  }

  /** Where the SDK's queries land. */
  public static class Provider extends ContentProvider {
    Uri uri;
    String[] args;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      this.uri = uri;
      this.args = selectionArgs;
      return null;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
