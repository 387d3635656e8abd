/*
 * A settings screen with one checkbox for full bandwidth, stored as the "bandwidthFull" setting
 * with the value "1" or "0". The saved value is read into the checkbox when the screen opens.
 * Pressing save writes the checkbox state and shows a confirmation alert.
 */
package com.callenor.lv;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class SettingsActivity extends LvActivity {

    CheckBox checkBandwidth;
    Button buttonSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbar();

        checkBandwidth = (CheckBox) findViewById(R.id.bandwidth);
        buttonSave = (Button) findViewById(R.id.buttonSave);

        // getSetting returns null when nothing has been saved yet. In that case, and for any value
        // other than "1", the checkbox keeps its layout default.
        String bandwidthFull = Lv.getSetting("bandwidthFull");
        if (bandwidthFull != null) {
            if (bandwidthFull.equals("1")) { checkBandwidth.setChecked(true); }
        }

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String error = "";
                // An explicit "0" is written when unchecked, so later reads see the choice rather
                // than null.
                if (checkBandwidth.isChecked()) {
                    Lv.putSetting("bandwidthFull", "1");
                } else {
                    Lv.putSetting("bandwidthFull", "0");
                }

                if (error.length() == 0) {
                    Lv.alert("Сохранено", "ok");
                } else {
                    Lv.alert(error);
                }

            }

        });
    }

}
