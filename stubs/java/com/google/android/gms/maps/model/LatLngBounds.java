/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (play-services-maps, not served here):
 * the smallest box holding a set of points, built with builder().include(...).build().
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Middle latitude, and the middle longitude of the (possibly antimeridian-crossing) span.
     */
    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double west = southwest.longitude;
        double east = northeast.longitude;
        double lng = west <= east ? (west + east) / 2 : (west + east + 360) / 2;
        return new LatLng(lat, lng);
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double _south = Double.POSITIVE_INFINITY;
        private double _north = Double.NEGATIVE_INFINITY;
        private double _west = Double.NaN;
        private double _east = Double.NaN;

        /**
         * Grows the box to hold the point. A longitude outside the current span widens whichever
         * side needs the smaller step, so a span may cross the antimeridian.
         */
        public Builder include(LatLng point) {
            _south = Math.min(_south, point.latitude);
            _north = Math.max(_north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(_west)) {
                _west = lng;
                _east = lng;
            } else if (!containsLongitude(lng)) {
                double stepWest = ((_west - lng) % 360 + 360) % 360;
                double stepEast = ((lng - _east) % 360 + 360) % 360;
                if (stepWest < stepEast) {
                    _west = lng;
                } else {
                    _east = lng;
                }
            }
            return this;
        }

        private boolean containsLongitude(double lng) {
            if (_west <= _east) {
                return _west <= lng && lng <= _east;
            }
            return _west <= lng || lng <= _east;
        }

        /**
         * @throws IllegalStateException when no point was included
         */
        public LatLngBounds build() {
            if (Double.isNaN(_west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(_south, _west), new LatLng(_north, _east));
        }
    }
}
