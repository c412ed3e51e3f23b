/*
 * Keeps its own copy of the change listener, so setCheckedSilent can unhook it, set the state,
 * then hook it back.
 */
package br.com.renlavex.core;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A switch whose state can be set from code without telling its change listener.
 */
public class NonStupidSwitch extends SwitchCompat {

    private OnCheckedChangeListener listener;

    public NonStupidSwitch(Context context) {
        super(context);
    }

    public NonStupidSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedSilent(boolean checked) {
        // super is called so the saved copy is not overwritten with null, and the state changes
        // while no listener is attached.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
