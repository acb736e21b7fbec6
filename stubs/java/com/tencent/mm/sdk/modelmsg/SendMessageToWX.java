// Stands in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.SendMessageToWX (no registry serves the old SDK).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Sharing a message to a chat (session) or to Moments (timeline).
 */
public class SendMessageToWX {

    public static class Req extends BaseReq {

        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        /** WeChat refuses a share without a message or without the page's address. */
        @Override
        public boolean checkArgs() {
            return message != null && message.mediaObject != null
                    && message.mediaObject.webpageUrl != null && message.mediaObject.webpageUrl.length() > 0;
        }
    }

    public static class Resp extends BaseResp {
    }
}
