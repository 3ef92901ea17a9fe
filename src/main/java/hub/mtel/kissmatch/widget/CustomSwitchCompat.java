/*
 * A switch whose state can be set from code without notifying its listener. It does this by
 * remembering the listener passed in and detaching it around the change.
 */
package hub.mtel.kissmatch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class CustomSwitchCompat extends SwitchCompat {

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public CustomSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Because the stored listener is detached only during this call, user toggles still notify
     * while programmatic updates stay silent.
     */
    public void setCheckedState(boolean checked){
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
        this.onCheckedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }
}
