/*
 * Builds per-map lists of booth shapes, either from the local database through
 * ManagedObjectContext or from a JSON object keyed by map name. For each booth it flips the Y
 * values against MAP_HEIGHT, takes the bounding rectangle and triangulates the corner polygon
 * inside ExhibitData. Each load then calls sortBooths, which rebuilds four copies of every list,
 * each ordered by a different rectangle edge. Only after that does it set dataLoaded and call the
 * delegate. The class is a lazily created singleton, and its maps are read directly by callers
 * through the getters.
 */
package com.dranovio.attendee.ui.helpers;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.dranovio.attendee.models.Booth;
import com.dranovio.attendee.models.Corner;
import com.dranovio.attendee.models.ManagedObjectContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BlockDataSource {

    private static BlockDataSource sInstance = null;
    /**
     * Maps a map or place name to its exhibits. saveDatafromDB merges with putAll and saveData
     * replaces lists key by key, so a name missing from new input keeps its old list.
     */
    private volatile Map<String, ArrayList<ExhibitData>> data = new HashMap<String, ArrayList<ExhibitData>>();
    private boolean dataLoaded = false;

    /**
     * Pairs a map name with its exhibit count, only so sortMapNames can sort names by count.
     */
    private class MapKey {
        public String name = "";
        public int exhibitCount = 0;
    }

    public static BlockDataSource getInstance() {
        if (sInstance == null) {
            sInstance = new BlockDataSource();
        }
        return sInstance;
    }

    public interface BlockDataSourceDelegate {
        public void blockDataSourceFinishedProcessing();
    }

    // Y coordinates are flipped against this height to get map coordinates
    private static final float MAP_HEIGHT = 1500.0f;

    /**
     * Called synchronously on the loading thread at the end of a load that did not throw.
     */
    public BlockDataSourceDelegate delegate = null;

    private BlockDataSource() {
    }

    /**
     * Groups booths by booth.place. For example, corners (10,100), (50,100), (50,300), (10,300)
     * give rect left 10, top 1500-300=1200, right 50, bottom 1500-100=1400, and map corners
     * (10,1400), (50,1400), (50,1200), (10,1200). After the flip, top is the smaller value,
     * matching RectF.
     */
    public void saveDatafromDB() {
        try {
            long starttime_DB_dataPoints = System.currentTimeMillis();
            Map<String, ArrayList<ExhibitData>> exhibits = new HashMap<String, ArrayList<ExhibitData>>();
            List<Booth> boothList = ManagedObjectContext.getInstance()
                    .getAllBooths();
            for (Booth currentbooth : boothList) {

                List<Corner> corners = ManagedObjectContext.getInstance()
                        .findAllCornersForBooth(currentbooth);
                String desc = currentbooth.getCompany();
                String booth = currentbooth.getBoothNumber() + "";
                String orgId = currentbooth.getOrg_id();
                // A booth with no corners gives empty arrays, so getMin yields Float.MAX_VALUE and
                // getMax yields -Float.MAX_VALUE for its rect.
                float[] xVals = new float[corners.size()];
                float[] yVals = new float[corners.size()];
                PointF[] mapCorners = new PointF[corners.size()];
                for (int j = 0; j < corners.size(); j++) {
                    Corner corner = corners.get(j);
                    Double x = corner.getX();
                    Double y = corner.getY();
                    xVals[j] = x.floatValue();
                    yVals[j] = y.floatValue();
                }
                RectF rect = new RectF();
                rect.set(getMin(xVals), MAP_HEIGHT
                        - getMax(yVals), getMax(xVals), MAP_HEIGHT
                        - getMin(yVals));
                for (int j = 0; j < corners.size(); j++) {
                    mapCorners[j] = new PointF(xVals[j], MAP_HEIGHT - yVals[j]);
                }

                if (!exhibits.containsKey(currentbooth.place)) {
                    exhibits.put(currentbooth.place, new ArrayList<ExhibitData>());
                }
                exhibits.get(currentbooth.place).add(new ExhibitData(desc, booth, orgId, rect, mapCorners));
            }
            // Results are merged only after every booth is built, so an exception part way through
            // leaves data unchanged.
            data.putAll(exhibits);

            // Sorting runs over every key in data, including places kept from earlier loads, so
            // the sorted maps stay in step with data.
            sortBooths();

            dataLoaded = true;

            if (delegate != null) {
                delegate.blockDataSourceFinishedProcessing();
            }
            long endtime_DB_dataPoints = System.currentTimeMillis();
            long millis_DB_dataPoints = endtime_DB_dataPoints
                    - starttime_DB_dataPoints;
            Log.d("BLOCKDATASOURCE", "millis to get values from DB: "
                    + millis_DB_dataPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each top-level key is a map name whose value is an array of exhibits. Each exhibit holds
     * CORNERS (objects with X and Y), COMPANY, BOOTH and ORG_ID. A value of the wrong type throws
     * into the outer catch, which stops the remaining keys while keeping those already put.
     */
    public void saveData(final JSONObject jsonObject) {
        try {
            long starttime_json_dataPoints = System.currentTimeMillis();
            Object[] keys = jsonObject.keySet().toArray();

            for (Object key : keys) {
                JSONArray jsonArray = (JSONArray) jsonObject.get(key);
                ArrayList<ExhibitData> exhibits = new ArrayList<ExhibitData>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject exhibitJSON = (JSONObject) jsonArray.get(i);

                    JSONArray dataArray = (JSONArray) exhibitJSON
                            .get("CORNERS");
                    float[] xVals = new float[dataArray.size()];
                    float[] yVals = new float[dataArray.size()];
                    for (int j = 0; j < dataArray.size(); j++) {
                        JSONObject dataObject = (JSONObject) dataArray.get(j);
                        // json-simple reads whole numbers as Long and decimals as Double, so X
                        // and Y are read as Number.
                        Number x = (Number) dataObject.get("X");
                        Number y = (Number) dataObject.get("Y");
                        xVals[j] = x.floatValue();
                        yVals[j] = y.floatValue();
                    }
                    PointF[] mapCorners = new PointF[dataArray.size()];
                    String desc = (String) exhibitJSON.get("COMPANY");
                    String booth;

                    // A missing ORG_ID gives null, and the cast succeeds, so ExhibitData keeps its
                    // "" default. Only a non-string value throws here and leaves "0".
                    String orgId = "0";
                    try {
                        orgId = (String) exhibitJSON.get("ORG_ID");
                    } catch (Exception e) {
                    }

                    // BOOTH may be a number or a string
                    try {
                        // json-simple returns whole numbers as Long, so a string BOOTH fails this
                        // cast and is read as a String instead. A missing BOOTH gives null, which
                        // String.valueOf(Object) turns into the text "null". A decimal BOOTH fails
                        // both casts and ends the whole load in the outer catch.
                        Long tempBooth = (Long) exhibitJSON.get("BOOTH");
                        booth = String.valueOf(tempBooth);
                    } catch (Exception e) {
                        booth = (String) exhibitJSON.get("BOOTH");
                    }
                    if (booth == null) {
                        booth = "0";
                    }

                    RectF rect = new RectF();
                    rect.set(getMin(xVals), MAP_HEIGHT
                            - getMax(yVals), getMax(xVals), MAP_HEIGHT
                            - getMin(yVals));
                    for (int j = 0; j < dataArray.size(); j++) {
                        mapCorners[j] = new PointF(xVals[j], MAP_HEIGHT
                                - yVals[j]);
                    }

                    exhibits.add(new ExhibitData(desc, booth, orgId, rect,
                            mapCorners));

                }

                // Replaces any earlier list for this map name.
                data.put((String) key, exhibits);
            }

            sortBooths();

            dataLoaded = true;

            if (delegate != null) {
                delegate.blockDataSourceFinishedProcessing();
            }
            long endtime_json_dataPoints = System.currentTimeMillis();
            long millis_json_dataPoints = endtime_json_dataPoints
                    - starttime_json_dataPoints;
            Log.d("JSONTEST", "millis to process json: "
                    + millis_json_dataPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Returns Float.MAX_VALUE for an empty array.
     */
    float getMin(float[] a) {
        float minVal = Float.MAX_VALUE;
        for (float v : a) {
            minVal = Math.min(minVal, v);
        }
        return minVal;
    }

    float getMax(float[] a) {
        // -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
        // most negative.
        float maxVal = -Float.MAX_VALUE;
        for (float v : a) {
            maxVal = Math.max(maxVal, v);
        }
        return maxVal;
    }

    public Map<String, ArrayList<ExhibitData>> getData() {
        return data;
    }

    /**
     * Inner class, so each instance holds a reference to the BlockDataSource that built it.
     * labelMap and boothnumber are public and are not filled in here.
     */
    public class ExhibitData {
        private String title;
        private String subtitle;
        public Map<String, TextLabel> labelMap = new HashMap<String, TextLabel>();
        private String orgId = "";
        private RectF rect;
        private PointF[] corners;
        private PointF[] lineCorners;
        private boolean selected;
        private float[] verts;
        private int vertexCount;
        private Integer triangleKey;
        private Integer polyKey;
        public BoothNumberLabel boothnumber;

        /**
         * This constructor and the corners-only one leave verts, triangleKey and polyKey null and
         * vertexCount 0.
         */
        public ExhibitData(String exhTitle, RectF exhRect) {
            title = exhTitle;
            rect = exhRect;
        }

        public ExhibitData(String exhTitle, String exhSubTitle,
                           String exhOrgId, RectF exhRect, PointF[] exhCorners) {

            if (exhTitle != null)
                title = exhTitle;
            if (exhSubTitle != null)
                subtitle = exhSubTitle;
            if (exhOrgId != null)
                orgId = exhOrgId;

            rect = exhRect;
            corners = exhCorners;
            // lineCorners is the same array as corners, not a copy.
            lineCorners = corners;
            List<PointF> results = new ArrayList<PointF>();
            // Each point Triangulate.Process adds to results becomes one x, y, 0 triple, so
            // verts.length is three times vertexCount.
            Triangulate.Process(corners, results);

            // Flatten the triangulated points into x, y, z vertex triples
            List<Float> vertsList = new ArrayList<Float>();
            for (PointF pt : results) {
                vertsList.add(pt.x);
                vertsList.add(pt.y);
                vertsList.add(0f);
            }

            verts = new float[vertsList.size()];
            int ndx = 0;
            for (Float fval : vertsList) {
                // Null entries become NaN instead of throwing on unboxing.
                verts[ndx++] = (fval != null ? fval : Float.NaN);
            }
            vertexCount = results.size();
            // Arrays use identity hashCode, so the key depends on this corners array object, not
            // its coordinates. polyKey is that value plus one.
            triangleKey = corners.hashCode();
            polyKey = triangleKey + 1;
        }

        public ExhibitData(String exhTitle, PointF[] exhCorners) {
            title = exhTitle;
            corners = exhCorners;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getOrgId() {
            return orgId;
        }

        public RectF getRect() {
            return rect;
        }

        public PointF[] getCorners() {
            return corners;
        }

        public PointF[] getLineCorners() {
            return lineCorners;
        }

        public float[] getVerts() {
            return verts;
        }

        public int getVertexCount() {
            return vertexCount;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean isSelected) {
            selected = isSelected;
        }

        public Integer getTriangleKey() {
            return triangleKey;
        }

        public Integer getPolyKey() {
            return polyKey;
        }

    }

    /**
     * Each sorted map has the same keys as data. Its lists are separate copies but share the
     * ExhibitData objects, so setSelected is seen through all five maps.
     */
    private volatile Map<String, ArrayList<ExhibitData>> leftSortedBooths = new HashMap<String, ArrayList<ExhibitData>>();
    private volatile Map<String, ArrayList<ExhibitData>> rightSortedBooths = new HashMap<String, ArrayList<ExhibitData>>();
    private volatile Map<String, ArrayList<ExhibitData>> topSortedBooths = new HashMap<String, ArrayList<ExhibitData>>();
    private volatile Map<String, ArrayList<ExhibitData>> bottomSortedBooths = new HashMap<String, ArrayList<ExhibitData>>();

    public Map<String, ArrayList<ExhibitData>> getLeftSortedBooths() {
        return leftSortedBooths;
    }

    public Map<String, ArrayList<ExhibitData>> getRightSortedBooths() {
        return rightSortedBooths;
    }

    public Map<String, ArrayList<ExhibitData>> getTopSortedBooths() {
        return topSortedBooths;
    }

    public Map<String, ArrayList<ExhibitData>> getBottomSortedBooths() {
        return bottomSortedBooths;
    }

    /**
     * left is ascending by rect.left, right is descending by rect.right, top is descending by
     * rect.top, and bottom is ascending by rect.bottom. For example, lefts 30, 10, 20 give a left
     * list of 10, 20, 30, and the right list puts the largest right edge first.
     */
    private void sortBooths() {
        for (String key : data.keySet()) {
            ArrayList<ExhibitData> array = data.get(key);
            ArrayList<ExhibitData> leftArray = new ArrayList<ExhibitData>(array);
            ArrayList<ExhibitData> rightArray = new ArrayList<ExhibitData>(
                    array);
            ArrayList<ExhibitData> topArray = new ArrayList<ExhibitData>(array);
            ArrayList<ExhibitData> bottomArray = new ArrayList<ExhibitData>(
                    array);
            Collections.sort(leftArray, new Comparator<ExhibitData>() {
                @Override
                public int compare(final ExhibitData object1,
                                   final ExhibitData object2) {
                    return object1.rect.left < object2.rect.left ? -1
                            : object1.rect.left > object2.rect.left ? 1 : 0;

                };
            });

            Collections.sort(rightArray, new Comparator<ExhibitData>() {
                @Override
                public int compare(final ExhibitData object1,
                                   final ExhibitData object2) {
                    return object1.rect.right > object2.rect.right ? -1
                            : object1.rect.right < object2.rect.right ? 1 : 0;
                };
            });

            Collections.sort(topArray, new Comparator<ExhibitData>() {
                @Override
                public int compare(final ExhibitData object1,
                                   final ExhibitData object2) {
                    return object1.rect.top > object2.rect.top ? -1
                            : object1.rect.top < object2.rect.top ? 1 : 0;
                };
            });

            Collections.sort(bottomArray, new Comparator<ExhibitData>() {
                @Override
                public int compare(final ExhibitData object1,
                                   final ExhibitData object2) {
                    return object1.rect.bottom < object2.rect.bottom ? -1
                            : object1.rect.bottom > object2.rect.bottom ? 1 : 0;
                };
            });

            leftSortedBooths.put(key, leftArray);
            rightSortedBooths.put(key, rightArray);
            topSortedBooths.put(key, topArray);
            bottomSortedBooths.put(key, bottomArray);
        }
    }

    /**
     * Sorts the names of the map passed in, which need not be the data field, by exhibit count
     * with the largest first. Collections.sort is stable, so for {A:3, B:7, C:3} the result is B
     * first, then A and C in the map's iteration order.
     */
    public List<String> sortMapNames(Map<String, ArrayList<ExhibitData>> data) {
        ArrayList<MapKey> mapKeys = new ArrayList<MapKey>();
        for (Iterator<String> i = data.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            MapKey mapKey = new MapKey();
            mapKey.exhibitCount = data.get(key).size();
            mapKey.name = key;
            mapKeys.add(mapKey);
        }
        // Maps with the most exhibits come first
        Collections.sort(mapKeys, new Comparator<MapKey>() {
            @Override
            public int compare(final MapKey object1, final MapKey object2) {
                return object1.exhibitCount == object2.exhibitCount ? 0
                        : object1.exhibitCount > object2.exhibitCount ? -1 : 1;
            }
        });

        ArrayList<String> mapNames = new ArrayList<String>();
        for (Iterator<MapKey> i = mapKeys.iterator(); i.hasNext(); ) {
            MapKey mapKey = i.next();
            mapNames.add(mapKey.name);
        }
        return mapNames;
    }

    /**
     * Names come out in HashMap iteration order, with no sorting.
     */
    public List<String> getMapNames() {
        ArrayList<String> mapNames = new ArrayList<String>();
        for (Iterator<String> i = getData().keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            mapNames.add(key);
        }
        return mapNames;
    }

}
