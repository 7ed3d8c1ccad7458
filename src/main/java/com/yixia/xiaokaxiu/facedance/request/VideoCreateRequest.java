/*
 * Points the base request at the create_video endpoint and keeps the base class's result handling,
 * so data is whatever BaseDataRequest produces.
 */
package com.yixia.xiaokaxiu.facedance.request;

import com.yixia.request.BaseDataRequest;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;

public class VideoCreateRequest extends BaseDataRequest {
    @Override
    public String getRequestUrl() {
        return GameConfig.apiBaseUrl + "/video/api/create_video";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
    }
}
