/*
 * Stand-in for net.authorize.data.swiperdata.SwiperEncodingType (Authorize.Net Android SDK, not
 * served here): how the swiper data is written.
 */
package net.authorize.data.swiperdata;

public enum SwiperEncodingType {
    BASE64, HEX,
}
