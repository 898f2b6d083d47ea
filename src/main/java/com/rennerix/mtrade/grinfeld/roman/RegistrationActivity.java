/*
 * Shows the device code in four fields and collects a confirmation code, typed or pasted, in four
 * other fields. It lets the user in when that code matches the device code. onCreate first creates
 * the device code and fills the display fields from the DeviceCodes buffer. It then wires the
 * input fields so focus moves as each one fills or empties, and so paste events reach pasteCode.
 * The accept button writes the entered code to preferences before checking it, so
 * hasValidSavedCode reads back the value just written. The other handlers copy the device code to
 * the clipboard or open a WhatsApp chat with support that carries that code.
 */
package com.rennerix.mtrade.grinfeld.roman;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennerix.mtrade.grinfeld.roman.clipboard.CodePasteListener;
import com.rennerix.mtrade.grinfeld.roman.components.GoEditText;

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener, CodePasteListener {

    /**
     * Input fields for the four five-character groups of the confirmation code; each stays null if
     * the layout has no view with its id.
     */
    private GoEditText firstCodePart;
    private GoEditText secondCodePart;
    private GoEditText thirdCodePart;
    private GoEditText fourthCodePart;
    private TextView getCodeLink;

    /**
     * Moves focus between the code fields as one fills or empties, following the nextFocusRight
     * ids that bindCodeFields sets.
     */
    private class CodeFieldWatcher implements TextWatcher {

        private EditText v;

        CodeFieldWatcher(EditText view) {
            v = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }


        @Override
        public void afterTextChanged(Editable s) {
            // Five characters complete a group, so focus jumps to the field on the right; for the
            // fourth field that is the accept button.
            if (s.toString().length() == 5) {
                if (v != null) {
                    View next = v.focusSearch(View.FOCUS_RIGHT);
                    if (next != null)
                        next.requestFocus();
                }
            } else if (s.toString().length() == 0) {
                // Emptying a field steps back to the previous one and puts the cursor after its
                // last character, so further deletes carry on there.
                View nextLeft = v.focusSearch(View.FOCUS_LEFT);
                if (nextLeft != null) {
                    nextLeft.requestFocus();
                    EditText t = (EditText) nextLeft;
                    t.setSelection(t.getText().toString().length());
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Создаем код устройства
        DeviceCodes.createDeviceCode(this, false);
        // Показываем код устройства
        fillFieldsFromDeviceCode();

        // Runs after the display fields are filled, and only the input fields get watchers and the
        // paste listener.
        this.bindCodeFields();

        // устанавливаем обработчики нажатий
        findViewById(R.id.reg_btAccept).setOnClickListener(this);
        findViewById(R.id.img_btn_copy_code_device).setOnClickListener(this);
        findViewById(R.id.code_device_label).setOnClickListener(this);

        // подчёркиваем ссылку получения кода
        getCodeLink = findViewById(R.id.txt_getCode);
        SpannableString content = new SpannableString(getString(R.string.get_code_activation));
        // Spans the whole string, from index 0 to its length, so the text reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        getCodeLink.setText(content);
        getCodeLink.setOnClickListener(v -> openWhatsAppSupport());
    }

    // Заполняем поля кода устройства
    private void fillFieldsFromDeviceCode() {

        EditText et1 = findViewById(R.id.reg_first);
        EditText et2 = findViewById(R.id.reg_second);
        EditText et3 = findViewById(R.id.reg_third);
        EditText et4 = findViewById(R.id.reg_fourth);

        // The buffer is read as groups of five. With fewer than 15 characters nothing is shown,
        // and everything from index 15 on goes to the fourth field; for example, a 20-character
        // buffer gives four groups of five.
        String buffer = DeviceCodes.getCodeBuffer();
        if (buffer.length() < 15)
            return;

        et1.setText(buffer.substring(0, 5));
        et2.setText(buffer.substring(5, 10));
        et3.setText(buffer.substring(10, 15));
        et4.setText(buffer.substring(15));
    }


    /**
     * Each field's right neighbour is set explicitly so that focusSearch in CodeFieldWatcher
     * follows the chain first, second, third, fourth, then the accept button.
     */
    private void bindCodeFields() {

        this.firstCodePart = findViewById(R.id.reg_unswer1);
        this.secondCodePart = findViewById(R.id.reg_unswer2);
        this.thirdCodePart = findViewById(R.id.reg_unswer3);
        this.fourthCodePart = findViewById(R.id.reg_unswer4);

        if (this.firstCodePart != null) {

            this.firstCodePart.setNextFocusRightId(R.id.reg_unswer2);
            this.firstCodePart.addTextChangedListener(new CodeFieldWatcher(this.firstCodePart));
            this.firstCodePart.setCodePasteListener(this);
        }

        if (this.secondCodePart != null) {
            this.secondCodePart.setNextFocusRightId(R.id.reg_unswer3);
            this.secondCodePart.addTextChangedListener(new CodeFieldWatcher(this.secondCodePart));
            this.secondCodePart.setCodePasteListener(this);
        }

        if (this.thirdCodePart != null) {
            this.thirdCodePart.setNextFocusRightId(R.id.reg_unswer4);
            this.thirdCodePart.addTextChangedListener(new CodeFieldWatcher(this.thirdCodePart));
            this.thirdCodePart.setCodePasteListener(this);
        }

        if (this.fourthCodePart != null) {
            this.fourthCodePart.setNextFocusRightId(R.id.reg_btAccept);
            this.fourthCodePart.addTextChangedListener(new CodeFieldWatcher(this.fourthCodePart));
            this.fourthCodePart.setCodePasteListener(this);
        }
    }
    

    /**
     * Копирование в буфер обмена
     *
     * @param content - то что надо скопировать
     * @return - true если успешно
     */
    @SuppressWarnings("deprecation")
    public boolean copyToClipboard(Context context, String content) {
        // Any exception while reaching the clipboard gives false; a null clipboard service still
        // returns true.
        try {
            int sdk = Build.VERSION.SDK_INT;
            // Below Honeycomb only the text-based clipboard exists; later versions take a labelled
            // plain-text ClipData.
            if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(content);
                }
            } else {
                android.content.ClipboardManager clipboard =
                        (android.content.ClipboardManager) context
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Код устройства скопирован в буфер", content);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Открывает WhatsApp для получения кода подтверждения от техподдержки
     */
    public void openWhatsAppSupport() {

        // The message resource is formatted with the current device code so that support receives
        // it in the chat.
        String msg = getString(R.string.get_code_activation_message, DeviceCodes.getCodeBuffer());
        Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);

        whatsAppIntent.setData(Uri.parse(
                String.format(
                        "https://api.whatsapp.com/send?phone=%s&text=%s",
                        getString(R.string.phone_tech_support),
                        msg)));
        startActivity(whatsAppIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_btAccept:
                // Joins the four groups in order; if the first field is missing, the empty string
                // is saved and the check below fails.
                String unswer = "";

                if (this.firstCodePart != null) {
                    unswer += this.firstCodePart.getText().toString();
                    unswer += this.secondCodePart.getText().toString();
                    unswer += this.thirdCodePart.getText().toString();
                    unswer += this.fourthCodePart.getText().toString();
                }

                // Written before validation, so a wrong code also replaces the stored one.
                AppUtils.putPrefString(getApplicationContext(), R.string.pref_unswerCode, unswer);

                if (hasValidSavedCode()) {

                    Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    // finish drops this screen so Back does not return to it; the transition
                    // override has to follow startActivity and finish to take effect.
                    finish();
                    //Переход для Анимации
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    AppUtils.showToast(this, "Неверный код подтверждения");
                }
                break;

            case R.id.img_btn_copy_code_device:
            // Both copy controls share this branch; the toast after the block runs only when
            // copying succeeded.
            case R.id.code_device_label: {
                if (!copyToClipboard(this, DeviceCodes.getCodeBuffer()))
                    return;
            }
            AppUtils.showToast(this, "Код устройства скопирован в буфер");
            break;
        }
    }

    // Возвращает true, если сохранённый код подтверждения совпадает с кодом устройства
    private boolean hasValidSavedCode() {
        String savedCode = AppUtils.getPrefString(getApplicationContext(), R.string.pref_unswerCode);
        // Case is ignored, so a lowercase entry matches an uppercase device code; a missing
        // preference counts as invalid.
        return savedCode != null && savedCode.equalsIgnoreCase(DeviceCodes.getDeviceCode());
    }

    @Override
    public void pasteCode() {

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            // Only the first item of the clip is read.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

            if (item.getText() != null) {

                // Whitespace is stripped first, so "ABCDE FGHIJ KLMNO PQRST" (23 characters)
                // becomes 20 and fills all four fields; any other length leaves the fields
                // unchanged. Each five-character setText also fires the watcher, which moves focus
                // along.
                String full = item.getText().toString().replaceAll("\\s", ""); // remove whitespaces

                if (full.length() == 20) {
                    firstCodePart.setText(full.substring(0, 5));
                    secondCodePart.setText(full.substring(5, 10));
                    thirdCodePart.setText(full.substring(10, 15));
                    fourthCodePart.setText(full.substring(15, 20));
                }
            }
        }
    }
}
