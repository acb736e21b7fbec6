// Stands in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXWebpageObject (no registry serves the old SDK).
package com.tencent.mm.sdk.modelmsg;

/**
 * A web page to share: its address.
 */
public class WXWebpageObject {

    public String webpageUrl;
}
