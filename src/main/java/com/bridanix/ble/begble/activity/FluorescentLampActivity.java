package com.bridanix.ble.begble.activity;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.BLEProperty.Product;
import com.bridanix.ble.begble.repository.DataSet;

import java.util.List;

/**
 * Screen for a DALI lamp other than DT7/DT8: ColorLampActivity without the colour parts. It shows
 * the lamp base product's groups, scenes and levels and reads no colour temperature.
 */
public class FluorescentLampActivity extends ColorLampActivity {

    /**
     * The lamp base product is the dataset's third PRODUCT, whose list GetParameterList(3) reads.
     */
    @Override
    void init() {
        super.init();
        mProduct = new Product();
        for (Product product : DataSet.GetProductList()) {
            if (product.id == 3) {
                mProduct = product;
            }
        }
    }

    /**
     * Keeps GetParameterList(3) alone: a plain lamp has no colour parameters to append.
     */
    @Override
    protected List<Parameter> Combine(List<Parameter> main, List<Parameter> append) {
        return main;
    }

    /**
     * A plain lamp has no colour temperature to read.
     */
    @Override
    protected void getValue() {
    }
}
