package it.cybenex.app.and.model;

import it.app3.android.ut.adapter.AbstractModel;

import java.io.Serializable;

/**
 * A phone contact picked as a share's recipient. It travels in Intents, so it is Serializable, and
 * the selection flag lives on the model, not on the list row.
 */
public class Contact extends AbstractModel implements Serializable {

    protected String name;
    protected String phone;
    protected boolean selected;

    public Contact() {
    }

    public Contact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "Contact{" + "name='" + name + '\'' + ", phone='" + phone + '\'' + ", selected=" + selected + '}';
    }
}
