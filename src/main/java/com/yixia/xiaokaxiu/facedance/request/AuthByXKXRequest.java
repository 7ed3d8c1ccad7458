/*
 * Sends the login request to the app_login endpoint. On success it turns the returned JSON object
 * into a MemberModel and stores it back in requestResult.data.
 */
package com.yixia.xiaokaxiu.facedance.request;

import com.google.gson.JsonElement;
import com.yixia.model.MemberModel;
import com.yixia.request.BaseDataRequest;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;

public class AuthByXKXRequest extends BaseDataRequest {
    @Override
    public String getRequestUrl() {
        return GameConfig.apiBaseUrl + "/member/api/app_login";
    }

    @Override
    public void processRequestResult() {
        super.processRequestResult();
        if (requestResult.isSuccess()) {
            try {
                // If the conversion throws, data keeps the raw JsonElement, so callers may see
                // either type.
                requestResult.data = MemberModel.fromDataDic(((JsonElement) requestResult.data).getAsJsonObject());
            } catch (Exception e) {
            }
        }
    }
}
