package com.lt.plugin.wx.wxapi;

import com.lt.plugin.wx.WxActivity;

/** WeChat starts this by name with its answers. */
public class WXEntryActivity extends WxActivity {
}
