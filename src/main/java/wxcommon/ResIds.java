package wxcommon;

import com.lt.plugin.wx.R;

/** The plug-in's string ids, from R. */
public class ResIds {
  public static class Strings {
    public static final int p_wx_no_config = R.string.p_wx_no_config;
    public static final int p_wx_not_install = R.string.p_wx_not_install;
    public static final int p_wx_send_failed = R.string.p_wx_send_failed;
  }
}
