/*
 * Contract for requests that supply their body as a raw byte array.
 */
package com.bradetia.IServiceBridge.data.object;

public interface IPostRequest {
    public byte[] getBody();
}
