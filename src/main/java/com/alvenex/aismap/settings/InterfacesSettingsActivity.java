/*
 * Shows the app's network and Bluetooth interface settings, lets the user scan for nearby BLE
 * devices to fill in the device MAC, and writes the results back through SettingsManager. onCreate
 * reads the stored values into the form, and the Save button writes them all back before closing.
 * A scan has two gates: Bluetooth must be enabled, and runtime permissions must be granted. If a
 * permission is missing, the system prompt is shown and the scan restarts from the permission
 * callback. Scan results flow from scanCallback into DevicesAdapter, and tapping a row copies that
 * device's address into the MAC field.
 */
package com.alvenex.aismap.settings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.alvenex.aismap.R;
import com.alvenex.aismap.utils.SettingsManager;
import com.alvenex.aismap.utils.UiInsetsUtils;

import java.util.ArrayList;
import java.util.List;

public class InterfacesSettingsActivity extends AppCompatActivity {

    private static final String TAG = "InterfacesSettings";

    private SettingsManager settingsManager;

    private EditText etUdpPort;
    private SwitchMaterial swUdpEnabled;
    private SwitchMaterial swBleEnabled;
    private EditText etBleMac;
    private Button btnSave, btnCancel;
    private SwitchMaterial swBleBridgeEnabled;
    private EditText etBleBridgeHost;
    private EditText etBleBridgePort;
    private SwitchMaterial swBleBatteryEnabled;
    private Button btnBleScan, btnBleStopScan;
    private RecyclerView rvBle;
    private DevicesAdapter devicesAdapter;

