/* Stand-in for the WeChat open SDK (its AAR fails the JVM's verifier): a mini program to share. */
package com.tencent.mm.opensdk.modelmsg;

public class WXMiniProgramObject implements WXMediaMessage.IMediaObject {
  public String webpageUrl;
  public String userName;
  public String path;
  public int miniprogramType;
}
