// Stand-in for the device-id SDK: the ids it delivers.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();

    boolean isSupported();
}
