/*
 * A room model with the id of its home, its own id and a name, each marked @Expose so that a Gson
 * built with excludeFieldsWithoutExposeAnnotation reads and writes it.
 */
package it.cybenex.app.and.model.smarthome;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

public class ControlRoom extends AbstractModel {

    /**
     * FIELDS
     */

    @Expose
    long homeId;

    /**
     * This id is boxed, so it stays null when the JSON has no id. The primitive homeId falls back
     * to 0 in the same case.
     */
    @Expose
    Long id;

    @Expose
    String name;

    /**
     * METHODS
     */

    public long getHomeId() {

        return homeId;
    }

    public Long getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    public void setHomeId(long homeId) {

        this.homeId = homeId;
    }

    public void setId(Long id) {

        this.id = id;
    }

    public void setName(String name) {

        this.name = name;
    }

    @Override
    public String toString() {

        // This labels the output ControlHome and lists id, name and homeId in that order.
        return "ControlHome{" + "id=" + id + ", name='" + name + '\'' + ", homeId=" + homeId + '}';
    }
}
