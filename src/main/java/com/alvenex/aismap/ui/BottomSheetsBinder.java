/*
 * Wraps two Material bottom-sheet dialogs, one for the own vessel and one for a selected AIS
 * target, and starts a repeating main-thread timer whenever either sheet is shown. init and
 * initAIS must run before the matching show method, because each show call does nothing while its
 * dialog is still null. Both sheets share one Handler and one timer chain, so showing either sheet
 * restarts the same schedule. The AIS show methods record the chosen vessel even when the sheet is
 * not shown.
 */
package com.alvenex.aismap.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alvenex.aismap.R;
import com.alvenex.aismap.models.AISVessel;

/**
 * Управляет нижними шторками (Own Vessel и AIS Target).
 * Инициализация диалогов, показ, авто-обновление по таймеру.
 */
public class BottomSheetsBinder {

    private static final String TAG = "BottomSheetsBinder";

    private final Context context;

    // Own vessel bottom sheet
    private View ownBottomSheetView;
    private BottomSheetDialog ownVesselBottomSheet;

    // AIS bottom sheet
    private View aisBottomSheetView;
    private BottomSheetDialog aisVesselBottomSheet;

    // State
    private AISVessel currentAISVessel;

    // Updating
    private Handler updateHandler;
    private Runnable updateRunnable;
    /**
     * Default tick of one second. setUpdateIntervalMs clamps any later value to at least 250 ms.
     */
    private int updateIntervalMs = 1000;

    public BottomSheetsBinder(Context context) {
        this.context = context;
        // Bound to the main looper, so timer callbacks run on the UI thread whatever thread builds
        // the binder.
        this.updateHandler = new Handler(Looper.getMainLooper());
    }

    public void setUpdateIntervalMs(int ms) {
        // Clamped from below: 100 becomes 250, and 2000 stays 2000. A running timer picks up the
        // new value at its next reschedule, because the runnable reads the field on every tick.
        this.updateIntervalMs = Math.max(250, ms);
    }

    /**
     * Инициализация шторки собственного судна
     */
    public void init(View ownBottomSheetView) {
        this.ownBottomSheetView = ownBottomSheetView;
        this.ownVesselBottomSheet = new BottomSheetDialog(context);
        ownVesselBottomSheet.setContentView(ownBottomSheetView);
        // Both sheets can be dismissed by touching outside or pressing back, so neither depends on
        // a close button.
        ownVesselBottomSheet.setCanceledOnTouchOutside(true);
        ownVesselBottomSheet.setCancelable(true);
    }

    /**
     * Инициализация шторки AIS
     */
    public void initAIS(View aisBottomSheetView) {
        this.aisBottomSheetView = aisBottomSheetView;
        this.aisVesselBottomSheet = new BottomSheetDialog(context);
        aisVesselBottomSheet.setContentView(aisBottomSheetView);
        aisVesselBottomSheet.setCanceledOnTouchOutside(true);
        aisVesselBottomSheet.setCancelable(true);

        // Кнопка закрытия для AIS шторки
        ImageButton btnCloseAIS = aisBottomSheetView.findViewById(R.id.btn_close_ais_bottom_sheet);
        // The close button is optional in the layout. Without it, the AIS sheet still closes by
        // back or by an outside touch.
        if (btnCloseAIS != null) {
            btnCloseAIS.setOnClickListener(v -> aisVesselBottomSheet.dismiss());
        }
    }

    /**
     * Показать шторку собственного судна
     */
    public void showOwnVesselSheet() {
        // Skipped while the sheet is already showing, so repeated calls neither re-show the dialog
        // nor restart the timer.
        if (ownVesselBottomSheet != null && !ownVesselBottomSheet.isShowing()) {
            ownVesselBottomSheet.show();
            startAutoUpdate();
        }
    }

    /**
     * Показать шторку собственного судна с предварительным коллбэком обновления
     */
    public void showOwnVesselSheet(Runnable onBeforeShow) {
        if (ownVesselBottomSheet != null && !ownVesselBottomSheet.isShowing()) {
            // The callback runs before show, so the view holds fresh data when it first appears.
            // It is not run when the sheet is skipped.
            if (onBeforeShow != null) onBeforeShow.run();
            ownVesselBottomSheet.show();
            startAutoUpdate();
        }
    }

    /**
     * Показать шторку AIS-цели
     */
    public void showAISVesselSheet(AISVessel vessel) {
        // Stored before the checks, so a null vessel or an already open sheet still replaces the
        // current target without showing anything.
        this.currentAISVessel = vessel;
        if (aisVesselBottomSheet != null && !aisVesselBottomSheet.isShowing() && vessel != null) {
            aisVesselBottomSheet.show();
            startAutoUpdate();
        }
    }

    /**
     * Показать шторку AIS-цели с предварительным коллбэком обновления
     */
    public void showAISVesselSheet(AISVessel vessel, Runnable onBeforeShow) {
        this.currentAISVessel = vessel;
        if (aisVesselBottomSheet != null && !aisVesselBottomSheet.isShowing() && vessel != null) {
            if (onBeforeShow != null) onBeforeShow.run();
            aisVesselBottomSheet.show();
            startAutoUpdate();
        }
    }

    /**
     * Запуск периодического таймера авто-обновления
     */
    public void startAutoUpdate() {
        // The previous runnable is removed first, so only one timer chain stays alive. Without
        // this, each show would add another chain ticking at the same interval.
        if (updateRunnable != null) {
            updateHandler.removeCallbacks(updateRunnable);
        }
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Перепланирует себя с текущим интервалом
                updateHandler.postDelayed(this, updateIntervalMs);
            }
        };
        updateHandler.postDelayed(updateRunnable, updateIntervalMs);
    }

    /**
     * Остановка авто-обновления
     */
    public void stopAutoUpdate() {
        // Removes only the runnable currently held. The field is kept, so a later startAutoUpdate
        // can still cancel it without harm.
        if (updateRunnable != null) {
            updateHandler.removeCallbacks(updateRunnable);
        }
    }

    /**
     * Заглушка обновления UI шторки собственного судна.
     */
    public void updateOwnVesselUI() {
    }

    /**
     * Заглушка обновления шторки AIS-цели.
     */
    public void updateAISUI(AISVessel ais) {
    }

    /**
     * Заглушка обновления "таймспина" в шторке AIS.
     */
    public void updateAISTimeAgo() {
    }

    /**
     * Maps null to the placeholder "--" for display, and passes any other string through
     * unchanged.
     */
    private String safe(String s) {
        return s == null ? "--" : s;
    }
}
