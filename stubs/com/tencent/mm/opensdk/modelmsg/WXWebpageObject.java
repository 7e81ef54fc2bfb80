/* Stand-in for the WeChat open SDK (its AAR fails the JVM's verifier): a web page to share. */
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
  public String webpageUrl;
}
