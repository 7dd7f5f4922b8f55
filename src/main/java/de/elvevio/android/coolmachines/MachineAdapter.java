/*
 * Fills list rows with a machine's id and a preview image whose drawable name is built from its
 * texture and size.
 */
package de.elvevio.android.coolmachines;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvevio.android.coolmachines.machines.Ball;
import de.elvevio.android.coolmachines.machines.Button;
import de.elvevio.android.coolmachines.machines.Machine;
import de.elvevio.android.coolmachines.machines.Sensor;

public class MachineAdapter extends ArrayAdapter<Machine> {

    private final int resource;

    public MachineAdapter(Context context, int resource, Machine[] machines) {
        super(context, resource, machines);
        this.resource = resource;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates the layout only otherwise.
        View v = convertView;
        if (v == null) {
            //first time create and setup the layout component
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(resource, null);
        }
        ImageView img = v.findViewById(R.id.machine);
        TextView txt = v.findViewById(R.id.machineName);
        Machine machine = getItem(position);
        txt.setText(machine.getId());

        // Sizes are multiplied by ten and rounded: texture plank with w 2.5 and h 0.3 gives
        // plank_25x3, and a Ball uses only its width, giving gear_12 for w 1.2. Sensors and
        // buttons then get a sensor_ or button_ prefix.
        String drawableId = machine.getTexture()+"_"+Math.round(machine.getW()*10f);

        if (!(machine instanceof Ball)) {
            drawableId += "x" + Math.round(machine.getH() * 10f);
        }

        if (machine instanceof Sensor) drawableId = "sensor_"+drawableId;
        if (machine instanceof Button) drawableId = "button_"+drawableId;
            Log.i(this.getClass().getSimpleName(), "machine drawable: "+ drawableId);
        // getIdentifier returns 0 when no drawable has that name, and that case is logged as a
        // warning.
        int id = getContext().getResources().getIdentifier(drawableId, "drawable", BuildConfig.APPLICATION_ID);
        if (id == 0) {
            Log.w(this.getClass().getSimpleName(),"machine drawable not found: "+drawableId);
        }
        img.setImageResource(id);
        return v;
    }
}
