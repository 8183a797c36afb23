/*
 * Stand-in for com.zallatia.unipay.StructConfigParameters, part of the UniPay reader SDK copy whose
 * core is not in the source (not served here): the same audio settings profile as the uniMag SDK's
 * (IDTech.MSR.XMLManager.StructConfigParameters), plus the power-up delay; IOManager keeps clones of it.
 */
package com.zallatia.unipay;

public class StructConfigParameters extends IDTech.MSR.XMLManager.StructConfigParameters implements Cloneable {

    private short _powerupLastBeforeCMD = 200;

    public short getPowerupLastBeforeCMD() {
        return _powerupLastBeforeCMD;
    }

    public void setPowerupLastBeforeCMD(short value) {
        _powerupLastBeforeCMD = value;
    }

    @Override
    public StructConfigParameters clone() {
        try {
            return (StructConfigParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "{powerupLastBeforeCMD=" + _powerupLastBeforeCMD + "}";
    }
}
