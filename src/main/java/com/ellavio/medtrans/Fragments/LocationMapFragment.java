/*
 * Shows the driver's last known GPS position on a Google map with a marker. onCreateView creates
 * the MapView and asks for the map asynchronously, and onMapReady then places the marker and
 * camera. Each lifecycle callback is relayed to the MapView, which the Maps library requires of
 * its host. Without an activity, without location permission or without a cached GPS position, the
 * map keeps its default view and shows no marker.
 */
package com.ellavio.medtrans.Fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.Utils.Permissions;

/**
 * The Map tab: a Google map centred on the driver's last known GPS position, with a marker.
 */
public class LocationMapFragment extends Fragment implements OnMapReadyCallback {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_location_map, container, false);
        mapView = layout.findViewById(R.id.mapView);
        // The MapView must get onCreate, with the saved bundle, before getMapAsync, so it can
        // restore its own state first.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return layout;
    }

    /**
     * Lint cannot see the permission check, because it happens inside
     * Permissions.hasLocationPermissions.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The callback can arrive after the fragment has left its activity, so getActivity() may
        // be null here.
        if (getActivity() == null || !Permissions.hasLocationPermissions(getActivity())) {
            return;
        }
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the cached GPS position is read, and no updates are requested, so the marker stays
        // where it was first placed. The value is null when GPS has no position yet.
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            LatLng position = new LatLng(last.getLatitude(), last.getLongitude());
            googleMap.addMarker(new MarkerOptions().position(position).title("You are here"));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Pause and stop are relayed before super, the reverse of start and resume, so the map
        // winds down before the fragment does.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The map's lifetime is tied to the view, and a recreated view builds a new MapView in
        // onCreateView.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state can be saved when no view was ever created, and mapView is still null then.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
