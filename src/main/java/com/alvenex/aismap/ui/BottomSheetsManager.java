/*
 * Builds and drives two Material bottom-sheet dialogs: one shows the own vessel's GPS fix, the
 * other shows a selected AIS target with distance, relative bearing and CPA/TCPA computed against
 * the own vessel. init must run before anything else; it inflates both layouts, wires the close
 * buttons and dismiss listeners, and creates two main-looper runnables. Showing a sheet fills it
 * once at once, then starts a one-second loop that re-renders whichever sheet is showing, while a
 * second loop refreshes only the AIS "time ago" line. Both sheets share one refresh runnable, so
 * dismissing either sheet stops refreshing for both, and the AIS sheet's close path also forgets
 * the remembered target.
 */
package com.alvenex.aismap.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alvenex.aismap.R;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.MIDToCountry;
import com.alvenex.aismap.utils.NavigationUtils;
import com.alvenex.aismap.utils.RangeMath;
import com.alvenex.aismap.utils.SettingsManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * Менеджер BottomSheet окон
 * Отвечает за отображение и обновление статуса нашего судна, AIS судов и автоматическое обновление
 */
public class BottomSheetsManager {
    private static final String TAG = "BottomSheetsManager";
    
    // Зависимости
    private final Context context;
    /**
     * Source of the own vessel, which is read again on every render rather than cached here.
     */
    private final AppCoordinator appCoordinator;
    
    // UI элементы
    private BottomSheetDialog ownVesselBottomSheet;
    /**
     * Inflated once in init and reused for every render; while it is null, updateOwnVesselUI
     * returns without doing anything.
     */
    private View bottomSheetView;
    /**
     * The AIS dialog and its view are also built once, so every target shown reuses the same
     * TextViews and overwrites their text.
     */
    private BottomSheetDialog aisVesselBottomSheet;
    private View aisBottomSheetView;
    
    // Данные
    private AISVessel currentAISVessel;
    
    // Handlers для обновления
    private Handler timeUpdateHandler;
    /**
     * Drives only the AIS "time ago" line; it runs on the main looper, so its view writes happen
     * on the UI thread.
     */
    private Runnable timeUpdateRunnable;
    private Handler bottomSheetUpdateHandler;
    /**
     * A single runnable serves both sheets, so starting or stopping it affects the own-vessel and
     * AIS sheets together.
     */
    private Runnable bottomSheetUpdateRunnable;
    
    // Constants
    private static final int BOTTOM_SHEET_UPDATE_INTERVAL = 1000; // 1 секунда
    
    /**
     * Конструктор
     */
    public BottomSheetsManager(Context context, AppCoordinator appCoordinator) {
        // The constructor does no UI work; until init runs, the dialogs are null and both show
        // methods quietly do nothing.
        this.context = context;
        this.appCoordinator = appCoordinator;
    }
    
