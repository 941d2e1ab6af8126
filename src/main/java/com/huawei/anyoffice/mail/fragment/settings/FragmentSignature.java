/*
 * Edits the mail signature kept in the common settings. The field is filled with the stored
 * signature, and a clear button appears once an edit leaves text behind. Finish saves the trimmed
 * text under the "mailSignature" key and closes the screen only when the save succeeds.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;

public class FragmentSignature extends Fragment{
    private View rootView;

    private LinearLayout backLayout;
    private LinearLayout closeLayout;
    private LinearLayout finishLayout;

    private EditText contentEdit;
    private ImageView clearButton;

    /**
     * Defaults to true when there are no arguments or the key is absent. Only in the true case are
     * the back bar and its close handler set up.
     */
    private boolean isPhoneOrPad = true;

    @Override
    public void onCreate(Bundle savedInstanceState){
        L.infoWithTag("UI_SETTINGS", "FragmentSignature -> onCreate start");
        Bundle arguments = getArguments();
        // Unlike the server screen, a missing arguments bundle is tolerated here.
        if(null != arguments && arguments.containsKey("isPhoneOrPad")){
            isPhoneOrPad = arguments.getBoolean("isPhoneOrPad");
        }
        super.onCreate(savedInstanceState);
        L.infoWithTag("UI_SETTINGS", "FragmentSignature -> onCreate end");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView=inflater.inflate(R.layout.settings_idiograph, container, false);
        // Setting even a null listener makes the root clickable, so taps do not fall through to
        // views beneath this screen.
        rootView.setOnClickListener(null);
        initViews();
        return rootView;
    }

    private void initViews(){
        backLayout = (LinearLayout) rootView.findViewById(R.id.idiograph_back);
        closeLayout = (LinearLayout) rootView.findViewById(R.id.back);
        finishLayout = (LinearLayout) rootView.findViewById(R.id.signature_finish);
        finishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // line breaks are stored as "&hwamp;"
                String result = contentEdit.getText().toString().trim().replaceAll("[\n]{1,1}", "&hwamp;");
                L.infoWithTag("UI_SETTINGS", "FragmentSignature -> save the signature start");
                // saveKeyValue reports success as "0". On any other result the screen stays open
                // with the text kept.
                if (!"0".equals(SettingsBSImpl.getInstance()
                        .saveKeyValue("mailSignature", result))) {
                    L.infoWithTag("UI_SETTINGS", "FragmentSignature -> save the signature failed");
                } else {
                    hideKeyboard();
                    getActivity().getFragmentManager().popBackStack();
                }
            }
        });
        // Outside the phone layout, the close layout gets no click handler, and Finish is the only
        // way out that is set up here.
        if(isPhoneOrPad){
            backLayout.setVisibility(View.VISIBLE);
            closeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    getActivity().getFragmentManager().popBackStack();
                }
            });
        }

        contentEdit = (EditText) rootView.findViewById(R.id.id_wenben);
        String signature = SettingsBSImpl.getInstance().getCommonSettings().getMailSignature();
        contentEdit.setText(signature);
        clearButton = (ImageView) rootView.findViewById(R.id.del_btn);
        clearButton.setVisibility(View.INVISIBLE);
        // The watcher is added after the stored signature is set, so loading it does not reveal
        // the clear button.
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This only ever shows the button; deleting all text by hand leaves it visible,
                // and only a clear tap hides it.
                if(s.length() != 0){
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the watcher with an empty text, so the button is not shown again
                // before it is set to GONE.
                contentEdit.setText(null);
                clearButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        L.infoWithTag("UI_SETTINGS", "FragmentSignature -> onDestroy end");
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the root window token, and only while the input method is
        // active.
        if (manager.isActive()){
            manager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }
}
