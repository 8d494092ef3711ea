/*
 * Wraps a ControlAction so it can be triggered through a Share. The constructor copies the
 * action's number, name and icon, takes the serial from the share's device and leaves the address
 * empty. The cloud id comes from the share's record key.
 */
package it.cybenex.app.and.model;

public class ShareGateAction extends ControlAction
{
    protected Share mShare;

    /**
     * The serial is fixed here from the given share; a later setShare does not change it.
     */
    public ShareGateAction(Share share, ControlAction controlAction)
    {
        super(controlAction.getNumber(), "", share.getDeviceSerial());
        mShare = share;

        setName(controlAction.getName());
        setIcon(controlAction.getIcon());
    }

    @Override
    public String getAddress()
    {
        return address;
    }

    /**
     * Narrows the share's Long id to int; a null id throws on unboxing.
     */
    @Override
    public int getCloudId()
    {
        return mShare.getId().intValue();
    }

    @Override
    public int getIcon()
    {
        return icon;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public int getNumber()
    {
        return number;
    }

    @Override
    public int getSerial()
    {
        return serial;
    }

    public Share getShare()
    {
        return mShare;
    }

    @Override
    public void setAddress(String address)
    {
        this.address = address;
    }

    @Override
    public void setIcon(int icon)
    {
        this.icon = icon;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public void setNumber(int number)
    {
        this.number = number;
    }

    @Override
    public void setSerial(int serial)
    {
        this.serial = serial;
    }

    public void setShare(Share share)
    {
        mShare = share;
    }

    @Override
    public String toString()
    {
        return "ShareGateAction{" +
                "mShare=" + mShare +
                '}';
    }
}
