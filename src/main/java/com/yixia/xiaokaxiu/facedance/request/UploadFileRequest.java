/*
 * Targets the file upload endpoint. On success it replaces the response JSON in requestResult.data
 * with the string found under the "url" key.
 */
package com.yixia.xiaokaxiu.facedance.request;

import com.google.gson.JsonElement;
import com.yixia.util.JsonUtil;
import com.yixia.request.BaseDataRequest;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;

public class UploadFileRequest extends BaseDataRequest {
    @Override
    public String getRequestUrl() {
        return GameConfig.apiBaseUrl + "/common/api/upload_file";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (requestResult.isSuccess()) {
            // The base class leaves data as a JsonElement, and it must be a JSON object for
            // getAsJsonObject to succeed.
            JsonElement data = (JsonElement) requestResult.data;
            requestResult.data = JsonUtil.getString(data.getAsJsonObject(), "url");
        }
    }
}
