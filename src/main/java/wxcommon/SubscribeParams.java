/*
 * Template and scene for a subscribe message request.
 */
package wxcommon;

public class SubscribeParams {
  public String templateID;
  public int scene;
}
