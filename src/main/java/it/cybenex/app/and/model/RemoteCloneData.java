/*
 * Holds the settings of one cloned remote in public mutable fields, with no accessors or checks.
 */
package it.cybenex.app.and.model;

import java.io.Serializable;

public class RemoteCloneData implements Serializable {
    public byte type;
    public byte subType;
    public byte band;
    public byte bandCh;
    public double frequency;
    public boolean isFM;
    public boolean isAls;
    public boolean isManualMem;

    @Override
    public String toString() {
        return "RemoteCloneData{" +
                "type=" + type +
                ", subType=" + subType +
                ", band=" + band +
                ", bandCh=" + bandCh +
                ", frequency=" + frequency +
                ", isFM=" + isFM +
                ", isAls=" + isAls +
                ", isManualMem=" + isManualMem +
                '}';
    }
}
