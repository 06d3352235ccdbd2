package com.tallatia.mobile.core.listeners;

import com.tallatia.mobile.core.models.ServiceToken;

public interface TokenListener {
    void onSuccess(ServiceToken token);

    void onError(int statusCode, String msg);

    void onFailure(Throwable t);
}
