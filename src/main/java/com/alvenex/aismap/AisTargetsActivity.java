/*
 * Shows the list of AIS targets from the repository, filtered by a search query and optionally by
 * a radius around our own vessel, and keeps each row's age and bearing text fresh. Every
 * repository emission replaces fullList, and every query change or own-vessel load goes through
 * applyFilterAndUpdate, which alone hands a list to the adapter and toggles the empty state. Our
 * position starts at 0.0 and is filled in by an async load, then pushed into the adapter. A
 * main-thread ticker sends a "time_update" payload to every row once a second until onDestroy. Row
 * buttons either open a web page for the MMSI or return to MainActivity with centering extras.
 */
package com.alvenex.aismap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvenex.aismap.data.Repository;
import com.alvenex.aismap.data.entity.AISVesselEntity;
import com.alvenex.aismap.data.entity.VesselEntity;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.utils.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AisTargetsActivity extends AppCompatActivity implements AisTargetsAdapter.OnItemClickListener {

    private Repository repository;
    private SettingsManager settingsManager;
    private RecyclerView recyclerView;
    private AisTargetsAdapter adapter;
    private TextView textEmptyState;
    private TextView textTargetCount;
    private EditText editSearch;
    /**
     * Unfiltered copy of the latest repository emission, in MMSI order; the filter always starts
     * from it, so clearing the query restores every target.
     */
    private final List<AISVesselEntity> fullList = new ArrayList<>();
    private String currentQuery = "";
    private android.os.Handler tickerHandler;
    private Runnable tickerRunnable;
    
    // Данные нашего корабля
    private double ourLatitude = 0.0;
    private double ourLongitude = 0.0;
    private double ourCourse = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ais_targets);

        repository = new Repository(this);
        settingsManager = new SettingsManager(this);

        // Загружаем данные нашего корабля при запуске
        loadOurVesselData();

        recyclerView = findViewById(R.id.recycler_ais_targets);
        textEmptyState = findViewById(R.id.text_empty_state);
        textTargetCount = findViewById(R.id.text_target_count);
        editSearch = findViewById(R.id.edit_search);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AisTargetsAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);
        
        // Настройка поиска: фильтрация по вводимому тексту
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so "  abc " searches for "abc" and a query of only spaces shows the
                // full list.
                currentQuery = s != null ? s.toString().trim() : "";
                applyFilterAndUpdate();
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // Подписываемся на LiveData цели AIS
        repository.observeAllAIS().observe(this, (Observer<List<AISVesselEntity>>) entities -> {
            if (entities != null) {
                Collections.sort(entities, (a, b) -> a.mmsi.compareTo(b.mmsi));
            }
            fullList.clear();
            if (entities != null) fullList.addAll(entities);
            applyFilterAndUpdate();
            
            // Обновляем данные нашего корабля в адаптере для расчета пеленга
            adapter.updateOurVesselData(ourLatitude, ourLongitude, ourCourse);
        });

        // Тикер для ежесекундного обновления "обновлено ... сек назад" + пеленги
        tickerHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        tickerRunnable = new Runnable() {
            @Override public void run() {
                // The repost sits in finally so the one-second loop keeps running even if a notify
                // call throws.
                try {
                    int n = adapter.getItemCount();
                    for (int i = 0; i < n; i++) {
                        // A non-empty payload makes the adapter take its partial path, refreshing
                        // time, distance and bearing without a full rebind.
                        adapter.notifyItemChanged(i, "time_update");
                    }
                } finally {
                    tickerHandler.postDelayed(this, 1000);
                }
            }
        };
        // The first tick is delayed a second; the loop runs until onDestroy removes the runnable.
        tickerHandler.postDelayed(tickerRunnable, 1000);
    }

    /**
     * Text filter first, then radius filter, so the count and empty state reflect both.
     */
    private void applyFilterAndUpdate() {
        List<AISVesselEntity> filtered;
        if (currentQuery == null || currentQuery.isEmpty()) {
            filtered = new ArrayList<>(fullList);
        } else {
            String q = currentQuery.toLowerCase(Locale.ROOT);
            filtered = new ArrayList<>();
            for (AISVesselEntity e : fullList) {
                if (matchesQuery(e, q)) filtered.add(e);
            }
        }
        
        // Применяем фильтр по радиусу, если он включен
        if (settingsManager != null && settingsManager.isRangeFilterEnabled() && 
            GeoUtils.isValidCoordinates(ourLatitude, ourLongitude)) {
            
            double maxDistanceM = settingsManager.getFilterRadiusMeters();
            // A radius of zero or less turns the distance check off.
            if (maxDistanceM > 0) {
                List<AISVesselEntity> distanceFiltered = new ArrayList<>(filtered.size());
                
                for (AISVesselEntity e : filtered) {
                    if (e == null) continue;
                    
                    // Если целевой корабль координат не имеет — не фильтруем его
                    if (!GeoUtils.isValidCoordinates(e.latitude, e.longitude)) {
                        distanceFiltered.add(e);
                        continue;
                    }
                    
                    double d = GeoUtils.calculateDistance(ourLatitude, ourLongitude, e.latitude, e.longitude);
                    // Inclusive, e.g. with a 5000 m radius a target at exactly 5000 m stays and
                    // one at 5001 m is removed.
                    if (d <= maxDistanceM) {
                        distanceFiltered.add(e);
                    }
                }
                filtered = distanceFiltered;
            }
        }
        
        adapter.submitList(filtered);

        int targetCount = filtered.size();
        textTargetCount.setText("AIS цели: " + targetCount);

        if (targetCount == 0) {
            textEmptyState.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            textEmptyState.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * q is already lower-cased by the caller; each text field is lower-cased the same way and
     * matched as a substring, so "ab" matches the name "Crab Boat".
     */
    private boolean matchesQuery(AISVesselEntity e, String q) {
        if (e == null) return false;
        if (e.mmsi != null && e.mmsi.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (e.vesselName != null && e.vesselName.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (e.callSign != null && e.callSign.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (e.destination != null && e.destination.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (e.vesselType != null && e.vesselType.toLowerCase(Locale.ROOT).contains(q)) return true;
        // IMO поиск
        if (String.valueOf(e.imo).contains(q)) return true;
        return false;
    }
    
    /**
     * The load starts before the adapter is created in onCreate, so the result may arrive while
     * adapter is still null; the stored values are then picked up by the next repository emission.
     */
    private void loadOurVesselData() {
        repository.getLatestOwnVesselAsync(new Repository.RepositoryCallback<VesselEntity>() {
            @Override
            public void onComplete(VesselEntity ourVessel) {
                // The callback thread is not guaranteed to be the main one, so fields and views
                // are only touched on the UI thread.
                runOnUiThread(() -> {
                    if (ourVessel != null) {
                        ourLatitude = ourVessel.latitude;
                        ourLongitude = ourVessel.longitude;
                        ourCourse = ourVessel.course;
                        Log.i("AisTargetsActivity", "Данные нашего корабля загружены: lat=" + ourLatitude + 
                              ", lon=" + ourLongitude + ", course=" + ourCourse);
                        
                        // Обновляем данные в адаптере
                        if (adapter != null) {
                            adapter.updateOurVesselData(ourLatitude, ourLongitude, ourCourse);
                            applyFilterAndUpdate();
                        }
                    } else {
                        Log.w("AisTargetsActivity", "Данные нашего корабля не найдены в БД");
                    }
                });
            }
            
            @Override
            public void onError(Exception e) {
                Log.e("AisTargetsActivity", "Ошибка загрузки данных нашего корабля: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public void onMarinetrafficClick(String mmsi) {
        // The MMSI is appended unchanged to the end of the address.
        String url = "https://www.marinetraffic.com/ru/ais/details/ships/mmsi:" + mmsi;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onCenterOnMapClick(String mmsi, double lat, double lon) {
        // Возвращаемся на главный экран с данными для центрирования
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is reused and the
        // screens above it are closed instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The receiving screen must read these same three keys to center the map.
        intent.putExtra("center_mmsi", mmsi);
        intent.putExtra("center_lat", lat);
        intent.putExtra("center_lon", lon);
        startActivity(intent);
        finish(); // Закрываем экран AIS целей
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Without this the handler would keep reposting the runnable and keep this activity
        // reachable after it is gone.
        if (tickerHandler != null && tickerRunnable != null) tickerHandler.removeCallbacks(tickerRunnable);
    }
}
