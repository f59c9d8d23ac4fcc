/*
 * Shows a color palette in a dialog and passes the chosen color to a listener. The color and
 * listener can be set before or after the view exists. The setters always store the value in a
 * field, and push it to the palette control at once only if the view is already built.
 * onViewCreated applies the stored values when the view is built, so the order of these calls does
 * not matter. Tablets get the wide layout with no dialog title, and other devices get the narrow
 * layout with a title.
 */
package net.drarefen.transaction.ui.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import net.drarefen.transaction.ui.indicators.view.ColorsPallet;

import unnamed.DeviceUtils;

public class ColorPickerFragment extends DialogFragment {

    /**
     * Passed to the palette unchanged if setSelectedColor is never called before the view is
     * created.
     */
    private int                          selectedColor   = 0;
    private ColorsPallet.ColorSelectListener colorListener;


    public  void setSelectedColor(int color)
    {
        this.selectedColor = color;
        // Before inflation there is no control to update, so only the field is kept, for
        // onViewCreated to apply.
        if (getView() == null) 
            return;
                
        final ColorsPallet colorCtrl = (ColorsPallet)getView().findViewById(net.drarefen.transaction.R.id.colors);
        if (colorCtrl != null) {
            colorCtrl.setCurrentColor(color);
        }
    }
    
    public void setColorListener(ColorsPallet.ColorSelectListener listener)
    {
        this.colorListener = listener;
        // Same deferral as in setSelectedColor: a null view means the listener is attached later
        // in onViewCreated.
        if (getView() == null) 
            return;
        
        final ColorsPallet colorCtrl = (ColorsPallet)getView().findViewById(net.drarefen.transaction.R.id.colors);
        if (colorCtrl != null) {
            colorCtrl.setOnColorSelectedListener(listener);
        }
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Dialog dlg = getDialog();
        
        // Picks both the layout and the title handling from the device class; the two branches use
        // different layout resources.
        if (!DeviceUtils.isTablet()) {
            dlg.setTitle(net.drarefen.transaction.R.string.line_color);
            return inflater.inflate(net.drarefen.transaction.R.layout.fragment_color_picker, container);
        } else {
            // The no-title feature is requested here, in onCreateView, before the inflated view is
            // returned to the dialog.
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return inflater.inflate(net.drarefen.transaction.R.layout.fragment_color_picker_wide, container);
        }            
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Dialog dlg = getDialog();

        if (dlg != null) {
            // Sizes the dialog window to its content instead of the default dialog width.
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        super.onViewCreated(view, savedInstanceState);

        // Applies whatever color and listener the setters stored before the view existed.
        final ColorsPallet colorCtrl = (ColorsPallet)view.findViewById(net.drarefen.transaction.R.id.colors);
        if (colorCtrl != null) {
            colorCtrl.setCurrentColor(this.selectedColor);
            colorCtrl.setOnColorSelectedListener(this.colorListener);
        }
    }
}