    /**
     * Инициализация менеджера
     */
    public void init() {
        // Handler for updating time
        timeUpdateHandler = new Handler(Looper.getMainLooper());
        // Each tick reposts itself unconditionally, so the chain keeps running while hidden until
        // stopTimeUpdate removes it; the checks below only decide whether a tick writes anything.
        timeUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (currentAISVessel != null && aisVesselBottomSheet != null && aisVesselBottomSheet.isShowing()) {
                    updateAISTimeAgo();
                }
                timeUpdateHandler.postDelayed(this, 1000);
            }
        };
        
        // Handler for automatic update of all bottom sheets (every 1 second)
        bottomSheetUpdateHandler = new Handler(Looper.getMainLooper());
        // Each tick re-renders from current state; for the AIS sheet it passes the stored
        // currentAISVessel, so new values appear only through that object or through an outside
        // call with the same MMSI that swaps it in.
        bottomSheetUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Update own vessel bottom sheet if SHOWING
                if (ownVesselBottomSheet != null && ownVesselBottomSheet.isShowing()) {
                    updateOwnVesselUI();
                }
                
                // Update AIS bottom sheet if SHOWING
                if (aisVesselBottomSheet != null && aisVesselBottomSheet.isShowing() && currentAISVessel != null) {
                    updateAISBottomSheetUI(currentAISVessel);
                }
                
                // Repeat after interval
                bottomSheetUpdateHandler.postDelayed(this, BOTTOM_SHEET_UPDATE_INTERVAL);
            }
        };
        
        // Create UI elements for own vessel
        ownVesselBottomSheet = new BottomSheetDialog(context);
        // Inflating with a null root means the layout root's own layout attributes are not
        // applied; setContentView then hosts the view inside the dialog.
        bottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_own_vessel, null);
        ownVesselBottomSheet.setContentView(bottomSheetView);
        
        // Close button stops auto-update
        ImageButton closeButton = bottomSheetView.findViewById(R.id.btn_close_bottom_sheet);
        // If the layout has no close button, the sheet can still be closed by an outside touch or
        // Back, both of which end in the dismiss listener.
        if (closeButton != null) {
            closeButton.setOnClickListener((View v) -> {
                // dismiss also fires the dismiss listener, so stopBottomSheetAutoUpdate runs
                // twice; removing callbacks that are no longer pending has no effect, so the
                // repeat is harmless.
                ownVesselBottomSheet.dismiss();
                stopBottomSheetAutoUpdate();
            });
        }
        
        // Outside touches and Back cancel the dialog, and a cancel leads to a dismiss, so the
        // listener below covers every way the sheet can close.
        ownVesselBottomSheet.setCanceledOnTouchOutside(true);
        ownVesselBottomSheet.setCancelable(true);
        
        // Stop auto-update on any dismiss
        ownVesselBottomSheet.setOnDismissListener((DialogInterface dialog) -> {
            stopBottomSheetAutoUpdate();
        });
        
        // Create UI elements for AIS vessels
        aisVesselBottomSheet = new BottomSheetDialog(context);
        aisBottomSheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_ais_vessel, null);
        aisVesselBottomSheet.setContentView(aisBottomSheetView);
        
        // Close button stops time and auto-update
        ImageButton closeButtonAIS = aisBottomSheetView.findViewById(R.id.btn_close_ais_bottom_sheet);
        if (closeButtonAIS != null) {
            closeButtonAIS.setOnClickListener((View v) -> {
                aisVesselBottomSheet.dismiss();
                // stopTimeUpdate also clears currentAISVessel, so any tick still queued skips the
                // AIS branch afterwards.
                stopTimeUpdate();
                stopBottomSheetAutoUpdate();
            });
        }
        
        aisVesselBottomSheet.setCanceledOnTouchOutside(true);
        aisVesselBottomSheet.setCancelable(true);
        
        // Stop updates on any dismiss
        aisVesselBottomSheet.setOnDismissListener((DialogInterface dialog) -> {
            // Runs on every close path, including cleanup's dismiss, so the time loop and the
            // stored target never outlive the AIS sheet.
            stopTimeUpdate();
            stopBottomSheetAutoUpdate();
        });
    }
    
    /**
     * Show bottom sheet for our own vessel
     */
    public void showOwnVessel() {
        // Repeated taps while the sheet is already up neither re-render nor restart the loop.
        if (ownVesselBottomSheet != null && !ownVesselBottomSheet.isShowing()) {
            // Update data before showing
            updateOwnVesselUI();
            ownVesselBottomSheet.show();
            // Start auto-update
            startBottomSheetAutoUpdate();
        }
    }
    
    /**
     * Show bottom sheet for AIS vessel
     */
    public void showAISVessel(AISVessel aisVessel) {
        // While the AIS sheet is open, a request for another vessel is ignored and the sheet keeps
        // its current target.
        if (aisVesselBottomSheet != null && !aisVesselBottomSheet.isShowing()) {
            // Assigned before rendering because updateAISBottomSheetUI only replaces
            // currentAISVessel when the MMSI matches it; setting it here is what makes the refresh
            // loop follow this target.
            currentAISVessel = aisVessel;
            updateAISBottomSheetUI(aisVessel);
            aisVesselBottomSheet.show();
            
            // Start time update for last update timestamp only
            startTimeUpdate();
            // Start auto-update for AIS bottom sheet to show current coordinates
            startBottomSheetAutoUpdate();
        }
    }
    
    /**
     * Update UI of own vessel bottom sheet
     */
    public void updateOwnVesselUI() {
        // Public so callers can also push fresh own-vessel data; every field falls back to a "--"
        // placeholder when its value is missing or outside the tested range.
        if (bottomSheetView == null) return;
        
        Vessel ownVessel = appCoordinator.getOwnVessel();
        if (ownVessel == null) return;
        
        // Get elements
        TextView status = bottomSheetView.findViewById(R.id.bottom_sheet_status);
        TextView position = bottomSheetView.findViewById(R.id.bottom_sheet_position);
        TextView course = bottomSheetView.findViewById(R.id.bottom_sheet_course);
        TextView speed = bottomSheetView.findViewById(R.id.bottom_sheet_speed);
        TextView altitude = bottomSheetView.findViewById(R.id.bottom_sheet_altitude);
        TextView accuracy = bottomSheetView.findViewById(R.id.bottom_sheet_accuracy);
        TextView gpsQuality = bottomSheetView.findViewById(R.id.bottom_sheet_gps_quality);
        TextView satellitesInfo = bottomSheetView.findViewById(R.id.bottom_sheet_satellites);
        TextView dopInfo = bottomSheetView.findViewById(R.id.bottom_sheet_dop);
        TextView fixTime = bottomSheetView.findViewById(R.id.bottom_sheet_fix_time);
        TextView fixQuality = bottomSheetView.findViewById(R.id.bottom_sheet_fix_quality);

        // Update text
        if (status != null) {
            // Either coordinate being exactly 0.0 counts as having no fix; the position line below
            // uses the same test.
            String statusText = (ownVessel.getLatitude() != 0.0 && ownVessel.getLongitude() != 0.0) 
                    ? "Статус: GPS активен, данные получены"
                    : "Статус: Ожидание GPS данных...";
            status.setText(statusText);
        }
        
        if (position != null) {
            String posText = (ownVessel.getLatitude() != 0.0 && ownVessel.getLongitude() != 0.0) 
                    ? String.format("📍 Координаты: %.6f, %.6f",
                        ownVessel.getLatitude(), ownVessel.getLongitude())
                    : "📍 Координаты: Не определены";
            position.setText(posText);
        }
        
        if (course != null) {
            // Only a strictly positive course is printed, so 0 and negative values show the
            // placeholder.
            String courseText = (ownVessel.getCourse() > 0) 
                    ? String.format("🧭 Курс: %.1f°", ownVessel.getCourse())
                    : "🧭 Курс: --°";
            course.setText(courseText);
        }
        
        if (speed != null) {
            // The same rule applies to speed: a stationary reading of 0 shows "--".
            String speedText = (ownVessel.getSpeed() > 0) 
                    ? String.format("⚡ Скорость: %.1f узлов", ownVessel.getSpeed())
                    : "⚡ Скорость: -- узлов";
            speed.setText(speedText);
        }
        
        if (altitude != null) {
            // Altitude is shown for any nonzero value, negative values included.
            String altitudeText = (ownVessel.getAltitude() != 0.0) 
                    ? String.format("🏔️ Высота: %.1f м", ownVessel.getAltitude())
                    : "🏔️ Высота: -- м";
            altitude.setText(altitudeText);
        }
        
        if (accuracy != null) {
            String accuracyText = (ownVessel.getAccuracy() > 0) 
                    ? String.format("🎯 Точность: %.1f м", ownVessel.getAccuracy())
                    : "🎯 Точность: -- м";
            accuracy.setText(accuracyText);
        }
        
        if (gpsQuality != null) {
            // The description getter is called once for the test and again for the text.
            String gpsQualityText = (ownVessel.getGPSQualityDescription() != null) 
                    ? String.format("📊 Качество GPS: %s", ownVessel.getGPSQualityDescription())
                    : "📊 Качество GPS: --";
            gpsQuality.setText(gpsQualityText);
        }
        
        if (satellitesInfo != null) {
            // The total satellite count gates the line, which shows active over total, for example
            // 7/12.
            String satellitesText = (ownVessel.getSatellites() > 0) 
                    ? String.format("Спутники: %d/%d", ownVessel.getActiveSatellites(), ownVessel.getSatellites())
                    : "Спутники: --/--";
            satellitesInfo.setText(satellitesText);
        }
        
        if (dopInfo != null) {
            // PDOP alone decides whether all three DOP values are printed; HDOP and VDOP are not
            // checked separately.
            String dopText = (ownVessel.getPdop() > 0) 
                    ? String.format("📈 DOP: PDOP=%.2f HDOP=%.2f VDOP=%.2f",
                        ownVessel.getPdop(), ownVessel.getHdop(), ownVessel.getVdop())
                    : "📈 DOP: PDOP=-- HDOP=-- VDOP=--";
            dopInfo.setText(dopText);
        }
        
        if (fixTime != null) {
            String fixTimeText = "🕐 Время фикса: --";
            // The raw NMEA UTC time takes priority; the system receive time is only a fallback.
            String nmeaFix = ownVessel.getFixTimeNmea();
            if (nmeaFix != null && !nmeaFix.isEmpty()) {
                // NMEA UTC формат: HHMMSS(.sss). Красиво форматируем.
                String t = nmeaFix;
                int dot = t.indexOf('.');
                // Fractional seconds are dropped only when the dot is not the first character; for
                // example "123519.00" becomes "123519".
                if (dot > 0) t = t.substring(0, dot);
                // Only an exact six-digit result is reformatted, for example "123519" to
                // "12:35:19"; any other length is shown unchanged.
                if (t.length() == 6) {
                    t = t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6);
                }
                fixTimeText = String.format("🕐 Время фикса: %s", t);
            } else if (ownVessel.getFixTime() > 0) {
                // Fallback: показать время системы-получения
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                // The fallback treats getFixTime as epoch milliseconds and formats it in the
                // device's default time zone, unlike the UTC NMEA branch.
                fixTimeText = String.format("🕐 Время фикса: %s", sdf.format(new Date(ownVessel.getFixTime())));
            }
            fixTime.setText(fixTimeText);
        }
        
        if (fixQuality != null) {
            // The quality string is shown as-is, so an empty string still replaces the
            // placeholder.
            String quality = ownVessel.getFixQuality();
            String fixQualityText = (quality != null) 
                    ? String.format("🔒 Качество фикса: %s", quality)
                    : "🔒 Качество фикса: --";
            fixQuality.setText(fixQualityText);
        }
    }
    
    /**
     * Update UI of AIS vessel bottom sheet
     */
    public void updateAISBottomSheetUI(AISVessel aisVessel) {
        // Called from showAISVessel, from every refresh tick and possibly from outside; the views
        // are looked up by ID on each call.
        if (aisBottomSheetView == null || aisVessel == null) return;
        
        // Update current AIS vessel data to keep it fresh
        if (currentAISVessel != null && currentAISVessel.getMmsi() != null && 
            currentAISVessel.getMmsi().equals(aisVessel.getMmsi())) {
            // Only a vessel with the same MMSI replaces the stored target; a different vessel is
            // drawn this once, and the next tick redraws the stored one over it.
            currentAISVessel = aisVessel;
        }
        
        // Get elements
        TextView title = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_title);
        TextView mmsi = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_mmsi);
        TextView callsign = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_callsign);
        TextView imo = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_imo);
        TextView type = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_type);
        TextView position = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_position);
        TextView course = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_course);
        TextView rot = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_rot);
        TextView heading = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_heading);
        TextView speed = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_speed);
        TextView dimensions = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_dimensions);
        TextView draft = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_draft);
        TextView destination = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_destination);
        TextView eta = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_eta);
        TextView navStatus = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_nav_status);
        TextView aisClass = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_class);
        TextView signal = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_signal);
        TextView distance = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_distance);
        TextView bearing = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_bearing);
        TextView cpa = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_cpa);
        TextView lastUpdate = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_last_update);
        TextView timeAgo = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_time_ago);
        
        // Update text
        if (title != null) {
            // An empty or missing name falls back to a generic label; a resolved flag is prefixed
            // with two spaces.
            String label = (aisVessel.getVesselName() != null && !aisVessel.getVesselName().isEmpty())
                    ? aisVessel.getVesselName()
                    : "AIS СУДНО";
            String flag = getFlagEmojiForMMSI(aisVessel.getMmsi());
            String titleWithFlag = (flag != null) ? (flag + "  " + label) : label;
            title.setText(titleWithFlag);
        }
        
        if (mmsi != null) {
            String mmsiText = aisVessel.getMmsi() != null ? aisVessel.getMmsi() : "--";
            mmsi.setText("MMSI: " + mmsiText);
        }
        
        if (callsign != null) {
            String callsignText = aisVessel.getCallSign() != null ? aisVessel.getCallSign() : "--";
            callsign.setText("Позывной: " + callsignText);
        }
        
        if (imo != null) {
            // The IMO number is shown only when positive.
            String imoText = aisVessel.getImo() > 0 ? String.valueOf(aisVessel.getImo()) : "--";
            imo.setText("IMO: " + imoText);
        }
        
        if (type != null) {
            String typeText = aisVessel.getVesselType() != null ? aisVessel.getVesselType() : "--";
            type.setText("Тип: " + typeText);
        }
        
        if (position != null) {
            // Zero latitude or longitude means no position, the same test used for the own vessel.
            if (aisVessel.getLatitude() != 0.0 && aisVessel.getLongitude() != 0.0) {
                position.setText(String.format("Координаты: %.6f, %.6f",
                    aisVessel.getLatitude(), aisVessel.getLongitude()));
            } else {
                position.setText("Координаты: --");
            }
        }
        
        if (course != null) {
            String courseText = aisVessel.getCourse() > 0 ? 
                String.format("COG: %.1f°", aisVessel.getCourse()) : "COG: --°";
            course.setText(courseText);
        }
        
        if (rot != null) {
            // Rate of turn is printed for any nonzero value, so turns in both directions appear
            // and only exactly zero shows the placeholder.
            String rotText = aisVessel.getRateOfTurn() != 0 ? 
                String.format("ROT: %.1f°/мин", aisVessel.getRateOfTurn()) : "ROT: --°/мин";
            rot.setText(rotText);
        }
        
        if (heading != null) {
            // Heading, like course and speed, is printed only when strictly positive.
            String headingText = aisVessel.getHeading() > 0 ? 
                String.format("HDG: %.1f°", aisVessel.getHeading()) : "HDG: --°";
            heading.setText(headingText);
        }
        
        if (speed != null) {
            String speedText = aisVessel.getSpeed() > 0 ? 
                String.format("Скорость: %.1f узлов", aisVessel.getSpeed()) : "Скорость: -- узлов";
            speed.setText(speedText);
        }
        
        if (dimensions != null) {
            // Dimensions need both length and width positive; one known value alone still shows
            // "--".
            String dimensionsText = aisVessel.getLength() > 0 && aisVessel.getWidth() > 0 ? 
                String.format("Размеры: %.1f x %.1f м", aisVessel.getLength(), aisVessel.getWidth()) : 
                "Размеры: --";
            dimensions.setText(dimensionsText);
        }
        
        if (draft != null) {
            String draftText = aisVessel.getDraft() > 0 ? 
                String.format("Осадка: %.1f м", aisVessel.getDraft()) : "Осадка: -- м";
            draft.setText(draftText);
        }
        
        if (destination != null) {
            String destText = aisVessel.getDestination() != null ? aisVessel.getDestination() : "--";
            destination.setText("Назначение: " + destText);
        }
        
        if (eta != null) {
            // The ETA is formatted with day-first date and 24-hour time; the formatter is built
            // anew on each render.
            String etaText = aisVessel.getEta() != null ? 
                String.format("ETA: %s", aisVessel.getEta().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))) : "ETA: --";
            eta.setText(etaText);
        }
        
        if (navStatus != null) {
            String statusText = aisVessel.getNavigationalStatus() != null ? aisVessel.getNavigationalStatus() : "--";
            navStatus.setText("Статус: " + statusText);
        }
        
        if (aisClass != null) {
            String classText = aisVessel.getVesselClass() != null ? aisVessel.getVesselClass() : "--";
            aisClass.setText("Класс: " + classText);
        }
        
        if (signal != null) {
            // Without a positive signal strength, the same line shows the position-accuracy flag
            // instead.
            if (aisVessel.getSignalStrength() > 0) {
                signal.setText(String.format("Сигнал: %d", aisVessel.getSignalStrength()));
            } else {
                signal.setText(aisVessel.isPositionAccuracy() ? "Точность: высокая" : "Точность: низкая");
            }
        }
        
        if (lastUpdate != null) {
            String updateText = aisVessel.getLastUpdate() != null ? 
                String.format("Обновлено: %s", aisVessel.getLastUpdate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))) : 
                "Обновлено: --";
            lastUpdate.setText(updateText);
        }
        
        // Расчёт и отображение расстояния, пеленга и CPA относительно нашего судна
        if (distance != null || bearing != null || cpa != null) {
            // The own vessel is fetched fresh so distance, bearing and CPA follow both vessels'
            // latest positions.
            Vessel ownVessel = appCoordinator.getOwnVessel();
            // The same not-available string fills both the CPA and TCPA slots whenever the values
            // cannot be computed.
            String cpaNa = context.getString(R.string.cpa_na);
            // All four coordinates must be nonzero; otherwise every relative field falls to its
            // placeholder in the else branch.
            if (ownVessel != null && ownVessel.getLatitude() != 0.0 && ownVessel.getLongitude() != 0.0 
                    && aisVessel.getLatitude() != 0.0 && aisVessel.getLongitude() != 0.0) {

                // distance_m goes straight to formatDistance, which chooses how the value is
                // displayed.
                double distance_m = NavigationUtils.calculateDistance(
                    ownVessel.getLatitude(), ownVessel.getLongitude(),
                    aisVessel.getLatitude(), aisVessel.getLongitude()
                );
                if (distance != null) {
                    distance.setText("Расстояние: " + NavigationUtils.formatDistance(distance_m));
                }

                // Абсолютный пеленг (азимут) с нашего судна на цель
                double bearingDeg = NavigationUtils.calculateBearing(
                    ownVessel.getLatitude(), ownVessel.getLongitude(),
                    aisVessel.getLatitude(), aisVessel.getLongitude()
                );
                // Относительный пеленг относительно курса нашего судна
                double bearingRelative = NavigationUtils.calculateRelativeBearing(
                    ownVessel.getCourse(), bearingDeg
                );
                // The bearing shown is relative to the own vessel's course, not the absolute
                // azimuth computed first.
                if (bearing != null) {
                    bearing.setText("Пеленг: " + NavigationUtils.formatRelativeBearing(bearingRelative));
                }

                // Расчёт CPA/TCPA
                if (cpa != null) {
                    // A SettingsManager is created on each render, that is once a second while the
                    // sheet is open, so a unit change shows up on the next tick.
                    SettingsManager sm = new SettingsManager(context);
                    // Only the exact value "nm" selects nautical miles; any other value, including
                    // null, takes the other formatting branch.
                    boolean isNm = "nm".equals(sm.getRangeUnit());
                    // Both course and heading of each vessel are passed; the result carries its
                    // own validity flag, which decides the text below.
                    RangeMath.CpaResult res = RangeMath.calculateCpa(
                        ownVessel.getLatitude(), ownVessel.getLongitude(), ownVessel.getSpeed(), ownVessel.getCourse(), ownVessel.getHeading(),
                        aisVessel.getLatitude(), aisVessel.getLongitude(), aisVessel.getSpeed(), aisVessel.getCourse(), aisVessel.getHeading()
                    );
                    // An invalid result puts the placeholder in both slots, not just in one.
                    if (res.valid) {
                        String cpaStr = RangeMath.formatCpaDistance(res.cpaMeters, isNm, Locale.getDefault());
                        String tcpaStr = RangeMath.formatTcpa(res.tcpaMinutes, Locale.getDefault());
                        cpa.setText(context.getString(R.string.bottom_sheet_ais_cpa, cpaStr, tcpaStr));
                    } else {
                        cpa.setText(context.getString(R.string.bottom_sheet_ais_cpa, cpaNa, cpaNa));
                    }
                }
            } else {
                if (distance != null) distance.setText("Расстояние: --");
                if (bearing != null) bearing.setText("Пеленг: --");
                if (cpa != null) cpa.setText(context.getString(R.string.bottom_sheet_ais_cpa, cpaNa, cpaNa));
            }
        }
        
        if (timeAgo != null) {
            if (aisVessel.getLastUpdate() != null) {
                // Both times are zone-less local date-times; a lastUpdate later than now gives a
                // negative count, which formatTimeAgo prints as negative seconds.
                long seconds = Duration.between(aisVessel.getLastUpdate(), LocalDateTime.now()).getSeconds();
                String timeText = formatTimeAgo(seconds);
                timeAgo.setText("Время назад: " + timeText);
            } else {
                timeAgo.setText("Время назад: --");
            }
        }
    }
    
    /**
     * Start time update for AIS vessel
     */
    public void startTimeUpdate() {
        // The first tick comes after one second; the value for time zero has already been written
        // by updateAISBottomSheetUI.
        if (timeUpdateHandler != null && timeUpdateRunnable != null) {
            timeUpdateHandler.postDelayed(timeUpdateRunnable, 1000);
        }
    }
    
    /**
     * Stop time update
     */
    public void stopTimeUpdate() {
        if (timeUpdateHandler != null && timeUpdateRunnable != null) {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
        }
        // This is the only place the target is cleared, so every close path of the AIS sheet and
        // cleanup end with no remembered vessel.
        currentAISVessel = null;
    }
    
    /**
     * Start auto-update for bottom sheets
     */
    public void startBottomSheetAutoUpdate() {
        if (bottomSheetUpdateHandler != null && bottomSheetUpdateRunnable != null) {
            // Removing before posting keeps a single refresh chain when the second sheet opens
            // while the first one's loop is already running.
            bottomSheetUpdateHandler.removeCallbacks(bottomSheetUpdateRunnable);
            bottomSheetUpdateHandler.postDelayed(bottomSheetUpdateRunnable, BOTTOM_SHEET_UPDATE_INTERVAL);
            Log.i(TAG, "Автоматическое обновление BottomSheet запущено");
        }
    }
    
    /**
     * Stop auto-update for bottom sheets
     */
    public void stopBottomSheetAutoUpdate() {
        if (bottomSheetUpdateHandler != null && bottomSheetUpdateRunnable != null) {
            bottomSheetUpdateHandler.removeCallbacks(bottomSheetUpdateRunnable);
            Log.i(TAG, "Автоматическое обновление BottomSheet остановлено");
        }
    }
    
    /**
     * Update the "time ago" line of the current AIS vessel
     */
    public void updateAISTimeAgo() {
        // A lighter path than a full redraw; when lastUpdate is null it leaves the previous text
        // in place.
        if (aisBottomSheetView == null || currentAISVessel == null) return;
        
        TextView timeAgo = aisBottomSheetView.findViewById(R.id.bottom_sheet_ais_time_ago);
        if (timeAgo != null && currentAISVessel.getLastUpdate() != null) {
            long seconds = Duration.between(currentAISVessel.getLastUpdate(), LocalDateTime.now()).getSeconds();
            String timeText = formatTimeAgo(seconds);
            timeAgo.setText("Время назад: " + timeText);
        }
    }
    
    /**
     * Stop updates and dismiss both bottom sheets
     */
    public void cleanup() {
        // Loops are stopped before dismissing so no queued tick writes into dialogs that are being
        // torn down.
        stopTimeUpdate();
        stopBottomSheetAutoUpdate();
        
        // Each dismiss is wrapped separately so an exception from one dialog does not keep the
        // other from being dismissed.
        try {
            if (ownVesselBottomSheet != null) {
                ownVesselBottomSheet.dismiss();
            }
        } catch (Exception ignored) {}
        
        try {
            if (aisVesselBottomSheet != null) {
                aisVesselBottomSheet.dismiss();
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Format elapsed seconds as a short text
     */
    private String formatTimeAgo(long seconds) {
        // Integer division truncates toward the lower unit value: 125 seconds gives "2 мин", 7199
        // gives "1 ч", 90000 gives "1 дн".
        if (seconds < 60) {
            return seconds + " сек";
        } else if (seconds < 3600) {
            return (seconds / 60) + " мин";
        } else if (seconds < 86400) {
            return (seconds / 3600) + " ч";
        } else {
            return (seconds / 86400) + " дн";
        }
    }

    /**
     * The first three MMSI digits are looked up as a MID; a two-letter country code becomes two
     * regional indicator symbols that render together as a flag.
     */
    private String getFlagEmojiForMMSI(String mmsi) {
        try {
            if (mmsi == null || mmsi.length() < 3) return null;
            String mid = mmsi.substring(0, 3);
            String iso2 = MIDToCountry.MID_TO_COUNTRY.get(mid);
            // Anything other than exactly two characters yields no flag, and the title then shows
            // the label alone.
            if (iso2 == null || iso2.length() != 2) return null;
            int base = 0x1F1E6; // regional indicator 'A'
            // Each letter is offset from 'A' into the regional indicator block, for example "FR"
            // gives 0x1F1EB and 0x1F1F7.
            int c1 = Character.toUpperCase(iso2.charAt(0)) - 'A' + base;
            int c2 = Character.toUpperCase(iso2.charAt(1)) - 'A' + base;
            // Each code point lies above the 16-bit range, so toChars returns a surrogate pair and
            // the result holds four chars.
            return new String(Character.toChars(c1)) + new String(Character.toChars(c2));
        } catch (Exception ignored) {
            // Any failure in the lookup or conversion gives null, so a bad MMSI only drops the
            // flag and never breaks the title.
            return null;
        }
    }
}
