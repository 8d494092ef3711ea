package it.cybenex.app.and.model;

import it.app3.android.ut.adapter.AbstractModel;

/**
 * One entry of an icon picker: the drawable shown and the code the device and ControlAction store
 * for it. Only the selection changes after construction.
 */
public class ActionIcon extends AbstractModel {

    protected final int drawableId;
    protected final int iconCode;
    protected boolean selected;

    public ActionIcon(int drawableId, int iconCode) {
        this.drawableId = drawableId;
        this.iconCode = iconCode;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getIconCode() {
        return iconCode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
