package quatezo.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field whose text can be selected, used where the soft keyboard is switched off on focus.
 */
public class EditTextSelectable extends AppCompatEditText {

    public EditTextSelectable(Context context) {
        super(context);
    }

    public EditTextSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
