// Stand-in of the outside helper library's AbstractModel, which can't be had: the base of the
// app's models, Serializable so they travel in intents, with no fields of its own so that the
// JSON the stores write holds only the model's data.
package it.app3.android.ut.adapter;

import java.io.Serializable;

public abstract class AbstractModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
