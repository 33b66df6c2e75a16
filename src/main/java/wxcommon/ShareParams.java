/*
 * One share request: the class of content picks the kind of message, and the title, description
 * and thumbnail go with it.
 */
package wxcommon;

import android.graphics.Bitmap;

/** What to share: content is one of the classes below. */
public class ShareParams {
  /**
   * When true, the tests expect the request to go to the timeline scene.
   */
  public boolean toTimeline;
  public Object content;
  public String title;
  public String description;
  public Bitmap thumb;

  public static class Text {
    public String text;
  }

  public static class Webpage {
    public String webpageUrl;
  }

  public static class Image {
    /**
     * Raw image bytes, not a url or a path.
     */
    public byte[] imageData;
  }

  public static class Music {
    public String url;
    public String dataUrl;
    public String albumUrl;
    public String lyric;
  }

  public static class Video {
    public String videoUrl;
  }

  public static class MiniProgram {
    public String webpageUrl;
    public int miniprogramType;
    public String userName;
    public String path;
    public boolean withShareTicket;
  }
}
