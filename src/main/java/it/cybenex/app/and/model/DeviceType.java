/*
 * Lists the device models, each with the raw numeric code that identifies it. fromRaw turns a code
 * into a constant. The static checks sort a raw code into the Dory, Link or Solo family without
 * needing a constant.
 */
package it.cybenex.app.and.model;

public enum DeviceType {
    Solo(1), SoloMini(2), SoloEvo(3), SoloLite(4), SoloDistance(8), Dory(11), DoryMini(12), SoloVinci(21), Link(31), Air4HomeBasic(49), Air4HomePro(50), FakeShareDeviceLink(257);

    private final int type;

    DeviceType(int type) {
        this.type = type;
    }

    /**
     * Unknown codes fall back to Solo: fromRaw(11) gives Dory, while fromRaw(99) gives Solo.
     */
    public static DeviceType fromRaw(int raw) {
        switch (raw) {
            case 257:
                return FakeShareDeviceLink;
            case 31:
                return Link;
            case 3:
                return SoloEvo;
            case 1:
                return Solo;
            case 2:
                return SoloMini;
            case 4:
                return SoloLite;
            case 8:
                return SoloDistance;
            case 11:
                return Dory;
            case 12:
                return DoryMini;
            case 49:
                return Air4HomeBasic;
            case 50:
                return Air4HomePro;
            case 21:
                return SoloVinci;
            default:
                break;
        }
        return Solo;
    }

    public int getType() {
        return type;
    }

    /**
     * True only for 11 and 12, the codes of Dory and DoryMini.
     */
    public static boolean isDory(int type) {
        return type >= 11 && type <= 12;
    }

    /**
     * Only 31 counts; FakeShareDeviceLink's 257 does not.
     */
    public static boolean isLink(int type) {
        return type == 31;
    }

    /**
     * Any code up to 8 qualifies, including 5, 6 and 7, which no constant uses, plus 21 for
     * SoloVinci.
     */
    public static boolean isSolo(int type) {
        return type <= 8 || type == 21;
    }
}
