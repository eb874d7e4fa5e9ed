/*
 * Runs a crosshair cursor overlay for a map, built once from the cursor layout. It shows three
 * floating panels near the screen center: the cursor's latitude and longitude, the range and
 * bearing from the own vessel to the cursor, and details of one AIS vessel. Callers set the screen
 * size with setScreenDimensions before the panels can be placed, because positionPanel exits while
 * either center value is 0. The cursor position, own vessel and current AIS vessel are stored in
 * fields, and every update re-runs positionPanel so each panel sits at a fixed pixel offset from
 * the center.
 */
package com.alvenex.aismap.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenex.aismap.R;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.GeoUtils;

public class CursorOverlay {
 
 /**
  * Root of the inflated layout; every other view field below is looked up inside it once and
  * reused.
  */
 private View overlayView;
 private TextView tvCursorLatitude;
 private TextView tvCursorLongitude;
 private TextView tvDistance;
 private TextView tvBearing;
 private LinearLayout coordinatesPanel;
 private LinearLayout distanceBearingPanel;
 private LinearLayout aisVesselInfoPanel;
 
 // AIS vessel info TextViews
 private TextView tvAisMmsi;
 private TextView tvAisName;
 private TextView tvAisCallSign;
 private TextView tvAisCog;
 private TextView tvAisSog;
 
 private Context context;
 
 /**
  * Screen size and its integer half; centerX and centerY stay 0 until setScreenDimensions runs,
  * which disables all panel positioning.
  */
 private int screenWidth;
 private int screenHeight;
 private int centerX;
 private int centerY;
 
 /**
  * When this is null or has invalid coordinates, the range and bearing text is hidden instead of
  * computed.
  */
 private Vessel ownVessel;
 /**
  * Both default to 0.0, so a vessel set before the first cursor update is measured against
  * latitude 0, longitude 0.
  */
 private double cursorLatitude;
 private double cursorLongitude;
 /**
  * Vessel whose details fill the AIS panel; null means the panel is hidden.
  */
 private AISVessel currentAisVessel;
 
 /**
  * Offsets in the same pixel units as the screen size, added to the screen center. Whether a
  * panel's left or right edge lands on that point depends on the alignLeft flag passed to
  * positionPanel.
  */
 private static final int COORDINATES_OFFSET_X = -60;
 private static final int COORDINATES_OFFSET_Y = -210;
 private static final int DISTANCE_OFFSET_X = 60;
 private static final int DISTANCE_OFFSET_Y = 60;
 private static final int AIS_INFO_OFFSET_X = -60;
 private static final int AIS_INFO_OFFSET_Y = 60; // Сдвигаем область AIS инфо вниз
 
 /**
  * Inflates the overlay right away, so getView returns a ready view before any screen size is
  * known.
  */
 public CursorOverlay(Context context) {
     this.context = context;
     initializeViews();
 }
 
 private void initializeViews() {
     LayoutInflater inflater = LayoutInflater.from(context);
     // Inflated with no parent, so the view is not attached anywhere; the caller adds getView() to
     // its own hierarchy.
     overlayView = inflater.inflate(R.layout.cursor, null);
     
     // Устанавливаем тег для идентификации оверлея
     overlayView.setTag("cursor_overlay");
 
     tvCursorLatitude = overlayView.findViewById(R.id.tv_cursor_latitude);
     tvCursorLongitude = overlayView.findViewById(R.id.tv_cursor_longitude);
     tvDistance = overlayView.findViewById(R.id.tv_distance);
     tvBearing = overlayView.findViewById(R.id.tv_bearing);
     
     coordinatesPanel = overlayView.findViewById(R.id.coordinates_panel);
     distanceBearingPanel = overlayView.findViewById(R.id.distance_bearing_panel);
     aisVesselInfoPanel = overlayView.findViewById(R.id.ais_vessel_info_panel);
     
     // Initialize AIS vessel info TextViews
     tvAisMmsi = overlayView.findViewById(R.id.tv_ais_mmsi);
     tvAisName = overlayView.findViewById(R.id.tv_ais_name);
     tvAisCallSign = overlayView.findViewById(R.id.tv_ais_call_sign);
     tvAisCog = overlayView.findViewById(R.id.tv_ais_cog);
     tvAisSog = overlayView.findViewById(R.id.tv_ais_sog);
     
     // Starts hidden; only showCursor makes the overlay visible.
     overlayView.setVisibility(View.GONE);
 }
 
