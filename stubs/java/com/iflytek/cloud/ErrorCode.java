// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.ErrorCode (no registry serves the SDK).
package com.iflytek.cloud;

public class ErrorCode {

    public static final int SUCCESS = 0;
}
