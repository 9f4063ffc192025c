/*
 * Robolectric tests of the launcher screen, each starting from a freshly reset rig: one checks
 * that the mode grid offers the EQ entry then the settings entry, the other that a phone without
 * Bluetooth support gets the not-available toast.
 */
package com.fensaro.rotate.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.fensaro.rotate.rotate.rum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Before
    public void setUp() {
        Rig.reset(true);
    }

    @Test
    public void launcherShowsGridWithEqAndSettings() {
        ModeActivity main = Rig.launch().get();
        GridView grid = main.findViewById(R.id.mode_grisview);
        assertEquals(2, grid.getAdapter().getCount());
        // Passing null as the recycled view makes the adapter build a fresh item view for each
        // position.
        TextView eq = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.gridview_item_text);
        TextView settings = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.gridview_item_text);
        assertEquals(main.getString(R.string.mode_eq), eq.getText().toString());
        assertEquals(main.getString(R.string.mode_settring), settings.getText().toString());
    }

    @Test
    public void launchOnAPhoneWithoutBluetoothSaysSo() {
        // Set before launching so that the starting activity already sees a phone without
        // Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ModeActivity main = Rig.launch().get();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.Bluetooth_is_not_available)));
    }
}
