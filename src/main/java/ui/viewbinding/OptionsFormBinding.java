/*
 * Gives typed access to a form layout whose root is a ScrollView, covering three check boxes, two
 * buttons, two text views, three radio buttons and one text input. inflate builds
 * R.layout.optionsForm and passes the root to bind, which looks up the eleven children in field
 * order and casts each to its declared type. The first id not found stops bind with a
 * NullPointerException naming it, so a returned binding has every field non-null. The fields only
 * hold references; nothing here reads or sets widget state.
 */
package ui.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.dorvivio.diskdiggerpro.R;

public final class OptionsFormBinding {
    /**
     * Cast from the inflated root in bind; a layout whose top view is not a ScrollView throws
     * ClassCastException once every child is found.
     */
    private final ScrollView root;

    public final CheckBox enableCheckBox;

    public final Button applyButton;

    public final CheckBox notifyCheckBox;

    public final TextView labelText;

    public final Button resetButton;

    public final CheckBox autoStartCheckBox;

    public final TextView hintText;

    /**
     * The three radio buttons are bound one by one; nothing in this class groups them or tracks
     * which one is checked.
     */
    public final RadioButton optionOneRadio;

    public final RadioButton optionTwoRadio;

    public final RadioButton optionThreeRadio;

    /**
     * The view under R.id.inputField must be an EditText or subclass, or the cast in bind fails.
     */
    public final EditText inputField;

    /**
     * Private so only bind creates instances, after every reference has been checked for null.
     */
    private OptionsFormBinding(ScrollView root, CheckBox enableCheckBox, Button applyButton,
            CheckBox notifyCheckBox, TextView labelText, Button resetButton,
            CheckBox autoStartCheckBox, TextView hintText, RadioButton optionOneRadio,
            RadioButton optionTwoRadio, RadioButton optionThreeRadio, EditText inputField) {
        this.root = root;
        this.enableCheckBox = enableCheckBox;
        this.applyButton = applyButton;
        this.notifyCheckBox = notifyCheckBox;
        this.labelText = labelText;
        this.resetButton = resetButton;
        this.autoStartCheckBox = autoStartCheckBox;
        this.hintText = hintText;
        this.optionOneRadio = optionOneRadio;
        this.optionTwoRadio = optionTwoRadio;
        this.optionThreeRadio = optionThreeRadio;
        this.inputField = inputField;
    }

    public ScrollView getRoot() {
        return root;
    }

    public static OptionsFormBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so parent only supplies layout params; attaching is left to
        // addView, which needs parent non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.optionsForm, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after addView, so a missing child throws with the root already attached.
        return bind(root);
    }

    public static OptionsFormBinding bind(View rootView) {
        // Each required child is looked up in turn; the first one missing is reported below.
        int id;
        // If the first four ids resolve but resetButton does not, id still holds R.id.resetButton
        // when the block is left, so that name is reported and autoStartCheckBox onward is never
        // searched.
        missingId: {
            id = R.id.enableCheckBox;
            CheckBox enableCheckBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
            if (enableCheckBox == null) {
                break missingId;
            }
            id = R.id.applyButton;
            Button applyButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (applyButton == null) {
                break missingId;
            }
            id = R.id.notifyCheckBox;
            CheckBox notifyCheckBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
            if (notifyCheckBox == null) {
                break missingId;
            }
            id = R.id.labelText;
            TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (labelText == null) {
                break missingId;
            }
            id = R.id.resetButton;
            Button resetButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (resetButton == null) {
                break missingId;
            }
            id = R.id.autoStartCheckBox;
            CheckBox autoStartCheckBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
            if (autoStartCheckBox == null) {
                break missingId;
            }
            id = R.id.hintText;
            TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (hintText == null) {
                break missingId;
            }
            id = R.id.optionOneRadio;
            RadioButton optionOneRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (optionOneRadio == null) {
                break missingId;
            }
            id = R.id.optionTwoRadio;
            RadioButton optionTwoRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (optionTwoRadio == null) {
                break missingId;
            }
            id = R.id.optionThreeRadio;
            RadioButton optionThreeRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
            if (optionThreeRadio == null) {
                break missingId;
            }
            id = R.id.inputField;
            EditText inputField = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (inputField == null) {
                break missingId;
            }
            return new OptionsFormBinding((ScrollView) rootView, enableCheckBox, applyButton,
                    notifyCheckBox, labelText, resetButton, autoStartCheckBox, hintText,
                    optionOneRadio, optionTwoRadio, optionThreeRadio, inputField);
        }
        // getResourceName converts the numeric id to its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
