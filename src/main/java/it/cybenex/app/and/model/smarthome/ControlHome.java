package it.cybenex.app.and.model.smarthome;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

import java.io.Serializable;

/**
 * Home model; its rooms are listed by the home id. Passed between screens as a Serializable extra.
 */
public class ControlHome extends AbstractModel implements Serializable {

    /**
     * FIELDS
     */

    @Expose
    Long id;

    @Expose
    String name;

    /**
     * METHODS
     */

    public Long getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    @Override
    public String toString() {

        return "ControlHome{" + "id=" + id + ", name='" + name + '\'' + '}';
    }
}
