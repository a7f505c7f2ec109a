package com.misanor.mercedes.driver;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the amount field an amount that Double.parseDouble reads: digits, one decimal point and
 * at most two decimals. A typed comma becomes the point; an empty field stays empty.
 */
public class MoneyTextWatcher implements TextWatcher {
    private final EditText editText;

    public MoneyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String typed = s.toString();
        String amount = "";
        int point = -1;
        for (char c : typed.replace(',', '.').toCharArray()) {
            if (c == '.' && point < 0) {
                // a lone point would not parse: it becomes "0."
                amount = (amount.length() == 0 ? "0" : amount) + c;
                point = amount.length() - 1;
            } else if (Character.isDigit(c) && (point < 0 || amount.length() - point <= 2)) {
                amount = amount + c;
            }
        }
        if (!amount.equals(typed)) {
            editText.removeTextChangedListener(this);
            editText.setText(amount);
            editText.setSelection(amount.length());
            editText.addTextChangedListener(this);
        }
    }
}
