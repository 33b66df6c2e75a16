package com.lt.plugin.wx.wxapi;

import com.lt.plugin.wx.WxActivity;

/** WeChat starts this by name with its pay answers. */
public class WXPayEntryActivity extends WxActivity {
}
