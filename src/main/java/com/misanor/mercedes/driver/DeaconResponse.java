/*
 * Immutable pair of a channel and a payload; the package-private constructor limits creation to
 * code in this package.
 */
package com.misanor.mercedes.driver;

public class DeaconResponse {
    private final String channel;
    private final String payload;

    DeaconResponse(String channel, String payload) {
        this.channel = channel;
        this.payload = payload;
    }

    public String getPayload(){
        return  payload;
    }

    public String getChannel(){
        return  channel;
    }
}
