/*
 * A plain View with the three standard constructors, so it can be built in code or inflated from a
 * layout with attributes and a default style.
 */
package com.talrator.services;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TalraTorCenterView extends View {
    
    public TalraTorCenterView(Context context) {
        super(context);
    }

    public TalraTorCenterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TalraTorCenterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }    
}
