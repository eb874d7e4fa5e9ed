/*
 * Renders AIS targets as rows of a RecyclerView, using a DiffUtil callback keyed by MMSI so list
 * updates change only the affected rows. The owning screen stores our own position and course
 * here, and every bind uses them to compute distance and bearing relative to our heading. Two bind
 * paths exist: a full bind sets every field and click handler, and a payload bind only refreshes
 * the update time, age, distance and bearing. Button taps are passed to the listener with the
 * row's MMSI and coordinates.
 */
package com.alvenex.aismap;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.alvenex.aismap.data.entity.AISVesselEntity;
import com.alvenex.aismap.utils.NavigationUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class AisTargetsAdapter extends ListAdapter<AISVesselEntity, AisTargetsAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onMarinetrafficClick(String mmsi);
        void onCenterOnMapClick(String mmsi, double lat, double lon);
    }

    static final DiffUtil.ItemCallback<AISVesselEntity> DIFF_CALLBACK = new DiffUtil.ItemCallback<AISVesselEntity>() {
        @Override
        public boolean areItemsTheSame(@NonNull AISVesselEntity oldItem, @NonNull AISVesselEntity newItem) {
            // Rows are the same target when their MMSI strings are equal, so a moving vessel
            // animates in place instead of being removed and re-added.
            return oldItem.mmsi.equals(newItem.mmsi);
        }

        @Override
        public boolean areContentsTheSame(@NonNull AISVesselEntity oldItem, @NonNull AISVesselEntity newItem) {
            // Only position, course, speed and name decide a full rebind; a change in other fields
            // such as the update time alone causes no rebind, and the ticker payload path
            // refreshes the time text instead.
            return oldItem.latitude == newItem.latitude
                    && oldItem.longitude == newItem.longitude
                    && oldItem.course == newItem.course
                    && oldItem.speed == newItem.speed
                    && (oldItem.vesselName == null && newItem.vesselName == null
                    || oldItem.vesselName != null && oldItem.vesselName.equals(newItem.vesselName));
        }
    };

    private final OnItemClickListener listener;
    
    // Данные нашего корабля для расчета пеленга
    private double ourLatitude = 0.0;
    private double ourLongitude = 0.0;
    private double ourCourse = 0.0;

    protected AisTargetsAdapter(@NonNull DiffUtil.ItemCallback<AISVesselEntity> diffCallback, OnItemClickListener listener) {
        super(diffCallback);
        this.listener = listener;
    }

    public AisTargetsAdapter(List<AISVesselEntity> initial, OnItemClickListener listener) {
        this(DIFF_CALLBACK, listener);
        submitList(initial);
    }
    
    /**
     * Only stores the values with no notify call, so rows show them on their next bind or payload
     * refresh.
     */
    public void updateOurVesselData(double latitude, double longitude, double course) {
        this.ourLatitude = latitude;
        this.ourLongitude = longitude;
        this.ourCourse = course;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ais_target, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AISVesselEntity item = getItem(position);
        holder.bind(item, listener, ourLatitude, ourLongitude, ourCourse);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // No payload means a normal bind, which the base class routes to the two-argument
        // overload; any payload, whatever its value, takes the light path.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            AISVesselEntity item = getItem(position);
            holder.updateTimeOnly(item, ourLatitude, ourLongitude, ourCourse);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvMmsi;
        TextView tvCoords;
        TextView tvCourseSpeed;
        TextView tvLastUpdate;
        TextView tvTimeAgo;
        TextView tvDistance;
        TextView tvBearing;
        Button btnMarineTraffic;
        Button btnCenterOnMap;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvMmsi = itemView.findViewById(R.id.tv_mmsi);
            tvCoords = itemView.findViewById(R.id.tv_coords);
            tvCourseSpeed = itemView.findViewById(R.id.tv_course_speed);
            tvLastUpdate = itemView.findViewById(R.id.tv_last_update);
            tvTimeAgo = itemView.findViewById(R.id.tv_time_ago);
            tvDistance = itemView.findViewById(R.id.tv_distance);
            tvBearing = itemView.findViewById(R.id.tv_bearing);
            btnMarineTraffic = itemView.findViewById(R.id.btn_marine_traffic);
            btnCenterOnMap = itemView.findViewById(R.id.btn_center_on_map);
        }

        void bind(@NonNull AISVesselEntity entity, @NonNull OnItemClickListener listener, double ourLat, double ourLon, double ourCourse) {
            // An absent or empty name falls back to the MMSI, e.g. "MMSI 273123456".
            String name = (entity.vesselName != null && !entity.vesselName.isEmpty())
                    ? entity.vesselName
                    : ("MMSI " + entity.mmsi);
            tvTitle.setText(name);
            tvMmsi.setText("MMSI: " + entity.mmsi);

            tvCoords.setText(String.format(Locale.getDefault(), "%.6f, %.6f", entity.latitude, entity.longitude));
            tvCourseSpeed.setText(String.format(Locale.getDefault(), "COG %.1f°  •  %.1f kn", entity.course, entity.speed));

            // Расчет расстояния и пеленга до нашего корабля
            if (ourLat != 0.0 && ourLon != 0.0 && entity.latitude != 0.0 && entity.longitude != 0.0) {
                double distance = NavigationUtils.calculateDistance(ourLat, ourLon, entity.latitude, entity.longitude);
                double bearing = NavigationUtils.calculateBearing(ourLat, ourLon, entity.latitude, entity.longitude);
                // The absolute bearing from us to the target is turned into an angle relative to
                // our course, so the text is a direction from our bow rather than from north.
                double relativeBearing = NavigationUtils.calculateRelativeBearing(ourCourse, bearing);
                
                tvDistance.setText("Расстояние: " + NavigationUtils.formatDistance(distance));
                tvBearing.setText("Азимут: " + NavigationUtils.formatRelativeBearing(relativeBearing));
            } else {
                tvDistance.setText("Расстояние: --");
                tvBearing.setText("Азимут: --");
            }

            // A zero or negative timestamp means no update time is known.
            if (entity.lastUpdateEpochMs > 0) {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                String last = df.format(new Date(entity.lastUpdateEpochMs));
                tvLastUpdate.setText("Обновлено: " + last);
                // Whole seconds by integer division, e.g. 2500 ms ago shows "2 сек назад"; a
                // timestamp ahead of the device clock gives a negative number.
                long secondsAgo = (System.currentTimeMillis() - entity.lastUpdateEpochMs) / 1000L;
                tvTimeAgo.setText(secondsAgo + " сек назад");
            } else {
                tvLastUpdate.setText("Обновлено: --");
                tvTimeAgo.setText("-- сек назад");
            }

            // Handlers are set again on every full bind so a recycled holder reports the entity it
            // now shows, not an earlier one.
            btnMarineTraffic.setOnClickListener(v -> listener.onMarinetrafficClick(entity.mmsi));
            btnCenterOnMap.setOnClickListener(v -> {
                android.util.Log.i("AisTargetsAdapter", "Кнопка 'На карте' нажата для MMSI=" + entity.mmsi + ", lat=" + entity.latitude + ", lon=" + entity.longitude);
                listener.onCenterOnMapClick(entity.mmsi, entity.latitude, entity.longitude);
            });
        }

        /**
         * Repeats the time and distance parts of bind and leaves title, coordinates and click
         * handlers as the last full bind set them, which is why it is only reached through the
         * payload path.
         */
        void updateTimeOnly(@NonNull AISVesselEntity entity, double ourLat, double ourLon, double ourCourse) {
            if (entity.lastUpdateEpochMs > 0) {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                String last = df.format(new Date(entity.lastUpdateEpochMs));
                tvLastUpdate.setText("Обновлено: " + last);
                long secondsAgo = (System.currentTimeMillis() - entity.lastUpdateEpochMs) / 1000L;
                tvTimeAgo.setText(secondsAgo + " сек назад");
            } else {
                tvLastUpdate.setText("Обновлено: --");
                tvTimeAgo.setText("-- сек назад");
            }
            
            // Обновляем расчет пеленга
            if (ourLat != 0.0 && ourLon != 0.0 && entity.latitude != 0.0 && entity.longitude != 0.0) {
                double distance = NavigationUtils.calculateDistance(ourLat, ourLon, entity.latitude, entity.longitude);
                double bearing = NavigationUtils.calculateBearing(ourLat, ourLon, entity.latitude, entity.longitude);
                double relativeBearing = NavigationUtils.calculateRelativeBearing(ourCourse, bearing);
                
                tvDistance.setText("Расстояние: " + NavigationUtils.formatDistance(distance));
                tvBearing.setText("Азимут: " + NavigationUtils.formatRelativeBearing(relativeBearing));
            } else {
                tvDistance.setText("Расстояние: --");
                tvBearing.setText("Азимут: --");
            }
        }
    }
}
