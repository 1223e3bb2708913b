/*
 * One checked-change listener class does three jobs chosen by mode, and first and second must
 * match that mode. They are two EditTexts whose visibility follows the check, two EditTexts
 * switched between hidden and visible password input, or a list of strings plus one name kept in
 * or out of it. A wrong pairing fails with ClassCastException only when the box is toggled.
 */
package app.activation;

import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode; // 0: Mostrar/Ocultar os dois campos, 1: Mostrar/Ocultar o texto da senha, demais: Atualiza a lista de itens selecionados
    public final Object first;
    public final Object second;

    public CheckChangeListener(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0: {
                EditText edit1 = (EditText) first;
                EditText edit2 = (EditText) second;
                // GONE rather than INVISIBLE, so unchecking also gives up the fields' layout
                // space.
                int visibility = isChecked ? View.VISIBLE : View.GONE;
                edit1.setVisibility(visibility);
                edit2.setVisibility(visibility);
                break;
            }

            case 1: {
                EditText edit1 = (EditText) first;
                EditText edit2 = (EditText) second;
                int inputType = isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                edit1.setInputType(inputType);
                edit2.setInputType(inputType);
                // The cursor is placed after the last character of each field, so typing continues
                // at the end after the switch.
                edit1.setSelection(edit1.getText().length());
                edit2.setSelection(edit2.getText().length());
                break;
            }

            default: {
                ArrayList<String> selectedPrograms = (ArrayList<String>) first;
                String programName = (String) second;
                if (isChecked) {
                    // The contains check stops a name from being added twice. remove drops one
                    // match and does nothing if the name is absent.
                    if (!selectedPrograms.contains(programName)) {
                        selectedPrograms.add(programName);
                    }
                } else {
                    selectedPrograms.remove(programName);
                }
                break;
            }
        }
    }
}