    private BluetoothAdapter btAdapter;
    private BluetoothLeScanner bleScanner;
    /**
     * True only between a successful bleScanner.startScan call and stopScan. It stops a second
     * start from registering the same callback twice, and makes stopScan a no-op when nothing is
     * running.
     */
    private boolean scanning = false;
    /**
     * Tags the permission request so onRequestPermissionsResult can tell its own result apart from
     * other requests.
     */
    private static final int REQ_PERMS_BLE = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interfaces_settings);
        applySettingsInsets();

        settingsManager = new SettingsManager(this);
        BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Each step tolerates a null result, so btAdapter and bleScanner can both be null on
        // devices without Bluetooth; startScan checks both before use.
        btAdapter = bm != null ? bm.getAdapter() : null;
        bleScanner = btAdapter != null ? btAdapter.getBluetoothLeScanner() : null;

        // Order matters: loadValues and setupHandlers dereference the views found by initViews.
        // setupRecycler must create devicesAdapter before any scan, because startScan and
        // scanCallback call it.
        initViews();
        loadValues();
        setupHandlers();
        setupRecycler();
    }

    private void applySettingsInsets() {
        View scroll = findViewById(R.id.settings_scroll);
        if (scroll == null) {
            return;
        }
        // Converts 16 dp to pixels using the screen density, for example 16 × 2.75 = 44 px.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        UiInsetsUtils.applySystemBarPadding(scroll, pad);
    }

    private void initViews() {
        etUdpPort = findViewById(R.id.et_udp_port);
        swUdpEnabled = findViewById(R.id.switch_udp_enabled);

        swBleEnabled = findViewById(R.id.switch_ble_enabled);
        etBleMac = findViewById(R.id.et_ble_mac);

        // Поля для BLE→UDP
        swBleBridgeEnabled = findViewById(R.id.switch_ble_udp_bridge_enabled);
        etBleBridgeHost = findViewById(R.id.et_ble_udp_host);
        etBleBridgePort = findViewById(R.id.et_ble_udp_port);

        btnSave = findViewById(R.id.btn_save);
        btnCancel = findViewById(R.id.btn_cancel);
        swBleBatteryEnabled = findViewById(R.id.switch_ble_battery_enabled);
        // BLE UI
        btnBleScan = findViewById(R.id.btn_ble_scan);
        btnBleStopScan = findViewById(R.id.btn_ble_stop_scan);
        rvBle = findViewById(R.id.rv_ble_devices);
    }

    private void loadValues() {
        etUdpPort.setText(String.valueOf(settingsManager.getUDPPort()));
        swUdpEnabled.setChecked(settingsManager.isUDPEnabled());

        swBleEnabled.setChecked(settingsManager.isBLEEnabled());
        etBleMac.setText(settingsManager.getBLEDeviceMac());

        // Поля для BLE→UDP
        swBleBridgeEnabled.setChecked(settingsManager.isBleUdpBridgeEnabled());
        etBleBridgeHost.setText(settingsManager.getBleUdpBridgeHost());
        etBleBridgePort.setText(String.valueOf(settingsManager.getBleUdpBridgePort()));

        // Guarded because findViewById returns null when the inflated layout has no view with that
        // id; saveAndExit uses the same check.
        if (swBleBatteryEnabled != null) swBleBatteryEnabled.setChecked(settingsManager.isBleReadBatteryEnabled());
    }

    private void setupHandlers() {
        btnCancel.setOnClickListener(v -> finish());

        btnSave.setOnClickListener(v -> saveAndExit());

        btnBleScan.setOnClickListener(v -> startScan());
        btnBleStopScan.setOnClickListener(v -> stopScan());
    }

    private void setupRecycler() {
        // Picking a device only fills the MAC text field; nothing is stored until the user presses
        // Save.
        devicesAdapter = new DevicesAdapter(device -> {
            if (device == null) return;
            String mac = device.getAddress();
            etBleMac.setText(mac);
            Toast.makeText(this, "Выбрано устройство: " + device.getName() + " (" + mac + ")", Toast.LENGTH_SHORT).show();
        });
        rvBle.setLayoutManager(new LinearLayoutManager(this));
        rvBle.setAdapter(devicesAdapter);
    }

    // ====== BLE Scan ======

    private void startScan() {
        // Checks run in this order: adapter present and enabled, then permissions, then scanner.
        // Permissions come before the scanner null check, so a missing scanner is only reported
        // once permissions are granted.
        if (btAdapter == null || !btAdapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth не включен", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensureBlePerms()) return;

        if (bleScanner == null) {
            Toast.makeText(this, "BLE Scanner недоступен", Toast.LENGTH_SHORT).show();
            return;
        }
        // Returning here keeps the current list instead of clearing it during a running scan.
        if (scanning) return;

        // Empties the previous scan's list so only devices seen in this scan are shown.
        devicesAdapter.clear();
        // Started without filters or settings, so every advertiser is reported until stopScan is
        // called.
        bleScanner.startScan(scanCallback);
        scanning = true;
        Toast.makeText(this, "BLE сканирование запущено", Toast.LENGTH_SHORT).show();
    }

    private void stopScan() {
        if (!scanning) return;
        try {
            // Any exception from stopScan is swallowed, so the flag below is still reset and a new
            // scan can be started.
            bleScanner.stopScan(scanCallback);
        } catch (Exception ignored) {}
        scanning = false;
        Toast.makeText(this, "BLE сканирование остановлено", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Ends the scan before the activity goes away, so scanCallback stops pushing results into
        // this screen's adapter.
        stopScan();
        super.onDestroy();
    }

    private boolean ensureBlePerms() {
        List<String> need = new ArrayList<>();
        // From Android 12 (API 31), scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT at
        // runtime. Older versions check the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions, plus
        // location, without which a scan there returns no results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.BLUETOOTH_SCAN);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.BLUETOOTH);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.BLUETOOTH_ADMIN);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!need.isEmpty()) {
            // requestPermissions returns at once and the answer arrives later in
            // onRequestPermissionsResult. Returning false here makes startScan quit now; it is
            // started again from that callback if every permission is granted.
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMS_BLE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMS_BLE) {
            boolean ok = true;
            // ANDs every grant result together, so one denial blocks the scan. An empty result
            // array leaves ok true, and startScan then re-checks the permissions itself.
            for (int r : grantResults) ok &= (r == PackageManager.PERMISSION_GRANTED);
            if (ok) startScan();
            else Toast.makeText(this, "Разрешения BLE не предоставлены", Toast.LENGTH_SHORT).show();
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice d = result.getDevice();
            if (d == null) return;
            // Results without an address are dropped because addOrUpdate matches rows by calling
            // equals on the address.
            if (d.getAddress() == null) return;
            devicesAdapter.addOrUpdate(d, result.getRssi());
        }
    };

    // ====== Save/Parse ======

    private void saveAndExit() {
        try {
            // Any text that does not parse, including an empty field, or a number outside 1..65535
            // falls back to 10110. For example, "70000" and "abc" both save 10110, while "2000"
            // saves 2000.
            int udpPort = parseInt(etUdpPort.getText().toString().trim(), 10110, 1, 65535);
            settingsManager.setUDPPort(udpPort);
            settingsManager.setUDPEnabled(swUdpEnabled.isChecked());

            settingsManager.setBLEEnabled(swBleEnabled.isChecked());
            // Saved as typed, trimmed, with no check of the MAC format; an empty field stores an
            // empty string.
            settingsManager.setBLEDeviceMac(etBleMac.getText().toString().trim());
            // Сохранение полей BLE→UDP
            settingsManager.setBleUdpBridgeEnabled(swBleBridgeEnabled.isChecked());
            settingsManager.setBleUdpBridgeHost(etBleBridgeHost.getText().toString().trim());
            int brPort = parseInt(etBleBridgePort.getText().toString().trim(), 10110, 1, 65535);
            settingsManager.setBleUdpBridgePort(brPort);
            if (swBleBatteryEnabled != null) settingsManager.setBleReadBatteryEnabled(swBleBatteryEnabled.isChecked());

            Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show();
            // Closes only after every setter has run. If one throws, the screen stays open, but
            // values written by earlier setters remain stored.
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Ошибка сохранения: " + e.getMessage(), e);
            Toast.makeText(this, "Ошибка сохранения настроек", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns def when parsing throws or when v falls outside the inclusive range [min, max], so
     * callers never see an exception or an out-of-range value.
     */
    private int parseInt(String s, int def, int min, int max) {
        try {
            int v = Integer.parseInt(s);
            if (v < min || v > max) return def;
            return v;
        } catch (Exception ignored) {
            return def;
        }
    }

    // ====== BLE RecyclerView Adapter ======

    private static class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.VH> {

        /**
         * Callback used to report which scanned device the user tapped.
         */
        interface OnClick { void onClick(BluetoothDevice device); }

        /**
         * One entry per distinct address, kept in order of first sighting.
         */
        private final List<Item> items = new ArrayList<>();
        private final OnClick onClick;

        DevicesAdapter(OnClick onClick) {
            this.onClick = onClick;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ble_device, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            Item it = items.get(position);
            String name = it.d.getName();
            // Devices that do not advertise a name get a placeholder label instead of an empty
            // row.
            holder.tvName.setText(name != null ? name : "(без имени)");
            holder.tvMac.setText(it.d.getAddress());
            holder.tvRssi.setText("RSSI: " + it.rssi);
            // The listener is replaced on each bind, so a recycled view always reports the device
            // it currently shows.
            holder.itemView.setOnClickListener(v -> onClick.onClick(it.d));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void clear() {
            items.clear();
            // Redraws the whole list, since every row has been removed.
            notifyDataSetChanged();
        }

        /**
         * Linear search by address. Repeated advertisements from a known device only refresh its
         * RSSI and keep its position; a new address is appended at the end. Each call redraws the
         * whole list.
         */
        void addOrUpdate(BluetoothDevice d, int rssi) {
            for (Item it : items) {
                if (it.d.getAddress().equals(d.getAddress())) {
                    it.rssi = rssi;
                    notifyDataSetChanged();
                    return;
                }
            }
            Item it = new Item();
            it.d = d;
            it.rssi = rssi;
            items.add(it);
            notifyDataSetChanged();
        }

        /**
         * Finds the name and MAC rows by the platform ids text1 and text2, and the RSSI row by the
         * app's own text3 id, so item_ble_device must define all three.
         */
        static class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvMac, tvRssi;
            VH(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(android.R.id.text1);
                tvMac = itemView.findViewById(android.R.id.text2);
                tvRssi = itemView.findViewById(R.id.text3);
            }
        }

        /**
         * Holds the device and its latest RSSI; addOrUpdate overwrites rssi in place on each new
         * sighting.
         */
        static class Item {
            BluetoothDevice d;
            int rssi;
        }
    }
}
