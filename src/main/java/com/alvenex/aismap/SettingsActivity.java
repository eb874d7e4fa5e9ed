/*
 * Shows the stored settings from SettingsManager in form widgets, checks the user's edits, writes
 * them back and hands a result Intent to the calling screen. onCreate runs a fixed sequence: it
 * fills the widgets from the manager, then snapshots the values that decide whether services must
 * restart, and only then attaches listeners. Saving checks the port, data mode and stale times
 * before any write. It then stores the remaining fields, lets the range-ring and navigator-camera
 * steps abort the save, and finally compares the snapshot with the stored values to set the
 * restart flag in the result. Clearing the path returns a separate result without writing any
 * settings.
 */
package com.alvenex.aismap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.alvenex.aismap.settings.InterfacesSettingsActivity;
import com.alvenex.aismap.utils.SettingsManager;
import com.alvenex.aismap.utils.UiInsetsUtils;

/**
 * Activity для настройки параметров приложения:
 * UDP, источники данных (Android NMEA + UDP NMEA + Гибридный),
 * Внешний вид, Обслуживание.
 */
public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";

    // UI элементы
    private EditText etUDPPort, etOpenInterfaces, etStaleWarningMinutes, etStaleRemoveMinutes,
                     etPathMaxPoints, etPathWidth, etPathColor,
                     etPredictionWidth, etPredictionColor, etPredictionHorizon,
                     etRangeDanger, etRangeWarning, etRangeFilter;
    /**
     * Together with etOpenInterfaces and its end icon, this field is one of several click targets
     * that all open the interfaces screen.
     */
    private TextInputLayout tilOpenInterfaces;
    private SwitchMaterial switchUDPEnabled, switchAndroidNMEAEnabled, switchUDPNMEAEnabled;
    private RadioGroup radioGroupDataMode, radioGroupGpsSource;
    private RadioButton radioHybridMode, radioNMEAOnly, radioAndroidOnly;
    private RadioButton radioGpsSourceHub, radioGpsSourceAndroid;
    private RadioGroup radioGroupRangeUnit;
    private RadioButton radioRangeUnitNm, radioRangeUnitKm;
    private SwitchMaterial switchShowAdvancedNmea;
    private LinearLayout llAdvancedNmeaSection;
    private SwitchMaterial switchVibrationEnabled, switchSoundEnabled, switchKeepScreenOn,
                              switchDebugEnabled, switchSeamarksEnabled, switchRangeRingsEnabled,
                              switchRangeFilterEnabled;
    private Button btnCancel, btnSave, btnClearPath, btnOpenInterfaces;
    private EditText etNavigatorMaxSpeed, etNavigatorZoomZero, etNavigatorZoomMax;
    private SwitchMaterial switchNavigatorCameraEnabled;

    /**
     * Created in onCreate before any load or save. Every read and write of persisted values in
     * this screen goes through this instance.
     */
    private SettingsManager settingsManager;

    // Оригинальные значения для проверки изменений
    private int originalUDPPort;
    /**
     * Filled once by saveOriginalSettings from the stored values, not from the widgets. Of these,
     * only the port, the UDP switch, the two NMEA flags and the data mode reach
     * checkIfRestartNeeded.
     */
    private boolean originalUDPEnabled;
    private boolean originalAndroidNMEAEnabled;
    private boolean originalUDPNMEAEnabled;
    private String originalDataMode;
    private int originalStaleWarningMinutes;
    private int originalStaleRemoveMinutes;
    private boolean originalVibrationEnabled;
    private boolean originalSoundEnabled;
    private boolean originalKeepScreenOnEnabled;
    private boolean originalCursorEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        applySettingsInsets();

        // The manager must exist before loadCurrentSettings and saveOriginalSettings, which both
        // read from it.
        settingsManager = new SettingsManager(this);

        initializeViews();
        // Loading runs before setupEventHandlers, so the setChecked calls made here reach no
        // listener yet and do not trigger the source-validation toasts.
        loadCurrentSettings();
        saveOriginalSettings();
        setupEventHandlers();

        Log.i(TAG, "SettingsActivity создан");
    }

    private void applySettingsInsets() {
        View scroll = findViewById(R.id.settings_scroll);
        if (scroll != null) {
            // Converts 16 dp to pixels for the current screen; for example, at density 2.75 this
            // gives Math.round(44.0) = 44 px of padding added to the system-bar insets.
            int pad = Math.round(16 * getResources().getDisplayMetrics().density);
            UiInsetsUtils.applySystemBarPadding(scroll, pad);
        }
    }

    /**
     * Looks up every widget by id. findViewById returns null for an id missing from the inflated
     * layout, and the later methods null-check only some of these fields.
     */
    private void initializeViews() {
        // UDP настройки
        etUDPPort = findViewById(R.id.et_udp_port);
        tilOpenInterfaces = findViewById(R.id.til_open_interfaces);
        etOpenInterfaces  = findViewById(R.id.et_open_interfaces);
        switchUDPEnabled = findViewById(R.id.switch_udp_enabled);

        // Источники данных
        switchAndroidNMEAEnabled = findViewById(R.id.switch_android_nmea_enabled);
        switchUDPNMEAEnabled = findViewById(R.id.switch_udp_nmea_enabled);
        radioGroupDataMode = findViewById(R.id.radio_group_data_mode);
        radioHybridMode = findViewById(R.id.radio_hybrid_mode);
        radioNMEAOnly = findViewById(R.id.radio_nmea_only);
        radioAndroidOnly = findViewById(R.id.radio_android_only);
        radioGroupGpsSource = findViewById(R.id.radio_group_gps_source);
        radioGpsSourceHub = findViewById(R.id.radio_gps_source_hub);
        radioGpsSourceAndroid = findViewById(R.id.radio_gps_source_android);
        switchShowAdvancedNmea = findViewById(R.id.switch_show_advanced_nmea);
        llAdvancedNmeaSection = findViewById(R.id.ll_advanced_nmea_section);

        // Обслуживание
        etStaleWarningMinutes = findViewById(R.id.et_stale_warning_minutes);
        etStaleRemoveMinutes = findViewById(R.id.et_stale_remove_minutes);

        // Внешний вид
        switchVibrationEnabled = findViewById(R.id.switch_vibration_enabled);
        switchSoundEnabled = findViewById(R.id.switch_sound_enabled);
        switchKeepScreenOn = findViewById(R.id.switch_keep_screen_on);
        switchDebugEnabled = findViewById(R.id.switch_debug_enabled);
        switchSeamarksEnabled = findViewById(R.id.switch_seamarks_enabled);

        // Кнопки
        btnCancel = findViewById(R.id.btn_cancel);
        btnSave = findViewById(R.id.btn_save);
        btnClearPath = findViewById(R.id.btn_clear_path);

        // Путь и курс цели
        etPathMaxPoints = findViewById(R.id.et_path_max_points);
        etPathWidth = findViewById(R.id.et_path_width);
        etPathColor = findViewById(R.id.et_path_color);
        etPredictionWidth = findViewById(R.id.et_prediction_width);
        etPredictionColor = findViewById(R.id.et_prediction_color);
        etPredictionHorizon = findViewById(R.id.et_prediction_horizon_sec);

        // Кольца дальности
        switchRangeRingsEnabled = findViewById(R.id.switch_range_rings_enabled);
        switchRangeFilterEnabled = findViewById(R.id.switch_range_filter_enabled);
        radioGroupRangeUnit = findViewById(R.id.radio_group_range_unit);
        radioRangeUnitNm = findViewById(R.id.radio_range_unit_nm);
        radioRangeUnitKm = findViewById(R.id.radio_range_unit_km);
        etRangeDanger = findViewById(R.id.et_range_danger);
        etRangeWarning = findViewById(R.id.et_range_warning);
        etRangeFilter = findViewById(R.id.et_range_filter);

        // Навигаторская камера
        switchNavigatorCameraEnabled = findViewById(R.id.switch_navigator_camera_enabled);
        etNavigatorMaxSpeed = findViewById(R.id.et_navigator_max_speed);
        etNavigatorZoomZero = findViewById(R.id.et_navigator_zoom_zero);
        etNavigatorZoomMax = findViewById(R.id.et_navigator_zoom_max);
    }

    private void loadCurrentSettings() {
        // UDP настройки
        if (etUDPPort != null) {
            etUDPPort.setText(String.valueOf(settingsManager.getUDPPort()));
        }
        if (switchUDPEnabled != null) {
            switchUDPEnabled.setChecked(settingsManager.isUDPEnabled());
        }

        // Источники данных
        switchAndroidNMEAEnabled.setChecked(settingsManager.isAndroidNMEAEnabled());
        switchUDPNMEAEnabled.setChecked(settingsManager.isUDPNMEAEnabled());

        // Only when the manager reports Android as the GPS source is the Android button checked;
        // every other case selects the hub button.
        if (radioGpsSourceHub != null && radioGpsSourceAndroid != null) {
            if (settingsManager.isGpsFromAndroid()) {
                radioGpsSourceAndroid.setChecked(true);
            } else {
                radioGpsSourceHub.setChecked(true);
            }
        }

        String dataMode = settingsManager.getDataMode();
        // A stored mode matching none of the three cases leaves the group with no checked button,
        // and getSelectedDataMode then reads that as hybrid on save.
        switch (dataMode) {
            case "hybrid":
                radioHybridMode.setChecked(true);
                break;
            case "nmea_only":
                radioNMEAOnly.setChecked(true);
                break;
            case "android_only":
                radioAndroidOnly.setChecked(true);
                break;
        }

        // Обслуживание
        etStaleWarningMinutes.setText(String.valueOf(settingsManager.getDataStaleWarningMinutes()));
        etStaleRemoveMinutes.setText(String.valueOf(settingsManager.getDataStaleRemoveMinutes()));

        // Внешний вид
        switchVibrationEnabled.setChecked(settingsManager.isVibrationEnabled());
        switchSoundEnabled.setChecked(settingsManager.isSoundEnabled());
        switchKeepScreenOn.setChecked(settingsManager.isKeepScreenOnEnabled());
        switchDebugEnabled.setChecked(settingsManager.isDebugEnabled());
        switchSeamarksEnabled.setChecked(settingsManager.isSeamarksEnabled());

        // Путь
        etPathMaxPoints.setText(String.valueOf(settingsManager.getPathMaxPoints()));
        etPathWidth.setText(String.valueOf(settingsManager.getPathWidth()));
        // The mask drops the alpha byte, so a stored 0xFF3366CC is shown as "#3366CC"; parseColor
        // puts the alpha back as FF when such a 6-digit value is saved.
        etPathColor.setText(String.format("#%06X", (0xFFFFFF & settingsManager.getPathColor())));

        // Курс цели
        etPredictionWidth.setText(String.valueOf(settingsManager.getPredictionWidth()));
        etPredictionColor.setText(String.format("#%06X", (0xFFFFFF & settingsManager.getPredictionColor())));
        etPredictionHorizon.setText(String.valueOf(settingsManager.getPredictionHorizonSec()));

        // Кольца дальности
        if (switchRangeRingsEnabled != null) {
            switchRangeRingsEnabled.setChecked(settingsManager.isRangeRingsEnabled());
        }
        if (switchRangeFilterEnabled != null) {
            switchRangeFilterEnabled.setChecked(settingsManager.isRangeFilterEnabled());
        }
        if (radioRangeUnitNm != null && radioRangeUnitKm != null) {
            // Only the exact string "km" selects kilometres; any other stored unit, including
            // null, shows nautical miles.
            if ("km".equals(settingsManager.getRangeUnit())) {
                radioRangeUnitKm.setChecked(true);
            } else {
                radioRangeUnitNm.setChecked(true);
            }
        }
        if (etRangeDanger != null) {
            etRangeDanger.setText(String.valueOf(settingsManager.getRangeDanger()));
        }
        if (etRangeWarning != null) {
            etRangeWarning.setText(String.valueOf(settingsManager.getRangeWarning()));
        }
        if (etRangeFilter != null) {
            etRangeFilter.setText(String.valueOf(settingsManager.getRangeFilter()));
        }

        // Навигаторская камера
        if (switchNavigatorCameraEnabled != null) {
            switchNavigatorCameraEnabled.setChecked(settingsManager.isNavigatorCameraEnabled());
        }
        if (etNavigatorMaxSpeed != null) {
            etNavigatorMaxSpeed.setText(String.valueOf(settingsManager.getNavigatorMaxSpeedKnots()));
        }
        if (etNavigatorZoomZero != null) {
            etNavigatorZoomZero.setText(String.valueOf(settingsManager.getNavigatorZoomAtZeroSpeed()));
        }
        if (etNavigatorZoomMax != null) {
            etNavigatorZoomMax.setText(String.valueOf(settingsManager.getNavigatorZoomAtMaxSpeed()));
        }

        Log.i(TAG, "Настройки загружены в UI");
    }

    /**
     * Reads from the manager rather than from the widgets, so the snapshot reflects what was
     * stored when the screen opened, whatever the user edits afterwards.
     */
    private void saveOriginalSettings() {
        originalUDPPort = settingsManager.getUDPPort();
        originalUDPEnabled = settingsManager.isUDPEnabled();
        originalAndroidNMEAEnabled = settingsManager.isAndroidNMEAEnabled();
        originalUDPNMEAEnabled = settingsManager.isUDPNMEAEnabled();
        originalDataMode = settingsManager.getDataMode();
        originalStaleWarningMinutes = settingsManager.getDataStaleWarningMinutes();
        originalStaleRemoveMinutes = settingsManager.getDataStaleRemoveMinutes();
        originalVibrationEnabled = settingsManager.isVibrationEnabled();
        originalSoundEnabled = settingsManager.isSoundEnabled();
        originalKeepScreenOnEnabled = settingsManager.isKeepScreenOnEnabled();

        Log.i(TAG, "Оригинальные настройки сохранены");
    }

    /**
     * Cancel, back and the interfaces entry points leave settings untouched; only the save and
     * clear-path buttons produce a result.
     */
    private void setupEventHandlers() {
        // Кнопка отмены
        btnCancel.setOnClickListener(v -> {
            Log.i(TAG, "Нажата кнопка отмены");
            finish();
        });

        // Кнопка "Открыть настройки интерфейсов"
        if (btnOpenInterfaces != null) {
            btnOpenInterfaces.setOnClickListener(v -> openInterfacesSettings());
        }
        if (tilOpenInterfaces != null) {
            tilOpenInterfaces.setEndIconOnClickListener(v -> openInterfacesSettings());
            // The layout, its end icon and the text field all call the same method, so the
            // interfaces screen opens wherever the user taps.
            tilOpenInterfaces.setOnClickListener(v -> openInterfacesSettings());
        }
        if (etOpenInterfaces != null) {
            etOpenInterfaces.setOnClickListener(v -> openInterfacesSettings());
        }

        if (switchShowAdvancedNmea != null && llAdvancedNmeaSection != null) {
            // The advanced NMEA section changes visibility only when the user toggles the switch;
            // its starting visibility comes from the layout.
            switchShowAdvancedNmea.setOnCheckedChangeListener((btn, checked) ->
                    llAdvancedNmeaSection.setVisibility(checked ? View.VISIBLE : View.GONE));
        }

        // Кнопка сохранения
        btnSave.setOnClickListener(v -> {
            Log.i(TAG, "Нажата кнопка сохранения");
            saveSettings();
        });

        // Кнопка очистки пути
        btnClearPath.setOnClickListener(v -> {
            Log.i(TAG, "Нажата кнопка очистки пути");
            clearVesselPath();
        });

        // Обработчик изменения режима данных
        radioGroupDataMode.setOnCheckedChangeListener((group, checkedId) -> {
            updateDataModeDescription();
        });

        // Обработчики изменения источников данных для валидации
        switchAndroidNMEAEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            validateDataModeSettings();
        });

        switchUDPNMEAEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            validateDataModeSettings();
        });
    }

    /**
     * Started without expecting a result, so nothing changed on the interfaces screen comes back
     * through this activity's result Intent.
     */
    private void openInterfacesSettings() {
        try {
            Intent intent = new Intent(this, InterfacesSettingsActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка открытия настроек интерфейсов: " + e.getMessage());
            Toast.makeText(this, "Не удалось открыть интерфейсы", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateDataModeDescription() {
    }

    /**
     * Each check shows its own toast independently. With both sources off and "NMEA only"
     * selected, for example, two long toasts are queued one after the other.
     */
    private void validateDataModeSettings() {
        boolean androidNMEA = switchAndroidNMEAEnabled.isChecked();
        boolean udpNMEA = switchUDPNMEAEnabled.isChecked();

        // Показываем предупреждение если все NMEA источники отключены
        if (!androidNMEA && !udpNMEA) {
            Toast.makeText(this,
                "Внимание: Все источники данных отключены!",
                Toast.LENGTH_LONG).show();
        }

        // Проверяем соответствие выбранного режима и источников
        if (radioNMEAOnly.isChecked() && !udpNMEA) {
            Toast.makeText(this,
                "Для режима 'Только NMEA' необходимо включить UDP NMEA",
                Toast.LENGTH_LONG).show();
        }

        if (radioAndroidOnly.isChecked() && !androidNMEA) {
            Toast.makeText(this,
                "Для режима 'Только Android GPS' необходимо включить Android NMEA",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Port, data mode and stale-time checks all return before any write, so failing any of them
     * leaves stored settings unchanged. A failure in the range-ring or camera step happens after
     * the core and path fields have already been written, and those stay stored while the screen
     * remains open.
     */
    private void saveSettings() {
        try {
            // Валидация UDP порта
            int udpPort;
            // Without a port field, the stored port is reused, both for the result extra and for
            // the restart comparison.
            if (etUDPPort != null) {
                String portText = etUDPPort.getText().toString().trim();
                if (portText.isEmpty()) {
                    Toast.makeText(this, "Порт не может быть пустым", Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    udpPort = Integer.parseInt(portText);
                    // Accepts 1..65535, so "0" or "70000" is rejected. A value too large for an
                    // int, such as "99999999999", throws NumberFormatException and gets the format
                    // message instead.
                    if (udpPort < 1 || udpPort > 65535) {
                        Toast.makeText(this, "Порт должен быть от 1 до 65535", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Некорректный формат порта", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                udpPort = settingsManager.getUDPPort();
            }

            // Валидация режима данных
            String dataMode = getSelectedDataMode();
            if (!validateDataMode(dataMode)) {
                return;
            }

            // Валидация времени устаревания данных
            int staleWarningMinutes = validateStaleMinutes(etStaleWarningMinutes.getText().toString().trim(),
                "время предупреждения");
            // -1 works as a failure marker because validateStaleMinutes only returns values
            // between 1 and 60 on success; the toast has already been shown.
            if (staleWarningMinutes == -1) return;

            int staleRemoveMinutes = validateStaleMinutes(etStaleRemoveMinutes.getText().toString().trim(),
                "время удаления");
            if (staleRemoveMinutes == -1) return;

            // The warning time must be strictly less than the removal time: 5 and 10 pass, while
            // 10 and 10 are rejected.
            if (staleWarningMinutes >= staleRemoveMinutes) {
                Toast.makeText(this,
                    "Время предупреждения должно быть меньше времени удаления",
                    Toast.LENGTH_SHORT).show();
                return;
            }

            // Сохраняем настройки
            if (etUDPPort != null) {
                settingsManager.setUDPPort(udpPort);
            }

            if (switchUDPEnabled != null) {
                settingsManager.setUDPEnabled(switchUDPEnabled.isChecked());
            }

            settingsManager.setAndroidNMEAEnabled(switchAndroidNMEAEnabled.isChecked());
            settingsManager.setUDPNMEAEnabled(switchUDPNMEAEnabled.isChecked());
            settingsManager.setDataMode(dataMode);
            // getCheckedRadioButtonId returns -1 when nothing is checked, which also falls into
            // the else branch and stores "ble_hub".
            if (radioGroupGpsSource != null) {
                int checkedGps = radioGroupGpsSource.getCheckedRadioButtonId();
                if (checkedGps == R.id.radio_gps_source_android) {
                    settingsManager.setGpsSource("android");
                } else {
                    settingsManager.setGpsSource("ble_hub");
                }
            }
            settingsManager.setDataStaleWarningMinutes(staleWarningMinutes);
            settingsManager.setDataStaleRemoveMinutes(staleRemoveMinutes);
            settingsManager.setVibrationEnabled(switchVibrationEnabled.isChecked());
            settingsManager.setSoundEnabled(switchSoundEnabled.isChecked());
            settingsManager.setKeepScreenOnEnabled(switchKeepScreenOn.isChecked());
            boolean debugEnabled = switchDebugEnabled.isChecked();
            settingsManager.setDebugEnabled(debugEnabled);
            boolean seamarksEnabled = switchSeamarksEnabled.isChecked();
            settingsManager.setSeamarksEnabled(seamarksEnabled);

            // Путь
            try {
                int maxPts = Integer.parseInt(etPathMaxPoints.getText().toString().trim());
                settingsManager.setPathMaxPoints(maxPts);
            } catch (Exception ignored) {}
            try {
                float pathWidth = Float.parseFloat(etPathWidth.getText().toString().trim());
                settingsManager.setPathWidth(pathWidth);
            } catch (Exception ignored) {}
            try {
                // The currently stored color is passed as the fallback, so empty or non-hex text
                // leaves the color as it was.
                int color = parseColor(etPathColor.getText().toString().trim(), settingsManager.getPathColor());
                settingsManager.setPathColor(color);
            } catch (Exception ignored) {}

            // Курс цели
            try {
                float predWidth = Float.parseFloat(etPredictionWidth.getText().toString().trim());
                settingsManager.setPredictionWidth(predWidth);
            } catch (Exception ignored) {}
            try {
                int predColor = parseColor(etPredictionColor.getText().toString().trim(), settingsManager.getPredictionColor());
                settingsManager.setPredictionColor(predColor);
            } catch (Exception ignored) {}
            try {
                int horizon = Integer.parseInt(etPredictionHorizon.getText().toString().trim());
                settingsManager.setPredictionHorizonSec(horizon);
            } catch (Exception ignored) {}

            // Кольца дальности
            if (!saveRangeRingsSettings()) return;

            // Навигаторская камера
            if (!saveNavigatorCameraSettings()) return;

            Log.i(TAG, "Настройки сохранены: " + settingsManager.getSettingsSummary());

            // Определяем нужен ли перезапуск сервисов
            boolean needsRestart = checkIfRestartNeeded();

            // Возвращаем результат
            Intent resultIntent = new Intent();
            resultIntent.putExtra("settings_changed", true);
            resultIntent.putExtra("needs_restart", needsRestart);
            resultIntent.putExtra("udp_port", udpPort);
            // When the UDP switch is absent, the stored flag is reported instead, matching what
            // was left unchanged in the manager.
            boolean udpEnabledVal = switchUDPEnabled != null ? switchUDPEnabled.isChecked() : settingsManager.isUDPEnabled();
            resultIntent.putExtra("udp_enabled", udpEnabledVal);
            resultIntent.putExtra("android_nmea_enabled", switchAndroidNMEAEnabled.isChecked());
            resultIntent.putExtra("udp_nmea_enabled", switchUDPNMEAEnabled.isChecked());
            resultIntent.putExtra("data_mode", dataMode);
            // This screen never edits the cursor flag; the value is read back from the manager
            // only to pass it on in the result.
            resultIntent.putExtra("cursor_enabled", settingsManager.isCursorEnabled());
            resultIntent.putExtra("debug_enabled", debugEnabled);
            resultIntent.putExtra("seamarks_enabled", seamarksEnabled);

            setResult(RESULT_OK, resultIntent);

            Toast.makeText(this,"Настройки сохранены", Toast.LENGTH_SHORT).show();

            finish();

        } catch (Exception e) {
            Log.e(TAG, "Ошибка при сохранении настроек: " + e.getMessage(), e);
            Toast.makeText(this,
                "Ошибка при сохранении настроек",
                Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Accepts hex with or without '#'. Six digits get an FF alpha: "3366CC" becomes "#FF3366CC",
     * is parsed as 0xFF3366CC and is cast to the int -13408564. Eight digits keep their own alpha.
     * Parsing as a long lets a full 8-digit ARGB value get past the parse before it is narrowed to
     * an int, and unparseable text returns the fallback.
     */
    private int parseColor(String s, int fallback) {
        try {
            if (s == null || s.isEmpty()) return fallback;
            String hex = s.startsWith("#") ? s : "#" + s;
            if (hex.length() == 7) {
                hex = "#FF" + hex.substring(1);
            }
            return (int) Long.parseLong(hex.substring(1), 16);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Maps the checked button id to the string stored by SettingsManager; when no button is
     * checked, the result is "hybrid".
     */
    private String getSelectedDataMode() {
        int checkedId = radioGroupDataMode.getCheckedRadioButtonId();

        if (checkedId == R.id.radio_hybrid_mode) {
            return "hybrid";
        } else if (checkedId == R.id.radio_nmea_only) {
            return "nmea_only";
        } else if (checkedId == R.id.radio_android_only) {
            return "android_only";
        }

        // По умолчанию возвращаем гибридный режим
        return "hybrid";
    }

    /**
     * Applies the same source rules as validateDataModeSettings but blocks the save. Hybrid needs
     * at least one source, "nmea_only" needs UDP NMEA and "android_only" needs Android NMEA, while
     * a mode outside these cases passes.
     */
    private boolean validateDataMode(String dataMode) {
        boolean androidNMEA = switchAndroidNMEAEnabled.isChecked();
        boolean udpNMEA = switchUDPNMEAEnabled.isChecked();

        switch (dataMode) {
            case "hybrid":
                // Для гибридного режима нужен хотя бы один источник
                if (!androidNMEA && !udpNMEA) {
                    Toast.makeText(this,
                        "Для гибридного режима необходимо включить хотя бы один источник данных",
                        Toast.LENGTH_LONG).show();
                    return false;
                }
                break;

            case "nmea_only":
                if (!udpNMEA) {
                    Toast.makeText(this,
                        "Для режима 'Только NMEA' необходимо включить UDP NMEA",
                        Toast.LENGTH_LONG).show();
                    return false;
                }
                break;

            case "android_only":
                if (!androidNMEA) {
                    Toast.makeText(this,
                        "Для режима 'Только Android GPS' необходимо включить Android NMEA",
                        Toast.LENGTH_LONG).show();
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Returns the parsed minutes within 1..60, or -1 after showing a toast. "0", "61" and "abc"
     * each return -1, with the range message for the first two and the format message for the
     * last.
     */
    private int validateStaleMinutes(String minutesText, String fieldName) {
        if (minutesText.isEmpty()) {
            Toast.makeText(this,
                fieldName + " не может быть пустым",
                Toast.LENGTH_SHORT).show();
            return -1;
        }

        try {
            int minutes = Integer.parseInt(minutesText);
            if (minutes < 1 || minutes > 60) {
                Toast.makeText(this,
                    fieldName + " должно быть от 1 до 60 минут",
                    Toast.LENGTH_SHORT).show();
                return -1;
            }
            return minutes;
        } catch (NumberFormatException e) {
            Toast.makeText(this,
                "Некорректный формат " + fieldName,
                Toast.LENGTH_SHORT).show();
            return -1;
        }
    }

    private boolean checkIfRestartNeeded() {
        // The check short-circuits: if the UDP comparison already calls for a restart, the NMEA
        // comparison is not consulted.
        return settingsManager.shouldRestartUDP(originalUDPPort, originalUDPEnabled) ||
               settingsManager.shouldRestartNMEA(originalAndroidNMEAEnabled,
                                               originalUDPNMEAEnabled,
                                               originalDataMode);
    }

    /** @return false если есть ошибка валидации и финиш не нужно */
    private boolean saveRangeRingsSettings() {
        // If any of the three distance fields is missing, the whole section is skipped and success
        // is reported, so the unit and both switches are not saved either.
        if (etRangeDanger == null || etRangeWarning == null || etRangeFilter == null) return true;
        try {
            float danger = parseRange(etRangeDanger.getText().toString().trim(), settingsManager.getRangeDanger());
            float warning = parseRange(etRangeWarning.getText().toString().trim(), settingsManager.getRangeWarning());
            float filter = parseRange(etRangeFilter.getText().toString().trim(), settingsManager.getRangeFilter());
            // parseRange falls back to the stored value, so an empty or malformed field passes
            // here as long as the stored value is positive.
            if (danger <= 0 || warning <= 0 || filter <= 0) {
                Toast.makeText(this, R.string.settings_range_validation_positive, Toast.LENGTH_LONG).show();
                return false;
            }
            // The distances must rise strictly: danger 0.5, warning 1 and filter 3 pass, while 1,
            // 1, 3 is rejected.
            if (!(danger < warning && warning < filter)) {
                Toast.makeText(this, R.string.settings_range_validation_order, Toast.LENGTH_LONG).show();
                return false;
            }
            String unit = "nm";
            if (radioGroupRangeUnit != null) {
                int checked = radioGroupRangeUnit.getCheckedRadioButtonId();
                // With no unit button checked, or any button other than km, the unit is saved as
                // "nm".
                if (checked == R.id.radio_range_unit_km) unit = "km";
            }
            settingsManager.setRangeUnit(unit);
            settingsManager.setRangeDanger(danger);
            settingsManager.setRangeWarning(warning);
            settingsManager.setRangeFilter(filter);
            if (switchRangeRingsEnabled != null)
                settingsManager.setRangeRingsEnabled(switchRangeRingsEnabled.isChecked());
            if (switchRangeFilterEnabled != null)
                settingsManager.setRangeFilterEnabled(switchRangeFilterEnabled.isChecked());
            return true;
        } catch (Exception e) {
            // An exception here is only logged and reported as success, so saveSettings carries on
            // and finishes the screen.
            Log.w(TAG, "saveRangeRingsSettings: " + e.getMessage(), e);
            return true;
        }
    }

    /**
     * Accepts a comma as the decimal separator, so "1,5" parses as 1.5. Empty or unparseable text
     * returns the fallback.
     */
    private float parseRange(String s, float fallback) {
        try {
            if (s == null || s.isEmpty()) return fallback;
            return Float.parseFloat(s.replace(',', '.'));
        } catch (Exception e) {
            return fallback;
        }
    }

    /** @return false если ошибка валидации */
    private boolean saveNavigatorCameraSettings() {
        try {
            if (switchNavigatorCameraEnabled != null)
                settingsManager.setNavigatorCameraEnabled(switchNavigatorCameraEnabled.isChecked());
            if (etNavigatorMaxSpeed != null) {
                float maxSpeed = parseRange(etNavigatorMaxSpeed.getText().toString().trim(), settingsManager.getNavigatorMaxSpeedKnots());
                // Values below 1 knot are rejected, including a stored fallback below 1 when the
                // field is left empty.
                if (maxSpeed < 1f) {
                    Toast.makeText(this, "Макс. скорость должна быть не меньше 1 уз", Toast.LENGTH_SHORT).show();
                    return false;
                }
                settingsManager.setNavigatorMaxSpeedKnots(maxSpeed);
            }
            // The zero-speed zoom is stored before the max-speed check, so that check reads the
            // new value back, and it stays stored even if the check fails.
            if (etNavigatorZoomZero != null)
                settingsManager.setNavigatorZoomAtZeroSpeed(parseRange(etNavigatorZoomZero.getText().toString().trim(), settingsManager.getNavigatorZoomAtZeroSpeed()));
            if (etNavigatorZoomMax != null) {
                float zoomMax = parseRange(etNavigatorZoomMax.getText().toString().trim(), settingsManager.getNavigatorZoomAtMaxSpeed());
                float zoomZero = settingsManager.getNavigatorZoomAtZeroSpeed();
                // The zoom at maximum speed must be strictly smaller: with a zero-speed zoom of
                // 16, 12 passes while 16 or 18 is rejected.
                if (zoomMax >= zoomZero) {
                    Toast.makeText(this, "Зум при макс. скорости должен быть меньше зума при 0 уз", Toast.LENGTH_LONG).show();
                    return false;
                }
                settingsManager.setNavigatorZoomAtMaxSpeed(zoomMax);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "saveNavigatorCameraSettings: " + e.getMessage(), e);
            return true;
        }
    }

    /**
     * Returns RESULT_OK carrying only the clear_vessel_path extra and then closes the screen. No
     * settings are written, so unsaved edits in the form are discarded.
     */
    private void clearVesselPath() {
        try {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("clear_vessel_path", true);
            setResult(RESULT_OK, resultIntent);

            Toast.makeText(this,
                "Трекер пути будет очищен",
                Toast.LENGTH_SHORT).show();

            Log.i(TAG, "Запрошена очистка трекера пути");
            finish();

        } catch (Exception e) {
            Log.e(TAG, "Ошибка при очистке пути: " + e.getMessage(), e);
            Toast.makeText(this,
                "Ошибка при очистке пути",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finishes without setting a result, just like the cancel button, so a caller that received no
     * earlier result gets RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "Нажата кнопка назад");
        finish();
    }
}
