/* Stand-in for the WeChat open SDK (its AAR fails the JVM's verifier): an image to share. */
package com.tencent.mm.opensdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
  public byte[] imageData;
}
