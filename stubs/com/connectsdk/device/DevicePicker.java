package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.connectsdk.discovery.DiscoveryManager;

/**
 * Stand-in for the Connect SDK's DevicePicker: a dialog listing the compatible TVs found so far;
 * its list items are the devices themselves.
 */
public class DevicePicker {
    private final Activity activity;
    private AlertDialog picker;

    public DevicePicker(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog getPickerDialog(String title, final AdapterView.OnItemClickListener listener) {
        final ArrayAdapter<ConnectableDevice> devices =
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        picker = new AlertDialog.Builder(activity).setTitle(title).setAdapter(devices, null).create();
        picker.getListView().setOnItemClickListener(listener);
        // Fills the list only on show; unlike the Connect SDK's live picker list, TVs found while
        // open aren't added.
        picker.setOnShowListener(dialog -> {
            devices.clear();
            devices.addAll(DiscoveryManager.getInstance().getCompatibleDevices().values());
        });
        return picker;
    }

    public void pickDevice(ConnectableDevice device) {
        cancelPicker();
    }

    public void cancelPicker() {
        if (picker != null && picker.isShowing()) picker.dismiss();
    }
}
