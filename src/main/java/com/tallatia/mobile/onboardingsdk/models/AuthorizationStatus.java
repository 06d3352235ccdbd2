/*
 * Holds a single client id through a setter and a getter. The id is null until setClientId is
 * called.
 */
package com.tallatia.mobile.onboardingsdk.models;

public class AuthorizationStatus {
    private String client_id;

    public void setClientId(String client_id){
        this.client_id = client_id;
    }

    public String getClientId(){
        return this.client_id;
    }
}
