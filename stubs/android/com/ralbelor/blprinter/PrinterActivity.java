// Stand-in for the Bluetooth label printer's screen (a device this build has no access to): it
// shows what would be printed and returns RESULT_OK; "Print" closes it, as does back.
package com.ralbelor.blprinter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PrinterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView label = new TextView(this);
        label.setPadding(32, 32, 32, 32);
        label.setText("Patient ID: " + getIntent().getStringExtra("patient_id")
                + "\n\n" + getIntent().getStringExtra("printed_string_key")
                + "\n\nQR code: " + getIntent().getStringExtra("qrcode"));

        Button print = new Button(this);
        print.setText("Print");
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(print);
        layout.addView(label);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);

        setResult(RESULT_OK);
    }
}
