/*
 * Wires the library into an activity as a game would, serving as both WJUtils's activity and its
 * callback interface. onCreate has to make LBMaxUtils before the cross promo, because its
 * constructor sets the AppLovin SDK that the promo reads. Purchases reach the game through
 * iapSuccess, and store results go to billing first.
 */
package com.fenvabex.utils.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvabex.utils.AppLovinCrossPromo;
import com.fenvabex.utils.LBGoogleIabUtils;
import com.fenvabex.utils.LBMaxUtils;

import java.util.ArrayList;
import java.util.List;

import wj.utils.WJUtils;
import wj.utils.WJUtilsInterface;

/** What a game's activity does with the library: registers, sets up billing and a cross promo. */
public class ExampleActivity extends Activity implements WJUtilsInterface {
    /**
     * Holds every SKU the library delivers, in order, so a consumable bought twice shows up twice.
     */
    final List<String> delivered = new ArrayList<>();
    LBGoogleIabUtils iab;
    AppLovinCrossPromo crossPromo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WJUtils.getInstance().init(this, this);
        LBMaxUtils utils = new LBMaxUtils(this);
        iab = new LBGoogleIabUtils();
        iab.registerIab(this, utils);
        crossPromo = new AppLovinCrossPromo();
    }

    @Override
    public void iapSuccess(String sku) {
        delivered.add(sku);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing returns true only for its pending purchase request, so any other result still
        // reaches the Activity.
        if (!iab.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
