/*
 * Stored place: a named, addressed point with a radius, tagged with one circle, that also serves
 * as a map cluster item. Static finders look places up by name or id, limited to the current
 * circle filter. Instance methods turn a place into marker and circle options for a map. Saving
 * reuses the local key of a place with the same id and writes the geometry first.
 */
package ru.gs.geotasks.tables;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.orm.SugarRecord;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.map.OwnClusterItem;
import ru.gs.geotasks.user.track.UserTrackMapManager;
import ru.gs.geotasks.utils.CircledItemsFilterManager;

public class JPlace extends SugarRecord<JPlace> implements OwnClusterItem, CircledItemsFilterManager.CircledItem {

    private long id;
    private String name;
    private JGeom geom;
    private String address;
    private int radius;
    /**
     * The single circle this place belongs to; getCirclesIds wraps it in a one-element list.
     */
    private long circleId;

    public JPlace(){}
    /**
     * Copies the name, the same geometry object, the address and the radius, but not id or
     * circleId, so the copy starts with id 0.
     */
    public JPlace(JPlace place){
        this.name = place.getName();
        this.geom = place.getGeom();
        this.address = place.getAddress();
        this.radius = place.getRadius();
    }

    @Override
    public void save(){
        if (getDbId() == null) {
            // The id is placed inline as a number; ordering by DB_ID with a limit of 1 means at
            // most one row lends its key.
            List<JPlace> places = (List<JPlace>) find(JPlace.class, "id = " + id, null, null, "DB_ID", "1");
            for (JPlace place : places) {
                setDbId(place.getDbId());
            }
        }
        // The geometry is saved before the place, so geom must be non-null here.
        geom.save();
        super.save();
    }

    public static List<JPlace> getPlaces(){
        // The circle filter from CircledItemsFilterManager serves as the whole where clause.
        return find(JPlace.class, CircledItemsFilterManager.addWhereClauseWithCircleId());

    }

    public long getCircleId() {
        return circleId;
    }

    public static void saveList(List<JPlace> places){
        for (JPlace place : places){
            place.save();
        }
    }

    public static JPlace getPLaceByName(String name){
        // an SQL comparison with NULL never matches
        if (name == null)
            return null;
        String whereClause = CircledItemsFilterManager.addWhereClauseWithCircleId("NAME = ?");
        List<JPlace> places = find(JPlace.class, whereClause, new String[]{name}, null, null, "1");
        // The limit of 1 yields at most one row; the result is null when no place with that name
        // is in the current circle.
        JPlace place = places.isEmpty() ? null : places.get(0);
        return place;
    }

    public static JPlace getPlaceById(long id){
        // Same circle-filtered lookup as by name, but the id is written inline as a number.
        String whereClause = CircledItemsFilterManager.addWhereClauseWithCircleId("ID = " + id);
        List<JPlace> places = find(JPlace.class, whereClause, null, null, null, "1");
        JPlace place = places.isEmpty() ? null : places.get(0);
        return place;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JGeom getGeom() {
        return geom;
    }

    public String getAddress() {
        return address;
    }

    public int getRadius() {
        return radius;
    }

    public MarkerOptions getMarkerOptions() {
        // An anchor of 0.5, 0.5 centres the icon on the point; the title is the name and the
        // snippet is the address.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(this.getGeom().getLatLng())
                .anchor(0.5f,0.5f)
                .title(this.getName())
                .snippet(this.getAddress())
                .icon(BitmapDescriptorFactory.fromBitmap(UserTrackMapManager.getBitmapFromDrawable()));
        return markerOptions;
    }

    public CircleOptions getCircleOptions(Context context){
        // The radius field becomes the circle radius, which Google Maps takes in metres. The
        // stroke is 2 px wide, and z-index 1 draws the circle above overlays with a lower z-index.
        CircleOptions circleOpts = new CircleOptions()
                .center(this.getGeom().getLatLng())
                .radius(this.getRadius())
                .strokeColor(context.getResources().getColor(R.color.blue))
                .strokeWidth(2)
                .fillColor(context.getResources().getColor(R.color.blue_transparent))
                .zIndex(1);
        return circleOpts;
    }

    @Override
    public LatLng getPosition() {
        return this.getGeom().getLatLng();
    }

    @Override
    public void setPosition(LatLng position) {
        // Replaces the geometry with a new object built from the position.
        this.geom = new JGeom(position);
    }

    @Override
    public String toString() {
        // Returns the address, which may be null.
        return this.address;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setGeom(JGeom geom) {
        this.geom = geom;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public List<Long> getCirclesIds() {
        List<Long> circleIdsList = new LinkedList<>();
        circleIdsList.add(circleId);
        return circleIdsList;
    }
}