 public View getView() {
     return overlayView;
 }
 
 /**
  * Integer division truncates: a width of 1081 gives centerX 540. A width or height of 1 gives a
  * center of 0, which keeps positioning disabled.
  */
 public void setScreenDimensions(int width, int height) {
     this.screenWidth = width;
     this.screenHeight = height;
     this.centerX = width / 2;
     this.centerY = height / 2;
     
     updatePanelPositions();
 }
 
 private void updatePanelPositions() {
     if (centerX == 0 || centerY == 0) return;
     
     Log.d("CursorOverlay", "updatePanelPositions: обновляем позиции панелей");
     
     // Coordinates panel: right edge at center minus 60 and top at center minus 210, so it sits
     // above and left of the cursor. Range panel: left edge at center plus 60 and top at center
     // plus 60, below and right.
     positionPanel(coordinatesPanel, COORDINATES_OFFSET_X, COORDINATES_OFFSET_Y, false, true);
     positionPanel(distanceBearingPanel, DISTANCE_OFFSET_X, DISTANCE_OFFSET_Y, true, true);
     
     // AIS панель позиционируется отдельно в updateAisVesselInfo()
     Log.d("CursorOverlay", "updatePanelPositions: пропускаем AIS панель, она обновляется отдельно");
 }
 
 /**
  * Places a panel by setting its RelativeLayout margins to an absolute point derived from the
  * screen center. Example: centerX 540, centerY 960, offsets -60 and -210, panel 200 px wide,
  * alignLeft false, alignTop true gives finalX = 540 - 60 - 200 = 280 and finalY = 960 - 210 =
  * 750. It silently does nothing for a null panel or before the screen size is set.
  */
 private void positionPanel(View panel, int offsetX, int offsetY, boolean alignLeft, boolean alignTop) {
     Log.d("CursorOverlay", String.format("positionPanel: panel=%s, centerX=%d, centerY=%d", 
         panel != null ? panel.getClass().getSimpleName() : "null", centerX, centerY));
         
     if (panel == null || centerX == 0 || centerY == 0) {
         Log.d("CursorOverlay", "positionPanel: выход - panel=null или размеры экрана не установлены");
         return;
     }
     
     // Measuring with spec 0 (UNSPECIFIED) gives the panel's natural wrap-content size from its
     // current text and child visibility, so this call must follow any text or visibility change.
     panel.measure(0, 0);
     int panelWidth = panel.getMeasuredWidth();
     int panelHeight = panel.getMeasuredHeight();
     Log.d("CursorOverlay", String.format("positionPanel: размеры панели width=%d, height=%d", panelWidth, panelHeight));
     
     // A zero size means the panel cannot be sized yet. The retry waits for the next global layout
     // pass and then repeats the whole placement with the same arguments.
     if (panelWidth == 0 || panelHeight == 0) {
         Log.d("CursorOverlay", String.format("positionPanel: панель не измерена (width=%d, height=%d), ждем layout", panelWidth, panelHeight));
         panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
             @Override
             public void onGlobalLayout() {
                 // The listener removes itself before retrying, so each registration fires at most
                 // once. If the size is still zero, the retry registers a fresh listener.
                 panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                 Log.d("CursorOverlay", "positionPanel: layout готов, повторяем позиционирование");
                 positionPanel(panel, offsetX, offsetY, alignLeft, alignTop);
             }
         });
         return;
     }
     
     int finalX, finalY;
     
     // alignLeft puts the panel's left edge at the offset point; otherwise its right edge lands
     // there. alignTop does the same for the top edge versus the bottom edge.
     if (alignLeft) {
         finalX = centerX + offsetX;
     } else {
         finalX = centerX + offsetX - panelWidth;
     }
     
     if (alignTop) {
         finalY = centerY + offsetY;
     } else {
         finalY = centerY + offsetY - panelHeight;
     }
     
     Log.d("CursorOverlay", String.format("positionPanel: финальные координаты finalX=%d, finalY=%d, alignLeft=%b, alignTop=%b", finalX, finalY, alignLeft, alignTop));
     
     // Устанавливаем позицию через LayoutParams для RelativeLayout
     RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
         RelativeLayout.LayoutParams.WRAP_CONTENT,
         RelativeLayout.LayoutParams.WRAP_CONTENT
     );
     // These margins act as absolute x and y only because the fresh params carry no alignment
     // rules. They take effect only if the panel's parent is a RelativeLayout.
     params.leftMargin = finalX;
     params.topMargin = finalY;
     
     // Сбрасываем все правила позиционирования для точного позиционирования
     params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
     params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
     params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
     params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
     params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
     params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
     params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
     
     panel.setLayoutParams(params);
     Log.d("CursorOverlay", "positionPanel: LayoutParams установлены");
     
     // Сбрасываем смещение, позиция задаётся только через LayoutParams
     panel.setTranslationX(0f);
     panel.setTranslationY(0f);
     Log.d("CursorOverlay", String.format("positionPanel: смещение сброшено: x=%.1f, y=%.1f", panel.getX(), panel.getY()));
     
     // Применяем изменения
     panel.requestLayout();
     Log.d("CursorOverlay", "positionPanel: requestLayout вызван");
     
     // Дополнительно обновляем родителя
     if (panel.getParent() instanceof ViewGroup) {
         ((ViewGroup) panel.getParent()).requestLayout();
         Log.d("CursorOverlay", "positionPanel: requestLayout родителя вызван");
     }
     
     // Подъём AIS панели и отладка её положения
     if (panel == aisVesselInfoPanel) {
         // Поднимаем панель наверх, чтобы она не закрывалась курсором
         panel.bringToFront();
         panel.setElevation(20.0f); // Высокий elevation для позиции сверху
         Log.d("CursorOverlay", "positionPanel: AIS панель поднята наверх с elevation=20");
         
         // Опускаем курсор ниже, чтобы он не перекрывал панель
         View cursorCross = overlayView.findViewById(R.id.cursor_cross);
         if (cursorCross != null) {
             cursorCross.setElevation(5.0f); // Ниже чем AIS панель
             Log.d("CursorOverlay", "positionPanel: курсор опущен с elevation=5");
         }
         
         Log.d("CursorOverlay", String.format("positionPanel AIS: видимость=%d, alpha=%.2f, x=%.1f, y=%.1f", 
             panel.getVisibility(), panel.getAlpha(), panel.getX(), panel.getY()));
         // Posted so the checks read the panel's bounds after the pending layout has run. The
         // block only logs; it never moves or clamps the panel.
         panel.post(() -> {
             Log.d("CursorOverlay", String.format("positionPanel AIS: финальная позиция x=%.1f, y=%.1f, width=%d, height=%d", 
                 panel.getX(), panel.getY(), panel.getWidth(), panel.getHeight()));
                
            // Проверяем границы панели
            float left = panel.getX();
            float top = panel.getY();
            float right = panel.getX() + panel.getWidth();
            float bottom = panel.getY() + panel.getHeight();
            
            Log.d("CursorOverlay", String.format("positionPanel AIS: границы панели left=%.1f, top=%.1f, right=%.1f, bottom=%.1f", 
                left, top, right, bottom));
            Log.d("CursorOverlay", String.format("positionPanel AIS: размеры экрана width=%d, height=%d", screenWidth, screenHeight));
            
            // Compares the laid-out bounds with the stored screen size. A panel 250 px wide at x
            // 900 on a 1080-px screen has right edge 1150, which counts as out of bounds.
            boolean outOfBounds = left < 0 || top < 0 || right > screenWidth || bottom > screenHeight;
            Log.d("CursorOverlay", String.format("positionPanel AIS: панель за границами экрана=%b", outOfBounds));
            
            if (outOfBounds) {
                Log.w("CursorOverlay", String.format("positionPanel AIS: ПРОБЛЕМА! Панель выходит за границы экрана!"));
                Log.w("CursorOverlay", String.format("positionPanel AIS: left=%.1f < 0? %b", left, left < 0));
                Log.w("CursorOverlay", String.format("positionPanel AIS: top=%.1f < 0? %b", top, top < 0));
                Log.w("CursorOverlay", String.format("positionPanel AIS: right=%.1f > %d? %b", right, screenWidth, right > screenWidth));
                Log.w("CursorOverlay", String.format("positionPanel AIS: bottom=%.1f > %d? %b", bottom, screenHeight, bottom > screenHeight));
            }
             
             Log.d("CursorOverlay", String.format("positionPanel AIS: видимость=%d, alpha=%.2f, elevation=%.1f", 
                 panel.getVisibility(), panel.getAlpha(), panel.getElevation()));
             
             // Проверяем фон панели
             Object background = panel.getBackground();
             Log.d("CursorOverlay", String.format("positionPanel AIS: фон панели=%s", 
                 background != null ? background.getClass().getSimpleName() : "null"));
         });
     }
     
                          // Дополнительная отладка для AIS панели
        if (panel == aisVesselInfoPanel) {
            Log.d("CursorOverlay", String.format("positionPanel AIS: centerX=%d, centerY=%d, offsetX=%d, offsetY=%d, panelWidth=%d, panelHeight=%d, finalX=%d, finalY=%d, alignLeft=%b, alignTop=%b", 
                centerX, centerY, offsetX, offsetY, panelWidth, panelHeight, finalX, finalY, alignLeft, alignTop));
        }
 }
     
     /**
      * Stores the cursor, shows six decimal places (for example 59.934280°), then repositions the
      * panel and refreshes range and bearing against the new point.
      */
     public void updateCursorCoordinates(double latitude, double longitude) {
     this.cursorLatitude = latitude;
     this.cursorLongitude = longitude;
     
     tvCursorLatitude.setText(String.format("%.6f°", latitude));
     tvCursorLongitude.setText(String.format("%.6f°", longitude));
     
     // Позиционируем панель координат после полного обновления данных
     coordinatesPanel.post(() -> {
         positionPanel(coordinatesPanel, COORDINATES_OFFSET_X, COORDINATES_OFFSET_Y, false, true);
     });
     
     updateDistanceAndBearing();
 }
 
 /**
  * Changing the vessel recomputes range and bearing at once against the last stored cursor
  * position.
  */
 public void setOwnVessel(Vessel vessel) {
     this.ownVessel = vessel;
     updateDistanceAndBearing();
 }
 
 /**
  * Only the two text views are hidden on invalid input; the range and bearing panel keeps its
  * visibility and position.
  */
 private void updateDistanceAndBearing() {
     if (ownVessel == null || !isValidPosition(ownVessel)) {
         tvDistance.setVisibility(View.GONE);
         tvBearing.setVisibility(View.GONE);
         return;
     }
     
     double distance = GeoUtils.calculateDistance(
         ownVessel.getLatitude(), ownVessel.getLongitude(),
         cursorLatitude, cursorLongitude
     );
     
     double bearingToCursor = GeoUtils.calculateBearing(
         ownVessel.getLatitude(), ownVessel.getLongitude(),
         cursorLatitude, cursorLongitude
     );
     
     // A course of 0 or less is treated as no heading, so the plain bearing to the cursor is
     // shown. Any positive course makes the shown value relative to that course via GeoUtils.
     double relativeBearing = bearingToCursor;
     if (ownVessel.getCourse() > 0) {
         relativeBearing = GeoUtils.calculateRelativeBearing(ownVessel.getCourse(), bearingToCursor);
     }
     
     String distanceText = "Rng: ";
     distanceText += GeoUtils.formatDistance(distance);
     
     tvDistance.setText(distanceText);
     tvBearing.setText(String.format("Brg: %.1f°", relativeBearing));
     
     tvDistance.setVisibility(View.VISIBLE);
     tvBearing.setVisibility(View.VISIBLE);
     
     // Позиционируем панель дальности и пеленга после полного обновления данных
     distanceBearingPanel.post(() -> {
         positionPanel(distanceBearingPanel, DISTANCE_OFFSET_X, DISTANCE_OFFSET_Y, true, true);
     });
 }
 
 /**
  * Hides the overlay and the AIS panel but keeps currentAisVessel. showCursor does not make the
  * AIS panel visible again; only the next setAisVesselInfo call does.
  */
 public void hideCursor() {
     if (overlayView != null) {
         overlayView.setVisibility(View.GONE);
         if (aisVesselInfoPanel != null) {
             aisVesselInfoPanel.setVisibility(View.GONE);
         }
         if (coordinatesPanel != null) {
             coordinatesPanel.clearAnimation();
         }
         if (distanceBearingPanel != null) {
             distanceBearingPanel.clearAnimation();
         }
     }
 }
 
 /**
  * Brings the overlay forward and stacks elevations: overlay 10, crosshair 12, AIS panel 20. A
  * later AIS positionPanel call drops the crosshair to 5.
  */
 public void showCursor() {
     if (overlayView != null) {
         overlayView.setVisibility(View.VISIBLE);
         overlayView.bringToFront();
         overlayView.setElevation(10.0f); // Высокий elevation для курсора
         
         // Выдвигаем курсор вперед
         View cursorCross = overlayView.findViewById(R.id.cursor_cross);
         if (cursorCross != null) {
             cursorCross.setElevation(12.0f); // Еще выше elevation
         }
         
         // Поднимаем AIS панель вверх
         if (aisVesselInfoPanel != null) {
             aisVesselInfoPanel.bringToFront();
             aisVesselInfoPanel.setElevation(20.0f);
         }
     }
 }
 
 /**
  * Показывает информацию о AIS судне
  * @param vessel AISVessel object
  */
 public void setAisVesselInfo(AISVessel vessel) {
     Log.d("CursorOverlay", String.format("setAisVesselInfo: получили судно %s", 
         vessel != null ? vessel.getMmsi() : "null"));
     this.currentAisVessel = vessel;
     updateAisVesselInfo();
 }
 
 /**
  * Обновляет отображение информации о AIS судне
  */
 private void updateAisVesselInfo() {
     Log.d("CursorOverlay", String.format("updateAisVesselInfo: обновляем информацию, судно=%s", 
         currentAisVessel != null ? currentAisVessel.getMmsi() : "null"));
         
     if (currentAisVessel == null) {
         aisVesselInfoPanel.setVisibility(View.GONE);
         Log.d("CursorOverlay", "updateAisVesselInfo: скрываем панель");
         return;
     }
     
     // Обновляем информацию о судне
     tvAisMmsi.setText("MMSI: " + currentAisVessel.getMmsi());
     
     String vesselName = currentAisVessel.getVesselName();
     // A name made only of spaces counts as missing, so its row is hidden instead of showing an
     // empty label. The call sign row below uses the same check.
     if (vesselName != null && !vesselName.trim().isEmpty()) {
         tvAisName.setText("Название: " + vesselName);
         tvAisName.setVisibility(View.VISIBLE);
     } else {
         tvAisName.setVisibility(View.GONE);
     }
     
     String callSign = currentAisVessel.getCallSign();
     if (callSign != null && !callSign.trim().isEmpty()) {
         tvAisCallSign.setText("Позывной: " + callSign);
         tvAisCallSign.setVisibility(View.VISIBLE);
     } else {
         tvAisCallSign.setVisibility(View.GONE);
     }
     
     // Course and speed rows are shown only for values above 0; a vessel at 0 knots or with course
     // 0 gets no row.
     if (currentAisVessel.getCourse() > 0) {
         tvAisCog.setText(String.format("COG: %.1f°", currentAisVessel.getCourse()));
         tvAisCog.setVisibility(View.VISIBLE);
     } else {
         tvAisCog.setVisibility(View.GONE);
     }
     
     if (currentAisVessel.getSpeed() > 0) {
         tvAisSog.setText(String.format("SOG: %.1f уз", currentAisVessel.getSpeed()));
         tvAisSog.setVisibility(View.VISIBLE);
     } else {
         tvAisSog.setVisibility(View.GONE);
     }
     
     Log.d("CursorOverlay", String.format("updateAisVesselInfo: ДО установки видимости - видимость=%d, alpha=%.2f", 
         aisVesselInfoPanel.getVisibility(), aisVesselInfoPanel.getAlpha()));
         
     // Visibility is set before positioning so that measure includes the panel's visible rows.
     aisVesselInfoPanel.setVisibility(View.VISIBLE);
     
     Log.d("CursorOverlay", String.format("updateAisVesselInfo: ПОСЛЕ установки видимости - видимость=%d, alpha=%.2f", 
         aisVesselInfoPanel.getVisibility(), aisVesselInfoPanel.getAlpha()));
     Log.d("CursorOverlay", String.format("updateAisVesselInfo: родитель панели=%s", 
         aisVesselInfoPanel.getParent() != null ? aisVesselInfoPanel.getParent().getClass().getSimpleName() : "null"));
         
     Log.d("CursorOverlay", "updateAisVesselInfo: вызываем positionPanel");
     // Позиционируем панель после обновления контента, чтобы получить корректные размеры
     positionPanel(aisVesselInfoPanel, AIS_INFO_OFFSET_X, AIS_INFO_OFFSET_Y, false, true);
     
         Log.d("CursorOverlay", String.format("updateAisVesselInfo: после позиционирования - видимость=%d, alpha=%.2f, x=%.1f, y=%.1f", 
         aisVesselInfoPanel.getVisibility(), aisVesselInfoPanel.getAlpha(), 
         aisVesselInfoPanel.getX(), aisVesselInfoPanel.getY()));
    Log.d("CursorOverlay", String.format("updateAisVesselInfo: содержимое панели - MMSI=%s, Name=%s, CallSign=%s, COG=%.1f, SOG=%.1f", 
        currentAisVessel.getMmsi(), 
        currentAisVessel.getVesselName() != null ? currentAisVessel.getVesselName() : "null",
        currentAisVessel.getCallSign() != null ? currentAisVessel.getCallSign() : "null",
        currentAisVessel.getCourse(), 
        currentAisVessel.getSpeed()));
    
    // Проверяем видимость отдельных элементов внутри панели
    Log.d("CursorOverlay", String.format("updateAisVesselInfo: видимость элементов - MMSI=%d, Name=%d, CallSign=%d, COG=%d, SOG=%d",
        tvAisMmsi.getVisibility(), tvAisName.getVisibility(), tvAisCallSign.getVisibility(),
        tvAisCog.getVisibility(), tvAisSog.getVisibility()));
    
    // Проверяем видимость overlayView
    if (overlayView != null) {
        Log.d("CursorOverlay", String.format("updateAisVesselInfo: overlayView видимость=%d, alpha=%.2f", 
            overlayView.getVisibility(), overlayView.getAlpha()));
    }
    
    // Проверяем родителя
    if (aisVesselInfoPanel.getParent() != null) {
        Log.d("CursorOverlay", String.format("updateAisVesselInfo: родитель панели видимость=%d, alpha=%.2f",
            ((View)aisVesselInfoPanel.getParent()).getVisibility(),
            ((View)aisVesselInfoPanel.getParent()).getAlpha()));
    }
 }
 
 /**
  * Очищает информацию о судне
  */
 public void clearAisVesselInfo() {
     Log.d("CursorOverlay", "clearAisVesselInfo: очищаем информацию о судне");
     this.currentAisVessel = null;
     aisVesselInfoPanel.setVisibility(View.GONE);
 }
 
 /**
  * A null vessel is invalid; otherwise the range check on its coordinates is left to
  * GeoUtils.isValidCoordinates.
  */
 private boolean isValidPosition(Vessel vessel) {
     if (vessel == null) {
         return false;
     }
     return GeoUtils.isValidCoordinates(vessel.getLatitude(), vessel.getLongitude());
 }
}
