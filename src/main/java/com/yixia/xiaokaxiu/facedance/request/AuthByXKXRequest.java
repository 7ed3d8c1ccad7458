package com.yixia.xiaokaxiu.facedance.request;

import com.a.a.j;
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
                MemberModel memberModel = (MemberModel) MemberModel.fromDataDic(((j) requestResult.data).l());
                requestResult.data = memberModel;
            } catch (Exception e) {
            }
        }
    }
}
