/*
 * Action of a Dory device that adds no fields and only forwards constructors; its cloud id of 0
 * feeds equality and view tags.
 */
package it.cybenex.app.and.model;

public class ActionDory extends ControlAction   {
    public ActionDory() {
        super();
    }

    public ActionDory(int number, String address, int serial) {
        super(number, address, serial);
    }

    public ActionDory(int number, String address, int serial, String name, int icon) {
        super(number, address, serial, name, icon);
    }


    @Override
    public int getCloudId() {
        return 0;
    }

}
