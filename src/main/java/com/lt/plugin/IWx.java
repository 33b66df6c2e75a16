/*
 * Declares the calls a host app makes into the WeChat plug-in. Each job but the installed check
 * and getExtMsg takes a Context and reports back once through a callback with an integer code and
 * a string message.
 */
package com.lt.plugin;

import android.content.Context;

import util.ResultCallback;
import wxcommon.CustomerServiceParams;
import wxcommon.LaunchMiniProgramParams;
import wxcommon.PayParams;
import wxcommon.ShareParams;
import wxcommon.SubscribeParams;

/** What an app calls of the WeChat plug-in. */
public interface IWx {
  boolean isWxInstalled(Context context);

  void share(ShareParams params, Context context, ResultCallback<Integer, String> f);

  void login(Context context, ResultCallback<Integer, String> f);

  void pay(PayParams params, Context context, ResultCallback<Integer, String> f);

  void subscribeMessage(SubscribeParams params, Context context, ResultCallback<Integer, String> f);

  void launchMiniProgram(LaunchMiniProgramParams params, Context context, ResultCallback<Integer, String> f);

  /**
   * The tests expect this to return the messageExt of the app message WeChat last opened the app
   * with.
   */
  String getExtMsg();

  void openCustomerServiceChat(CustomerServiceParams params, Context context, ResultCallback<Integer, String> f);
}
