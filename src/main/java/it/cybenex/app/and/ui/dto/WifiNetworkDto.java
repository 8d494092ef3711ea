/*
 * Renders one Wi-Fi network as a list row labelled with its SSID and band.
 */
package it.cybenex.app.and.ui.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.ObjectListAdapter;
import it.cybenex.app.and.model.WifiNetwork;
import it.cybenex.app.and.open.R;

public class WifiNetworkDto extends AbstractDto<WifiNetwork> {


    public WifiNetworkDto(WifiNetwork network) {

        super(network);
    }

    @Override
    public int getViewType() {

        return 0;
    }

    @Override
    public View createView(Context context, ObjectListAdapter<WifiNetwork, AbstractDto<WifiNetwork>> parent) {

        return LayoutInflater.from(context).inflate(R.layout.dto_wifi, null);
    }

    @Override
    public void bindView(Context context, View view, ObjectListAdapter<WifiNetwork, AbstractDto<WifiNetwork>> parent) {

        // Frequencies above 3000 count as the 5GHz band and everything else as 2.4GHz. For
        // example, 2412 gives "2.4GHz" and 5180 gives "5GHz", so the row reads like "MyNet
        // (5GHz)"; exactly 3000 still counts as 2.4GHz.
        final String type = getItem().getFrequency() > 3000 ? "5GHz" : "2.4GHz";

        ((TextView)view.findViewById(R.id.name_textview)).setText(getItem().getSsid() + " (" + type + ")");
    }
}
