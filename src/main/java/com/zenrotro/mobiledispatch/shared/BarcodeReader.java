package com.zenrotro.mobiledispatch.shared;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.mobiledispatch.DispatchLogFragment;
import com.zenrotro.mobiledispatch.R;

/**
 * Takes a code from a keyboard-wedge barcode scanner, which types the code into the focused field
 * and ends it with Enter, and hands it to the open add-part dialog of the current visit.
 */
public class BarcodeReader extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_reader);
        EditText txtScannedCode = (EditText) findViewById(R.id.txtScannedCode);
        txtScannedCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives as key down and again as key up: act on the down only.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                String sCode = v.getText().toString().trim();
                if (sCode.isEmpty()) {
                    Toast.makeText(BarcodeReader.this, "Nothing was scanned. Please try again.", Toast.LENGTH_LONG).show();
                } else {
                    DispatchLogFragment dispatchLogFragment = Statics.current_dispatch_log_fragment;
                    dispatchLogFragment.sScannedVendorProductID = sCode;
                    dispatchLogFragment.setVendorProductID(sCode);
                    finish();
                }
                return true;
            }
        });
    }
}
